/*
 * Runs the game's menus and the screens between levels from the table in screens. Each row defines
 * one screen, and screenIndex picks the row that paint and handleKey read. handleKey first steps
 * the box transition: the box shrinks to 15 percent, the row switches through enterScreen, and the
 * box grows back to 100. Only at full size do keys reach consumeKey for per-screen editing, then
 * list navigation and runCommand. Positive commands open the screen with that id; negative ones
 * change settings, scores, saves or the canvas state. changeScreen loads or releases level data in
 * GameState.controller, and most state is static and shared with other classes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
  /**
   * Row of screens being shown; getScreenId reads column 0 of this row, so it must stay inside the
   * table.
   */
  public static int screenIndex;
  /**
   * Row shown before the latest positive command; setLeftSoftKey writes to this row instead of the
   * current one while screen 23 is up.
   */
  public static int lastScreenIndex;
  /**
   * Hero in use, kept within 0 to 2 by consumeKey; it picks portrait frames and the texts at 46
   * and 49 plus this value, and is written to savedGame[1].
   */
  public byte selectedHero;
  /**
   * Scratch text shared by paint, fillMenuLabel and the level selector; each use rewrites it from
   * index 0 and ends it with a zero byte before drawing.
   */
  public static byte[] byteBuffer;
  /**
   * Receives each wrapped line from drawWrapped just before that line is drawn.
   */
  public byte[] textBuffer;
  /**
   * Screen id the transition is heading for; while it differs from getScreenId, handleKey animates
   * the box instead of reading keys.
   */
  private int targetScreen;
  /**
   * Selected item in the current row; enterScreen stores it in savedCursors when leaving a row and
   * restores it on return unless the row has flag 4.
   */
  public static int cursor;
  public static int savedCursor;
  /**
   * One saved cursor per row of screens, indexed like screenIndex.
   */
  public static int[] savedCursors;
  /**
   * Used by command -18: the screen id to reopen and the value put back into
   * GameCanvasBase.screenId.
   */
  public static int returnScreen;
  public static int returnState;
  public int wrapWidth;
  public int maxWidth;
  public static int softKeyMargin;
  /**
   * offsets[0] is the top of the list area below the title, offsets[1] the height between it and
   * the bottom bar, and offsets[2] the bottom bar height that the soft keys are centred in.
   */
  public static int[] offsets;
  /**
   * Selects which of textRenderers the drawing helpers use; paint sets 1 for titles and lists and
   * 0 for soft keys and body text, and it must be set before drawWrapped, drawText or getSoftKeyY
   * runs.
   */
  public static int rendererIndex;
  /**
   * selectionX, selectionY and selectionWidth hold the item recorded by markSelection, and
   * selectionPending tells paint to draw the arrow once, after the box edges.
   */
  private static int selectionWidth;
  private static int selectionX;
  private static int selectionY;
  private static boolean selectionPending;
  /**
   * Vertical scroll of text screens, zero or negative; handleKey moves it in 4 pixel steps, and
   * updateScrollHints shows the up hint whenever it is below zero.
   */
  public static int scrollOffset;
  /**
   * High score row shown on screens 6 and 33, kept within 0 to 4.
   */
  private byte selectedRecord;
  /**
   * Name entry state: charPos is the edited position in GameState.nameBuffer and charValue its
   * letter index, 0 for a space and 1 to 26 for letters.
   */
  private int charPos;
  private byte charValue;
  /**
   * Scroll hints set during paint; pendingScroll lets the next handleKey call scroll with keys 1
   * and 2, and that call clears it.
   */
  private static boolean hasScrollUp = false;
  private static boolean hasScrollDown = false;
  private static boolean pendingScroll = false;
  public static TextRenderer[] textRenderers;
  /**
   * Time of the last vibration toggle, giving the 500 ms gap in command -19; 0 means no toggle
   * yet.
   */
  private long lastToggle = 0L;
  /**
   * Graphics of the paint in progress; the helpers called from paint draw through it.
   */
  private static Graphics graphics;
  /**
   * Level chosen on screen 25 while level select is on, 0 to 7; command -17 saves it as the
   * starting level.
   */
  private static byte startLevel = 0;
  public static boolean levelSelectEnabled;
  public static SpriteSheet boxSheet;
  public Image arrowImage;
  public int areaHeight;
  /**
   * Box size in percent, from 15 to 100; arrows, the name caret and the selection marker are drawn
   * only at 100.
   */
  public int transition;
  public int edgeHeight;
  /**
   * Top of the visible box band; drawWrapped swaps it temporarily with TextRenderer.clipTop while
   * it draws lines.
   */
  private int scrollTop;
  /**
   * Debug toggles set on screen 7; paint shows their state in a corner square for a few frames.
   */
  public static boolean noKnockdown = false;
  public static boolean invincible = false;
  /**
   * Remaining paint frames for the two debug squares; consumeKey sets them to 5.
   */
  private static int flashFrames = 0;
  private static int flashTimer = 0;

  public static final String[] yesLabels;
  public static final String[] noLabels;
  public static final String[] prompts;
  // Each row: screen id, flags, title text, left key text and command, right key text and target,
  // content kind, item count, list kind, then (text, command) pairs starting at index 11.
  public static final int[][] screens;
  /**
   * Alternate rows for screens 4 and 7 with the same column layout as screens.
   */
  private static int[] optionsRowNoVibration;
  private static int[] pauseRowNoVibration;

  public SpriteSheet portraitSheet;
  /**
   * Countdown used by drawSplash; -1 makes the next call start a new run.
   */
  public static int frameCounter;
  /**
   * Points at either HighScore.storyScores or HighScore.bonusScores; paint and changeScreen
   * compare by reference to choose the story or bonus layout.
   */
  private static HighScore[] highScores;
  public static Image[] images;

  static {
    // One entry per language, with two empty entries at the end; yesLabels and noLabels follow the
    // same order.
    prompts = new String[] { "Enable Audio?", "Activer l'Audio?", "Permetta l'Audio?",
        "Erlauben Sie Ton?", "¿Permitir Sonido?", "", "" };
    yesLabels = new String[] { "Yes", "Oui", "Sì", "Ja", "Sí", "", "" };
    noLabels = new String[] { "No", "Non", "No", "Nein", "No", "", "" };
    optionsRowNoVibration = new int[] { 4, 8, 33, 6, 0, 3, 1, 0, 3, 2, 1, 36, -21, 87, 32, 24, 13 };
    pauseRowNoVibration = new int[] { 7, 12, 9, 6, 0, 0, 0, 0, 4, 2, 1, 11, -6, 36, -21, 84, 35, 10, 14 };
    // findScreenIndex returns the first row with a given id, so row order matters only for that.
    // Indexes 3 and 8 are the rows for screens 4 and 7 that removeVibrationItems replaces.
    screens = new int[][] { { 1, 0, 0, 6, 0, 4, 12, 0, 5, 1, 1, 13, 10, 18, 11, 33, 4, 84, 26, 14, 15 }, { 2, 0, 0, 0, 0, 0, 0, 2, 0, 1, 1 }, { 3, 0, 17, 7, -8, 0, 0, 1, 0, 0, 1 }, { 4, 8, 33, 6, 0, 3, 1, 0, 4, 2, 1, 36, -21, 41, -19, 87, 32, 24, 13 }, { 32, 0, 87, 6, 0, 3, 4, 0, 2, 1, 1, 85, -25, 86, -25 }, { 5, 8, 18, 7, -9, 0, 0, 3, 0, 0, 1 }, { 6, 8, 18, 0, 0, 3, 11, 4, 0, 0, 1 }, { 33, 8, 18, 10, 1, 0, 0, 4, 0, 0, 1 }, { 7, 12, 9, 6, 0, 0, 0, 0, 5, 2, 1, 11, -6, 36, -21, 41, -19, 84, 35, 10, 14 }, { 8, 0, 0, 0, 0, 0, 0, 7, 0, 0, 1 }, { 9, 0, 0, 7, 3, 0, 0, 8, 0, 0, 1 }, { 10, 0, 94, 6, 0, 3, 1, 0, 2, 1, 1, 44, -16, 43, 18 }, { 11, 0, 18, 6, 0, 3, 1, 0, 2, 1, 1, 44, -13, 43, -14 }, { 12, 4, 4, 6, 0, 3, 1, 0, 2, 3, 1, 2, 1, 1, -1 }, { 14, 4, 10, 6, 0, 3, 7, 0, 2, 3, 1, 2, 7, 1, -7 }, { 13, 4, 24, 6, 0, 3, 4, 0, 2, 3, 1, 2, 4, 1, -12 }, { 15, 0, 14, 0, 0, 3, 1, 0, 1, 6, 1, 83, 0 }, { 17, 8, 45, 0, 0, 3, 10, 5, 0, 0, 1 }, { 18, 8, 45, 0, 0, 3, 10, 5, 0, 0, 1 }, { 20, 0, 53, 7, 3, 0, 0, 6, 0, 0, 1 }, { 19, 0, 79, 7, -15, 0, 0, 0, 1, 6, 1, 80, -15 }, { 21, 0, 13, 6, 0, 3, 10, 0, 2, 1, 1, 30, -2, 31, 22 }, { 22, 4, 31, 6, 0, 3, 21, 0, 2, 3, 1, 2, 21, 1, 17 }, { 23, 0, 9, 6, 0, 0, 0, 0, 1, 1, 1, 11, -18 }, { 24, 8, 36, 0, 0, 3, 4, 0, 2, 5, 1, 35, 0, 34, 0 }, { 25, 8, 55, 6, 0, 3, 17, 0, 3, 4, 1, 58, -17, 57, -17, 56, -17 }, { 26, 8, 84, 6, 0, 3, 1, 0, 5, 1, 1, 87, 27, 44, 28, 28, 29, 88, 30, 43, 31 }, { 27, 0, 87, 0, 0, 3, 26, 0, 1, 6, 1, 89, 0 }, { 28, 0, 44, 0, 0, 3, 26, 0, 1, 6, 1, 90, 0 }, { 29, 0, 28, 0, 0, 3, 26, 0, 1, 6, 1, 92, 0 }, { 30, 0, 88, 0, 0, 3, 26, 0, 1, 6, 1, 93, 0 }, { 31, 0, 43, 0, 0, 3, 26, 0, 1, 6, 1, 91, 0 }, { 35, 8, 84, 6, 0, 3, 7, 0, 5, 1, 1, 87, 36, 44, 37, 28, 38, 88, 39, 43, 40 }, { 36, 0, 87, 0, 0, 3, 35, 0, 1, 6, 1, 89, 0 }, { 37, 0, 44, 0, 0, 3, 35, 0, 1, 6, 1, 90, 0 }, { 38, 0, 28, 0, 0, 3, 35, 0, 1, 6, 1, 92, 0 }, { 39, 0, 88, 0, 0, 3, 35, 0, 1, 6, 1, 93, 0 }, { 40, 0, 43, 0, 0, 3, 35, 0, 1, 6, 1, 91, 0 } };
  }

  public static void removeVibrationItems() {
    // The rows are replaced by reference, not copied. Later writes through setLeftSoftKey and
    // setScreenTitle land in optionsRowNoVibration and pauseRowNoVibration. Both defaults lack the (41, -19) item,
    // so their item counts are one lower.
    screens[3] = optionsRowNoVibration;
    screens[8] = pauseRowNoVibration;
  }

  /**
   * Leaves gameplay when level is -1 and otherwise starts that level. With -1, quit goes to screen
   * 1; otherwise the bonus or story result screens are chosen, savedGame[0] is set to -1 so
   * command -16 offers no continue, and the loaded level is released. For any other value, level
   * data is reloaded only when the level differs from the loaded one; then the intro screen opens
   * and, for a story level with a hero present, progress is saved.
   */
  public final void changeScreen(int level, boolean quit) {
    GameCanvasBase.keyState = 0;
    GameCanvasBase.resetFade();
    if(level == -1) {
      if(quit) {
        this.enterScreen(1, false);
      } else if(GameState.controller.isBonusLevel()) {
        highScores = HighScore.bonusScores;
        setScreenTitle(findScreenIndex(33), 43);
        GameState.savedGame[0] = -1;
        this.enterScreen(9, false);
      } else if(!GameCanvasBase.restricted || level == 1) {
        GameState.savedGame[0] = -1;
        highScores = HighScore.storyScores;
        setScreenTitle(findScreenIndex(33), 44);
        // The lives bonus is added to the score here, once per call. For example, 3 lives add
        // 3000, the amount shown as the bonus line on the result screen.
        Session.score += Session.lives * 1000;
        scrollOffset = 0;
        this.enterScreen(Session.lives > 0?19:3, false);
      }

      // Releases every level object held by the controller and collects garbage, so the menus run
      // without the level in memory; levelIndex -1 marks that nothing is loaded, which the load
      // branch below tests.
      Battlefield field;
      if((field = GameState.controller).levelIndex != -1) {
        Actor.clearCache();
        UnitController.reset();
        field.mobileEntities.clear();
        field.mobileEntities = null;
        field.roomEntrance = null;
        field.spotlightImage = null;
        field.mapBuffer = null;
        field.staticEntities.clear();
        field.staticEntities = null;
        field.tilesetImage = null;
        field.tileGrid = null;
        field.spawnSchedule = null;
        field.renderList.clear();
        field.renderList = null;
        SpriteSheet hudFont;
        (hudFont = field.hudSheet).image = null;
        hudFont.frames = null;
        field.hudSheet = null;
        field.goArrow = null;
        GameState.player.current = null;
        ByteUtil.gcAndPause();
        field.levelIndex = -1;
      }

      // GameCanvasBase.screenId is the canvas state, separate from the menu screen id that
      // getScreenId returns; it is set to 8 whichever result screen was chosen.
      GameCanvasBase.screenId = 8;
      return;
    }

    Battlefield field = GameState.controller;
    // Reloading happens only when the level changes; replaying the loaded level keeps its data and
    // only resets the phase below.
    if(field.levelIndex != level) {
      if(field.levelIndex == -1) {
        // Nothing is loaded yet, so a fresh render list is made and the HUD resources are queued
        // after the level's own.
        field.renderList = new ObjectList(8, 1);
        GameCanvasBase.resources.start(Battlefield.levelResourceIds[level]);
        GameCanvasBase.resources.appendKeys(Battlefield.hudResourceIds);
        // Level 8 always starts with bonusRound 1.
        if(level == 8) {
          Session.bonusRound = 1;
        }
      } else if(field.levelIndex >= 8) {
        // Coming from level 8 or above, only the entity lists are cleared and the map fields stay
        // set before the new level's resources load.
        Actor.clearUpperCache();
        UnitController.reset();
        field.mobileEntities.clear();
        field.staticEntities.clear();
        field.renderList.clear();
        ByteUtil.gcAndPause();
        GameCanvasBase.resources.start(Battlefield.levelResourceIds[level]);
      } else {
        // Coming from a normal level, the map, tiles and spawn schedule are also dropped, and
        // garbage is collected before the new resources start loading.
        Actor.clearUpperCache();
        UnitController.reset();
        field.mobileEntities.clear();
        field.roomEntrance = null;
        field.mapBuffer = null;
        field.staticEntities.clear();
        field.tilesetImage = null;
        field.tileGrid = null;
        field.spawnSchedule = null;
        field.renderList.clear();
        ByteUtil.gcAndPause();
        GameCanvasBase.resources.start(Battlefield.levelResourceIds[level]);
      }

      field.levelIndex = level;
    }

    // Phase 0 and tickCount 0 restart the level; canvas state 13 is the state in which paint draws
    // the loading line for content kind 2.
    field.setPhase((byte) 0);
    GameState.tickCount = 0;
    GameCanvasBase.screenId = 13;
    if(GameState.controller.isBonusLevel()) {
      this.enterScreen(8, false);
    } else {
      scrollOffset = 0;
      this.enterScreen(2, false);
      // Each level has its own title text, 63 plus its index; for level 2 that is text 65.
      int titleText = 63 + level;
      if(getScreenId() == 23) {
        setScreenTitle(lastScreenIndex, titleText);
      } else {
        setScreenTitle(screenIndex, titleText);
      }

      // Progress is saved only while a hero exists: slot 0 the level, 1 the hero, 2 the magic
      // level, 3 the hp and 4 the lives, plus the score.
      if(GameState.player.current != null) {
        GameState.savedGame[0] = (byte)level;
        GameState.savedGame[4] = Session.lives;
        GameState.savedGame[3] = GameState.player.current.hp;
        GameState.savedGame[2] = GameState.player.current.magicLevel;
        GameState.savedGame[1] = this.selectedHero;
        GameState.savedScore = Session.score;
        GameScreen.saveData();
      }
    }

    // setLeftSoftKey edits the shared row, so the left key of the screen just opened stays cleared
    // until something sets it again.
    setLeftSoftKey(0, 0);
  }

  /**
   * Starts the move to screenId. An animated call only records the target and sets transition to
   * 100, so handleKey shrinks the box and later calls back here unanimated. The unanimated path
   * saves the old row's cursor, switches screenIndex at once and sets transition to 15 for
   * handleKey to grow the box. Either way layoutBox then lays out the box for the new size.
   */
  public final void enterScreen(int screenId, boolean animated) {
    // The scroll position is kept whenever either the current or the target screen is 7 or 23.
    if(getScreenId() != 7 && getScreenId() != 23 && screenId != 7 && screenId != 23) {
      scrollOffset = 0;
    }

    this.targetScreen = screenId;
    if(animated) {
      this.transition = 100;
    } else {
      this.transition = 15;
      // Saved before screenIndex changes, so the value belongs to the row being left.
      savedCursors[screenIndex] = cursor;
      screenIndex = findScreenIndex(screenId);
      if(screenId == 32) {
        // Screen 32 starts on the item matching the key layout: 1 when swapKeys is set, 0
        // otherwise.
        cursor = GameState.swapKeys?1:0;
      } else if((screens[screenIndex][1] & 4) == 0) {
        cursor = savedCursors[screenIndex];
      } else {
        cursor = 0;
      }

      hasScrollUp = false;
      hasScrollDown = false;
      // Hero screens 17 and 18 run consumeKey with key 4, which leaves the hero unchanged but sets
      // the left soft key for whether that hero can be chosen; keyAction must be 1 or consumeKey
      // does nothing.
      if(getScreenId() == 18 || getScreenId() == 17) {
        GameCanvasBase.keyAction = 1;
        this.consumeKey(4);
      }
    }

    this.layoutBox(this.transition);
  }

  /**
   * Takes the current key bits. Each call either advances the transition by one step or, once the
   * box is fully open on the target screen, handles the key. For an animated change, nine calls
   * shrink the box (90, 80 … 20, then 15), one switches rows, nine grow it (25, 35 … 95, then
   * 100), and the twentieth call reads keys.
   */
  public final void handleKey(int key) {
    if(this.targetScreen != getScreenId() && this.transition > 15) {
      this.transition -= 10;
      if(this.transition < 15) {
        this.transition = 15;
      }

      this.layoutBox(this.transition);
    } else if(this.targetScreen != getScreenId()) {
      this.enterScreen(this.targetScreen, false);
    } else if(this.transition < 100) {
      this.transition += 10;
      if(this.transition > 100) {
        this.transition = 100;
      }

      this.layoutBox(this.transition);
    } else {
      int[] row = screens[screenIndex];
      // Screens with flag 8 give the key to consumeKey first; when it returns true nothing else
      // runs for this call.
      if((row[1] & 8) != 0 && this.consumeKey(key)) {
        return;
      }

      // Scrolling uses the hints from the last paint; key 2 moves the text up by 4 pixels, key 1
      // moves it back down, and the offset is capped at 0 so the text cannot go below its start.
      if(pendingScroll) {
        pendingScroll = false;
        if(key == 2 && hasScrollDown) {
          scrollOffset -= 4;
        }

        if(key == 1 && hasScrollUp) {
          scrollOffset += 4;
          if(scrollOffset > 0) {
            scrollOffset = 0;
          }
        }
      }

      // keyAction 1 marks a press not yet handled; clearing it at the end makes each press act
      // once.
      if(GameCanvasBase.keyAction == 1) {
        // A value of 2 in column 10 turns off item moves and the fire key for the row.
        boolean selectable = row[10] != 2;
        if(key == 1 && selectable) {
          --cursor;
          // Moving past either end wraps: with 3 items, up from 0 goes to 2 and down from 2 goes
          // to 0.
          if(cursor < 0) {
            cursor = row[8] - 1;
          }
        } else if(key == 2 && selectable) {
          ++cursor;
          if(cursor > row[8] - 1) {
            cursor = 0;
          }
        } else if((key & 16) == 16 && selectable) {
          // Fire runs the selected item's command, or the left key's command on screens with no
          // items.
          if(row[8] != 0) {
            this.runCommand(row[12 + (cursor << 1)]);
          } else if(row[4] != 0) {
            this.runCommand(row[4]);
          }
        } else if((key & 256) == 256) {
          // The left soft key acts only when it has a label; with no command of its own it runs
          // the selected item's command, as fire does.
          if(row[3] != 0) {
            if(row[4] != 0) {
              this.runCommand(row[4]);
            } else {
              this.runCommand(row[12 + (cursor << 1)]);
            }
          }
        } else if((key & 512) == 512 && row[5] != 0) {
          // The right key acts only when labelled; with no target command, screenIndex and cursor
          // are set back directly to the saved row and cursor.
          if(row[6] != 0) {
            this.runCommand(row[6]);
          } else {
            screenIndex = lastScreenIndex;
            cursor = savedCursor;
          }
        }

        GameCanvasBase.keyAction = 0;
      }
    }
  }

  /**
   * Sets scrollTop and the TextRenderer clip band for a box at percent of full size. At 100 the
   * band runs from just below the list top down to scrollTop plus areaHeight. Below 100 the box
   * shrinks around its centre, and the clip top is pushed down to the box top when the box starts
   * lower than the list.
   */
  public final void layoutBox(int percent) {
    if(percent == 100) {
      // On screens 7 and 23 the list top is worked out here from the title width: one title line,
      // or two lines plus one pixel when the title is wider than maxWidth, then an 8 pixel gap.
      if(getScreenId() == 23 || getScreenId() == 7) {
        int titleWidth = textRenderers[1].measure(ResourceLoader.texts[screens[screenIndex][2]]);
        offsets[0] = this.edgeHeight + (titleWidth > this.maxWidth?(textRenderers[1].lineHeight << 1) + 1:textRenderers[1].lineHeight) + 8;
      }

      TextRenderer.clipTop = offsets[0] + 2;
      this.scrollTop = this.edgeHeight / 2;
      TextRenderer.clipBottom = this.scrollTop + this.areaHeight;
      return;
    }

    // During a transition the box is scaled and kept vertically centred. For example, areaHeight
    // 200 at 15 percent gives a height of 30 and a top of edgeHeight/2 + 85.
    int height = this.areaHeight * percent / 100;
    this.scrollTop = this.edgeHeight / 2 + (this.areaHeight - height) / 2;
    TextRenderer.clipTop = offsets[0] + 2;
    if(this.scrollTop > TextRenderer.clipTop) {
      TextRenderer.clipTop = this.scrollTop;
    }

    TextRenderer.clipBottom = this.scrollTop + height;
  }

  /**
   * Draws one frame of the current screen. The order matters: background and box body first, then
   * the title, soft keys, list and content, with drawText keeping lines inside the box band. The
   * box edges go over them, and last come the selection arrow, scroll hints and debug squares, so
   * these are not covered.
   */
  public final void paint(Graphics g) {
    graphics = g;
    drawBackground(graphics);
    graphics.drawImage(images[0], GameState.centerX, 4, Graphics.TOP | Graphics.HCENTER);
    // Screen 8 has no box; elsewhere the box body is drawn with the clip cut to the current box
    // height, so a shrinking box shows only part of it.
    if(getScreenId() != 8) {
      int frameY = this.edgeHeight / 2;
      graphics.setClip(0, this.scrollTop, GameState.screenWidth, TextRenderer.clipBottom - this.scrollTop);
      boxSheet.draw(graphics, GameState.centerX, frameY, 1);
      boxSheet.drawFrame(graphics, GameState.centerX + boxSheet.getFrameValue(1, 2), frameY, 1, 2);
      boxSheet.drawFrame(graphics, GameState.centerX + boxSheet.getFrameValue(1, 2), frameY + boxSheet.getFrameValue(1, 3), 1, 3);
      boxSheet.drawFrame(graphics, GameState.centerX, frameY + boxSheet.getFrameValue(1, 3), 1, 1);
    }

    graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
    // The bottom bar is drawn offsets[2] above the bottom edge with the clip reset to the full
    // screen.
    boxSheet.draw(graphics, GameState.centerX, GameState.screenHeight - offsets[2], 2);
    boxSheet.drawFrame(graphics, GameState.centerX + boxSheet.getFrameValue(2, 2), GameState.screenHeight - offsets[2], 2, 2);
    rendererIndex = 1;
    int titleText;
    // The title is drawn with clipTop moved up to the box top, because clipTop normally sits below
    // the title to hide scrolled list lines; the title's bottom plus 8 becomes the list top.
    if((titleText = screens[screenIndex][2]) != 0) {
      int savedGlyph = TextRenderer.clipTop;
      TextRenderer.clipTop = this.scrollTop;
      int titleBottom = this.drawWrapped(GameState.centerX, this.edgeHeight, ResourceLoader.texts[titleText].getData(), this.textBuffer, this.maxWidth);
      TextRenderer.clipTop = savedGlyph;
      offsets[0] = titleBottom + 8;
    } else if(GameCanvasBase.upsellEnabled) {
      offsets[0] = this.edgeHeight + 4;
    } else {
      offsets[0] = this.edgeHeight + textRenderers[rendererIndex].lineHeight + 4;
    }

    offsets[1] = GameState.gameScreen.getHeight() - offsets[0] - offsets[2];
    // Soft keys use renderer 0, left-aligned; the right label is measured so it ends softKeyMargin
    // from the right edge.
    rendererIndex = 0;
    int leftText = screens[screenIndex][3];
    textRenderers[rendererIndex].align = 0;
    if(leftText != 0) {
      textRenderers[rendererIndex].drawString(graphics, softKeyMargin, getSoftKeyY(), ResourceLoader.texts[leftText].getData());
    }

    int rightText;
    if((rightText = screens[screenIndex][5]) != 0) {
      textRenderers[rendererIndex].drawString(graphics, GameState.screenWidth - textRenderers[rendererIndex].measure(ResourceLoader.texts[rightText]) - softKeyMargin, getSoftKeyY(), ResourceLoader.texts[rightText].getData());
    }

    rendererIndex = 1;
    int[] row = screens[screenIndex];
    int listTop = offsets[0];
    int itemY = listTop;
    // Column 9 picks how the items are laid out. Each drawWrapped call returns the bottom of its
    // item, so items stack with a 4 pixel gap and the selected one is marked at its bottom edge.
    switch(row[9]) {
    case 1:
    case 4:
      for(int item = 0; item < row[8]; ++item) {
        itemY = this.drawWrapped(GameState.centerX, itemY, ResourceLoader.texts[row[11 + (item << 1)]].getData(), this.textBuffer, this.wrapWidth);
        if(item == cursor) {
          markSelection(GameState.centerX, itemY, textRenderers[rendererIndex].maxLineWidth);
        }

        itemY += 4;
      }

      // Only list kind 4 shows the level selector, and only while levelSelectEnabled is set.
      if(row[9] == 4 && levelSelectEnabled) {
        itemY += 4;
        // This builds "< n >" with n = startLevel + 1, so the eight pages show as 1 to 8.
        byteBuffer[0] = 60;
        byteBuffer[1] = 32;
        byteBuffer[2] = (byte)(startLevel + 1 + 48);
        byteBuffer[3] = 32;
        byteBuffer[4] = 62;
        byteBuffer[5] = 0;
        this.drawText(GameState.centerX, itemY, byteBuffer, 1);
      }
      break;
    case 2:
      for(int item = 0; item < row[8]; ++item) {
        // The row's item ids are compared directly, so only item 41 gets its on/off value
        // appended.
        if(row[11 + (item << 1)] == 41) {
          // Item 41 shows text 37 or 42 depending on settings[2]; the toggle itself is command
          // -19.
          fillMenuLabel(byteBuffer, item, 41, GameState.settings[2] == 0?37:42);
          itemY = this.drawWrapped(GameState.centerX, itemY, byteBuffer, this.textBuffer, this.wrapWidth);
        } else {
          itemY = this.drawWrapped(GameState.centerX, itemY, ResourceLoader.texts[row[11 + (item << 1)]].getData(), this.textBuffer, this.wrapWidth);
        }

        if(item == cursor) {
          markSelection(GameState.centerX, itemY, textRenderers[rendererIndex].maxLineWidth);
        }

        itemY += 4;
      }
      break;
    case 3:
      {
        // Kind 3 puts text 5 above the items, with one line height of space under it.
        int headerBottom = this.drawWrapped(GameState.centerX, itemY, ResourceLoader.texts[5].getData(), this.textBuffer, this.maxWidth);
        int entryY = headerBottom + textRenderers[rendererIndex].lineHeight;
        for(int item = 0; item < row[8]; ++item) {
          entryY = this.drawWrapped(GameState.centerX, entryY, ResourceLoader.texts[row[11 + (item << 1)]].getData(), this.textBuffer, this.wrapWidth);
          if(item == cursor) {
            markSelection(GameState.centerX, entryY, textRenderers[rendererIndex].maxLineWidth);
          }

          entryY += 4;
        }
        break;
      }
    case 5:
      // Item order must match the settings indexes: item 0 shows settings[0] and item 1
      // settings[1], the same entries consumeKey edits on screen 24.
      for(int item = 0; item < row[8]; ++item) {
        // Each item shows its own state: text 37 when settings[item] is 0, otherwise text 42.
        fillMenuLabel(byteBuffer, item, row[11 + (item << 1)], GameState.settings[item] == 0?37:42);
        itemY = this.drawWrapped(GameState.centerX, itemY, byteBuffer, this.textBuffer, this.wrapWidth);
        if(item == cursor) {
          markSelection(GameState.centerX, itemY, textRenderers[rendererIndex].maxLineWidth);
        }

        itemY += 4;
      }
      break;
    case 6:
      // Kind 6 is a single scrolling text from the row's first item, drawn 2 pixels below the list
      // top in renderer 0.
      listTop += 2;
      rendererIndex = 0;
      this.updateScrollHints(ResourceLoader.texts[row[11]].getData(), listTop + scrollOffset);
      break;
    default:
      break;
    }

    rendererIndex = 1;
    // Scrolled content adds scrollOffset, which is zero or negative, to the list top so the text
    // moves up.
    int scrolledTop = offsets[0] + scrollOffset;
    int lineHeight = textRenderers[rendererIndex].lineHeight;
    int contentTop = offsets[0];
    // Column 7 picks the content drawn below or instead of the list.
    switch(screens[screenIndex][7]) {
    case 1:
      {
        // The result text is built in byteBuffer with '|' between parts, so drawWrapped puts each
        // part on its own line and a double '|' leaves an empty line. Each text is copied with
        // length() - 1 bytes so its final byte is left out.
        int pos;
        if(highScores == HighScore.storyScores) {
          System.arraycopy(ResourceLoader.texts[27].getData(), 0, byteBuffer, 0, ResourceLoader.texts[27].length() - 1);
          int textPos = ResourceLoader.texts[27].length() - 1;
          byteBuffer[textPos++] = 124;
          // For example, 3 lives show 6 and a bonus of 3000.
          byte[] digits = Integer.toString(9 - Session.lives).getBytes();
          System.arraycopy(digits, 0, byteBuffer, textPos, digits.length);
          textPos += digits.length;
          byteBuffer[textPos++] = 124;
          System.arraycopy(ResourceLoader.texts[95].getData(), 0, byteBuffer, textPos, ResourceLoader.texts[95].length() - 1);
          textPos += ResourceLoader.texts[95].length() - 1;
          byteBuffer[textPos++] = 124;
          byte[] bonusDigits = Integer.toString(Session.lives * 1000).getBytes();
          System.arraycopy(bonusDigits, 0, byteBuffer, textPos, bonusDigits.length);
          pos = textPos + bonusDigits.length;
          byteBuffer[pos++] = 124;
          byteBuffer[pos++] = 124;
        } else {
          System.arraycopy(ResourceLoader.texts[62].getData(), 0, byteBuffer, 0, ResourceLoader.texts[62].length() - 1);
          int textPos = ResourceLoader.texts[62].length() - 1;
          byteBuffer[textPos++] = 124;
          byte[] digits = Integer.toString(Session.bonusRound).getBytes();
          System.arraycopy(digits, 0, byteBuffer, textPos, digits.length);
          pos = textPos + digits.length;
          byteBuffer[pos++] = 124;
          byteBuffer[pos++] = 124;
        }

        System.arraycopy(ResourceLoader.texts[16].getData(), 0, byteBuffer, pos, ResourceLoader.texts[16].length() - 1);
        pos += ResourceLoader.texts[16].length() - 1;
        byteBuffer[pos++] = 124;
        int score = Session.score;
        // at least six digits, zero padded, null terminated
        byte[] padded = new byte[Math.max(String.valueOf(score).length(), 6) + 1];
        byte[] scoreDigits = String.valueOf(score).getBytes();
        // Zeros fill the front, so 1234 becomes "001234", and 1234567 keeps all seven digits.
        for(int digit = 0; digit < 6 - scoreDigits.length; ++digit) {
          padded[digit] = 48;
        }

        // Digits go at the end, just before the terminator; for 1234 they start at index 2 of the
        // 7-byte array.
        for(int digit = padded.length - 1 - scoreDigits.length; digit < padded.length - 1; ++digit) {
          padded[digit] = scoreDigits[digit - (padded.length - 1 - scoreDigits.length)];
        }

        padded[padded.length - 1] = 0;
        System.arraycopy(padded, 0, byteBuffer, pos, padded.length - 1);
        pos += padded.length - 1;
        byteBuffer[pos++] = 124;
        byteBuffer[pos] = 0;
        // The built text is drawn here; updateScrollHints also decides whether scrolling is
        // offered.
        this.updateScrollHints(byteBuffer, scrolledTop);
        // On screens 220 pixels tall the story result turns scrolling off completely.
        if(highScores == HighScore.storyScores && GameState.screenHeight == 220) {
          hasScrollDown = false;
          hasScrollUp = false;
          pendingScroll = false;
        }
        break;
      }
    case 2:
      {
        rendererIndex = 0;
        // Each level has its own intro text, 71 plus levelIndex, drawn in renderer 0 and scrolled
        // like other text.
        this.updateScrollHints(ResourceLoader.texts[71 + GameState.controller.levelIndex].getData(), scrolledTop);
        textRenderers[rendererIndex].align = 1;
        if(GameCanvasBase.screenId == 13) {
          hasScrollUp = false;
          hasScrollDown = false;
          // Loading fills the line in two halves. GameState.centerX is used as the horizontal
          // centre, so the first phase reaches at most that far, and once tickCount > 1 it extends
          // by another half. For example, with lives 120 and 50 percent, the line is 60 pixels,
          // then 180.
          int progress = GameState.centerX * GameCanvasBase.resources.getProgress() / 100;
          if(GameState.tickCount > 1) {
            progress += GameState.centerX;
          }

          graphics.setColor(14155776);
          graphics.drawLine(0, GameState.screenHeight - 1, progress, GameState.screenHeight - 1);
          textRenderers[rendererIndex].drawString(graphics, GameState.centerX, getSoftKeyY(), ResourceLoader.texts[8].getData());
        }
        break;
      }
    case 3:
      {
        int entryY = this.drawWrapped(GameState.centerX, contentTop, ResourceLoader.texts[25].getData(), this.textBuffer, this.maxWidth);
        entryY += 6;
        if(this.transition != 100) {
          this.drawText(GameState.centerX, entryY, GameState.nameBuffer, 1);
        } else {
          // The caret arrows are drawn only at full size. The edited byte is swapped for a zero to
          // measure the text before it, and then put back before the name is drawn.
          byte current = GameState.nameBuffer[this.charPos];
          int left = GameState.centerX - textRenderers[rendererIndex].measureWidth(GameState.nameBuffer) / 2;
          // measure the text before the edited character
          GameState.nameBuffer[this.charPos] = 0;
          int caretX = left + (textRenderers[rendererIndex].measureWidth(GameState.nameBuffer) + textRenderers[rendererIndex].glyphAdvance(current) / 2);
          // One arrow above the edited letter and one below it mark that up and down change this
          // letter.
          this.drawArrow(caretX, entryY - 4 + 3, true);
          this.drawArrow(caretX, entryY + lineHeight + 4 + 1, false);
          GameState.nameBuffer[this.charPos] = current;
          this.drawText(GameState.centerX, entryY, GameState.nameBuffer, 1);
        }

        // The hint goes two lines below the name; it is copied one byte in, so index 0 can take a
        // leading byte, and length() bytes are copied, one more than the length() - 1 used where
        // the final byte is left out.
        int hintY = entryY + (lineHeight << 1);
        NullTermString hint = ResourceLoader.texts[26];
        System.arraycopy(hint.getData(), 0, byteBuffer, 1, hint.length());
        byteBuffer[0] = 35;
        this.drawWrapped(GameState.centerX, hintY, byteBuffer, this.textBuffer, this.maxWidth);
        break;
      }
    case 4:
      {
        rendererIndex = 0;
        // The record heading is text 19 plus the record number, so each of the five places has its
        // own heading.
        int recordY = this.drawWrapped(GameState.centerX, contentTop, ResourceLoader.texts[19 + this.selectedRecord].getData(), this.textBuffer, this.maxWidth);
        recordY += 2;
        // Sprites are not clipped by drawText, so the portrait is drawn only when its top is
        // inside the box.
        if(recordY >= this.scrollTop) {
          this.portraitSheet.draw(graphics, GameState.centerX, recordY, highScores[this.selectedRecord].hero);
        }

        int nameY = recordY + (2 + this.portraitSheet.getFrameValue(this.selectedHero, 3));
        rendererIndex = 1;
        int scoreY = this.drawWrapped(GameState.centerX, nameY, highScores[this.selectedRecord].name.getData(), this.textBuffer, this.maxWidth);
        scoreY += 2;
        // drawString is called directly here, so the same overlap test that drawText makes is
        // repeated.
        if(scoreY < TextRenderer.clipBottom && scoreY + textRenderers[rendererIndex].lineHeight > this.scrollTop) {
          TextRenderer renderer = textRenderers[rendererIndex];
          String scoreText = Integer.toString(highScores[this.selectedRecord].score);
          // The buffer starts as all '0' digits with a zero byte at the end; 98765 gives start 1
          // and shows 098765, and a score longer than six digits starts at 0 and keeps all its
          // digits.
          byte[] digits = new byte[Math.max(scoreText.length(), 6) + 1];
          for(int digit = 0; digit < digits.length - 1; ++digit) {
            digits[digit] = 48;
          }

          int start = 6 - scoreText.length();
          if(start < 0) {
            start = 0;
          }

          for(int digit = start; digit < scoreText.length() + start; ++digit) {
            digits[digit] = (byte)scoreText.charAt(digit - start);
          }

          renderer.drawString(graphics, GameState.centerX, scoreY, digits);
        }

        int detailY = scoreY + (2 + textRenderers[rendererIndex].lineHeight);
        rendererIndex = 0;
        // Only story records have a difficulty line, text 56 plus the stored difficulty.
        if(highScores == HighScore.storyScores) {
          this.drawWrapped(GameState.centerX, detailY, ResourceLoader.texts[56 + highScores[this.selectedRecord].difficulty].getData(), this.textBuffer, this.maxWidth);
        }

        // Record screens always allow scrolling in both directions.
        hasScrollUp = true;
        hasScrollDown = true;
        pendingScroll = true;
        break;
      }
    case 5:
    case 6:
      {
        // The portrait is drawn only when its top is inside the box; frame 3 goes over it when the
        // left key has no label, which consumeKey sets for a hero that cannot be chosen.
        if(contentTop >= this.scrollTop) {
          this.portraitSheet.draw(graphics, GameState.centerX, contentTop, this.selectedHero);
          if(screens[screenIndex][3] == 0) {
            this.portraitSheet.draw(graphics, GameState.centerX, contentTop, 3);
          }
        }

        int textY = contentTop + (2 + this.portraitSheet.getFrameValue(this.selectedHero, 3));
        int noteY = this.drawWrapped(GameState.centerX, textY, ResourceLoader.texts[46 + this.selectedHero].getData(), this.textBuffer, this.maxWidth);
        rendererIndex = 0;
        noteY += 2;
        // The note below the name is text 52 when the hero cannot be chosen, the hero's own text
        // 49 onward for kind 5, and text 54 for kind 6, which is the only case without scrolling.
        if(screens[screenIndex][3] == 0) {
          this.drawWrapped(GameState.centerX, noteY, ResourceLoader.texts[52].getData(), this.textBuffer, this.maxWidth);
          hasScrollUp = true;
          hasScrollDown = true;
          pendingScroll = true;
        } else if(screens[screenIndex][7] == 5) {
          this.drawWrapped(GameState.centerX, noteY, ResourceLoader.texts[49 + this.selectedHero].getData(), this.textBuffer, this.maxWidth);
          hasScrollUp = true;
          hasScrollDown = true;
          pendingScroll = true;
        } else {
          this.drawWrapped(GameState.centerX, noteY, ResourceLoader.texts[54].getData(), this.textBuffer, this.maxWidth);
          hasScrollUp = false;
          hasScrollDown = false;
        }
        break;
      }
    case 7:
      {
        NullTermString label = ResourceLoader.texts[60];
        int pos = label.length() - 1;
        System.arraycopy(label.getData(), 0, byteBuffer, 0, pos);
        byteBuffer[pos++] = 32;
        // bonusRound is shown with one or two digits, so values above 99 would not display
        // correctly. For example, 12 is written as '1' then '2'.
        if(Session.bonusRound > 9) {
          byteBuffer[pos++] = (byte)(Session.bonusRound / 10 + 48);
        }

        byteBuffer[pos++] = (byte)(Session.bonusRound % 10 + 48);
        byteBuffer[pos] = 0;
        textRenderers[rendererIndex].align = 1;
        // The round line sits two lines above the bottom bar, the title at 40 percent of the
        // height, and the middle point halfway between; on a 220 pixel screen the title is at 88.
        int levelY = GameState.screenHeight - offsets[2] - 2 * textRenderers[rendererIndex].lineHeight;
        int titleY = GameState.screenHeight * 40 / 100;
        int middleY = titleY + (levelY - titleY) / 2;
        textRenderers[rendererIndex].drawString(graphics, GameState.centerX, levelY, byteBuffer);
        textRenderers[rendererIndex].drawString(graphics, GameState.centerX, titleY, ResourceLoader.texts[43].getData());
        // With units present, the hero is painted at a quarter of the width and the current wave's
        // units side by side from three quarters; after painting, each unit is put back at its
        // saved centre and hidden, so its state is as before.
        if(UnitController.units != null) {
          int captionY = middleY + lineHeight;
          // The camera is replaced with the origin before the hero and units are painted.
          GameState.camera = new Point(0, 0);
          Hero hero = GameState.player.current;
          hero.body.position.x = GameState.centerX / 2;
          hero.setPosition(new Point(hero.body.position.x, levelY));
          hero.paint(graphics);
          int offset = 0;
          for(int slot = 0; slot < UnitController.units.length; ++slot) {
            // A currentWave of 0 is shown as wave 1.
            if(UnitController.units[slot] != null && UnitController.units[slot].wave == (UnitController.currentWave == 0?1:UnitController.currentWave)) {
              Combatant unit = UnitController.units[slot].unit;
              unit.show();
              Point savedCenter = new Point(unit.getCenter());
              unit.setMode((byte)0);
              unit.placeAt(new Point(3 * GameState.centerX / 2 + offset, GameState.player.current.getCenter().y), 0);
              if(unit.hasMount()) {
                unit.getMount().paint(graphics);
              }

              unit.paint(graphics);
              unit.placeAt(savedCenter, 16);
              unit.hide();
              // Each later unit is placed half a frame width to the right of the previous one.
              offset += unit.body.getFrameWidth() / 2;
            }
          }

          textRenderers[rendererIndex].drawString(graphics, GameState.centerX, captionY - lineHeight, ResourceLoader.texts[61].getData());
          break;
        }

        // Without units, a loading bar is drawn instead, filled in two halves as in content kind
        // 2: with barWidth 100 and progress 40 it fills 20, and 70 once tickCount is above 1.
        int captionY = middleY - lineHeight;
        int barHeight = textRenderers[0].lineHeight;
        int barWidth = this.maxWidth - textRenderers[rendererIndex].glyphAdvance((byte)48);
        int barY = captionY + lineHeight + 2;
        int filled = (barWidth >> 1) * GameCanvasBase.resources.getProgress() / 100;
        if(GameState.tickCount > 1) {
          filled += barWidth >> 1;
        }

        graphics.setColor(0);
        // The bar sits in a filled box with a one-pixel border, 8 pixels taller than a renderer 0
        // line.
        graphics.fillRect(GameState.centerX - this.maxWidth / 2, barY, this.maxWidth, barHeight + 8);
        graphics.setColor(15444229);
        graphics.drawRect(GameState.centerX - this.maxWidth / 2, barY, this.maxWidth - 1, barHeight + 8 - 1);
        Battlefield.paintGauge(graphics, GameState.centerX - barWidth / 2, barY + 4, filled, barHeight, 14155776);
        textRenderers[rendererIndex].drawString(graphics, GameState.centerX, captionY, ResourceLoader.texts[8].getData());
        break;
      }
    case 8:
      rendererIndex = 0;
      // The closing text is 82 while lives remain and 81 when none are left.
      if(Session.lives > 0) {
        this.updateScrollHints(ResourceLoader.texts[82].getData(), scrolledTop);
      } else {
        this.updateScrollHints(ResourceLoader.texts[81].getData(), scrolledTop);
      }
      break;
    default:
      break;
    }

    // The box edges are drawn after the content, over any text that reached them.
    if(getScreenId() != 8) {
      graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
      boxSheet.draw(graphics, GameState.centerX, this.scrollTop - this.edgeHeight / 2, 0);
      boxSheet.drawFrame(graphics, GameState.centerX + boxSheet.getFrameValue(0, 2), this.scrollTop - this.edgeHeight / 2, 0, 2);
      boxSheet.drawFrame(graphics, GameState.centerX + boxSheet.getFrameValue(0, 2), TextRenderer.clipBottom - this.edgeHeight / 2, 0, 3);
      boxSheet.drawFrame(graphics, GameState.centerX, TextRenderer.clipBottom - this.edgeHeight / 2, 0, 1);
      // The selection arrow is drawn once per recorded selection, beside the widest line of the
      // selected item, and only at full size.
      if(selectionPending) {
        selectionPending = false;
        if(this.transition == 100) {
          graphics.drawImage(this.arrowImage, selectionX + selectionWidth / 2 + textRenderers[rendererIndex].glyphAdvance((byte)87) / 2, selectionY, Graphics.BOTTOM | Graphics.LEFT);
        }
      }

      // Scroll hints sit just outside the box band, except on screens 7 and 23.
      if(getScreenId() != 7 && getScreenId() != 23) {
        if(hasScrollDown) {
          this.drawArrow(GameState.centerX, TextRenderer.clipBottom + 4, false);
        }

        if(hasScrollUp) {
          this.drawArrow(GameState.centerX, this.scrollTop - 4, true);
        }
      }
    }

    // Debug square in the bottom-right corner with the lives count, shown for flashTimer frames on
    // screen 7.
    if(getScreenId() == 7 && GameCanvasBase.debugEnabled && flashTimer > 0) {
      graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
      graphics.setColor(invincible?65280:16711680);
      graphics.fillRect(GameState.screenWidth - 40, GameState.screenHeight - 40, 40, 40);
      graphics.setColor(16777215);
      graphics.drawString("" + Session.lives, GameState.screenWidth - 40 + 1, GameState.screenHeight - 40 + 1, Graphics.TOP | Graphics.LEFT);
      --flashTimer;
    }

    // Bottom-left debug square for the knockdown toggle, shown for flashFrames frames on any
    // screen.
    if(flashFrames > 0) {
      graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
      graphics.setColor(noKnockdown?65280:16711680);
      graphics.fillRect(0, GameState.screenHeight - 40, 40, 40);
      --flashFrames;
    }
  }

  /**
   * Positive commands open the screen with that id, animated, after recording the row and cursor
   * for a return; negative commands are actions. A command with no case does nothing, and so does
   * -19 when vibration is not supported or the last toggle was under 500 ms ago.
   */
  private void runCommand(int command) {
    if(command > 0) {
      lastScreenIndex = screenIndex;
      savedCursor = cursor;
      this.enterScreen(command, true);
      return;
    }

    switch(command) {
    case -25:
      // Both items of screen 32 use -25; item 1 sets swapKeys, which matches the cursor
      // enterScreen gives that screen.
      GameState.swapKeys = cursor != 0;
      GameScreen.saveData();
      this.enterScreen(4, true);
      return;
    case -21:
      // Screen 24 gets the calling screen as its right key target, so its back key returns to
      // wherever it was opened from.
      for(int row = 0; row < screens.length; ++row) {
        if(screens[row][0] == 24) {
          screens[row][6] = getScreenId();
        }
      }

      this.enterScreen(24, true);
      return;
    case -19:
      if(GameState.sound.vibrateSupported && (this.lastToggle == 0L || System.currentTimeMillis() - this.lastToggle > 500L)) {
        // settings[2] flips between 0 and 1, and a short vibration is played right after the
        // change.
        GameState.settings[2] = GameState.settings[2] == 1?(byte)0:(byte)1;
        GameState.sound.reset();
        Battlefield.vibrate(16);
        GameScreen.saveData();
        this.lastToggle = System.currentTimeMillis();
        return;
      }
      break;
    case -18:
      // Returns to the state recorded in returnState and returnScreen, with pauseState set to 3.
      GameCanvasBase.screenId = returnState;
      GameCanvasBase.pauseState = 3;
      this.enterScreen(returnScreen, true);
      break;
    case -17:
      // New game: the level from the selector or 0, 9 lives, hp 0, magic level 1 and difficulty 2
      // - cursor, so the first of the three items on screen 25 stores 2 and the last 0; the score
      // starts at 0. It then falls into -2 to start that level.
      GameState.savedGame[0] = levelSelectEnabled?startLevel:0;
      GameState.savedGame[4] = 9;
      GameState.savedGame[3] = 0;
      GameState.savedGame[2] = 1;
      GameState.savedGame[1] = this.selectedHero;
      GameState.savedGame[5] = (byte)(2 - cursor);
      GameState.savedScore = 0;
      GameScreen.saveData();
      // falls through
    case -2:
      // -2 resumes from the saved slots: the hero from savedGame[1] and the level from
      // savedGame[0].
      this.selectedHero = GameState.savedGame[1];
      this.changeScreen(GameState.savedGame[0], false);
      return;
    case -16:
      // A saved game exists when savedGame[0] is not -1; without one, or when restricted, the hero
      // screen 17 opens.
      if(GameState.savedGame[0] != -1 && !GameCanvasBase.restricted) {
        this.enterScreen(21, true);
        return;
      }

      this.enterScreen(17, true);
      return;
    case -15:
      // The first completion with a hero unlocks it (unlockedHeroes) and shows screen 20. Later
      // completions go straight to screen 3.
      if(GameState.unlockedHeroes[this.selectedHero] == 0) {
        GameState.unlockedHeroes[this.selectedHero] = 1;
        GameScreen.saveData();
        this.enterScreen(20, true);
        return;
      }

      this.enterScreen(3, true);
      return;
    case -14:
      // -14 and -13 pick the bonus or story table and give screen 6 title 43 or 44, the same
      // titles changeScreen uses for screen 33.
      highScores = HighScore.bonusScores;
      this.selectedRecord = 0;
      setScreenTitle(findScreenIndex(6), 43);
      this.enterScreen(6, true);
      return;
    case -13:
      highScores = HighScore.storyScores;
      this.selectedRecord = 0;
      setScreenTitle(findScreenIndex(6), 44);
      this.enterScreen(6, true);
      return;
    case -12:
      // Clears every hero unlock and rebuilds the tables through GameState.initTables before
      // saving.
      GameState.unlockedHeroes = new byte[3];
      GameState.initTables();
      GameScreen.saveData();
      this.enterScreen(4, true);
      return;
    case -11:
    case -3:
      // Clears the left key and hands control to canvas state 16 with tickCount reset.
      setLeftSoftKey(0, 0);
      GameState.tickCount = 0;
      GameCanvasBase.screenId = 16;
      return;
    case -10:
      this.changeScreen(8, false);
      return;
    case -9:
      {
        // a name made only of spaces is not accepted
        int pos;
        // The scan stops at the first byte that is not a space: a terminator reached first sends
        // the player back to name entry, and nine spaces with no terminator do the same through
        // the check below, while leading spaces followed by a letter are accepted.
        for(pos = 0; pos < 9; ++pos) {
          if(GameState.nameBuffer[pos] == 0) {
            this.enterScreen(5, true);
            return;
          }

          if(GameState.nameBuffer[pos] != 32) {
            break;
          }
        }

        if(pos >= 9) {
          this.enterScreen(5, true);
          return;
        }

        // The new score is inserted above the first lower entry and the rest shift down one place,
        // dropping the last: for 500, 400, 300, 200, 100 and a score of 350, slot 2 is used and
        // 100 falls off.
        int score = Session.score;
        int slot = 0;
        boolean shifting = false;
        HighScore carried = null;
        for(int rank = 0; rank < 5; ++rank) {
          if(shifting) {
            HighScore next = highScores[rank];
            highScores[rank] = carried;
            carried = next;
          } else if(score > highScores[rank].score) {
            shifting = true;
            slot = rank;
            carried = highScores[rank];
          }
        }

        this.selectedRecord = (byte)slot;
        // The new entry also records the hero and the difficulty from savedGame[5].
        highScores[this.selectedRecord] = new HighScore(new NullTermString(GameState.nameBuffer), score, this.selectedHero, GameState.savedGame[5]);
        GameScreen.saveData();
        this.enterScreen(33, true);
        return;
      }
    case -8:
      {
        int score = Session.score;
        // A score equal to an entry does not qualify, since the test is strictly greater. A
        // qualifying score starts name entry at position 0; otherwise screen 33 opens on the top
        // record.
        boolean qualifies = false;
        for(int rank = 0; rank < 5; ++rank) {
          if(score > highScores[rank].score) {
            qualifies = true;
            break;
          }
        }

        if(qualifies) {
          this.charPos = 0;
          this.enterScreen(5, true);
          return;
        }

        this.selectedRecord = 0;
        this.enterScreen(33, true);
        return;
      }
    case -7:
      // -7 clears the pause state and quits to the menu through changeScreen.
      GameCanvasBase.pauseState = 0;
      this.changeScreen(-1, true);
      return;
    case -6:
      // -6 clears held keys and hands control to canvas state 9 with pauseState 3; -1 hands
      // control to canvas state 1.
      GameCanvasBase.keyState = 0;
      GameCanvasBase.screenId = 9;
      GameCanvasBase.pauseState = 3;
      return;
    case -1:
      GameCanvasBase.screenId = 1;
      return;
    default:
      break;
    }
  }

  /**
   * Draws one centred line only when it overlaps the band from scrollTop to
   * TextRenderer.clipBottom, so lines scrolled out of the box are skipped; align is set to 1
   * before drawing.
   */
  private final void drawText(int x, int y, byte[] text, int alignment) {
    if(y < TextRenderer.clipBottom && y + textRenderers[rendererIndex].lineHeight > this.scrollTop) {
      textRenderers[rendererIndex].align = 1;
      textRenderers[rendererIndex].drawString(graphics, x, y, text);
    }
  }

  /**
   * Records where the selection arrow goes, so paint can draw it after the box edges, which would
   * otherwise cover it.
   */
  private static void markSelection(int x, int y, int width) {
    selectionX = x;
    selectionY = y;
    selectionWidth = width;
    selectionPending = true;
  }

  /**
   * Draws a solid four-row triangle in colour 0, only at full size: an up arrow has its point at y
   * and widens downward to 7 pixels, and a down arrow points at y and widens upward.
   */
  private final void drawArrow(int x, int y, boolean up) {
    if(this.transition == 100) {
      graphics.setColor(0);
      if(up) {
        for(int step = 0; step < 4; ++step) {
          graphics.drawLine(x + step, y + step, x - step, y + step);
        }
        return;
      }

      for(int step = 0; step < 4; ++step) {
        graphics.drawLine(x + step, y - step, x - step, y - step);
      }
    }
  }

  /**
   * Key handling run before list navigation on screens with flag 8. A key counts as taken by
   * clearing keyAction, and the result tells handleKey whether to stop. Nothing happens unless key
   * is non-zero and keyAction is 1.
   */
  private boolean consumeKey(int key) {
    int screenId = getScreenId();
    if(key != 0 && GameCanvasBase.keyAction == 1) {
      // Left or right on screen 24 flips the selected entry between 0 and 3: with settings[0] at 3
      // and settings[1] at 0, right on item 1 sets it to 3 and clears settings[0].
      if(screenId == 24) {
        // Only one of the first two settings entries is enabled at a time. Changing one clears
        // the other, and the choice is saved immediately.
        int other = cursor == 0?1:0;
        if(key == 4 || key == 8) {
          if(GameState.settings[cursor] != 0) {
            GameState.settings[cursor] = 0;
          } else {
            GameState.settings[cursor] = 3;
          }

          GameCanvasBase.keyAction = 0;
        }

        if(GameCanvasBase.keyAction == 0) {
          GameState.settings[other] = 0;
          GameState.sound.reset();
          GameState.sound.stop();
          // Sound is reset and stopped first; outside canvas state 10 a sound then plays, and in
          // state 10 sound.resume is called instead.
          if(GameCanvasBase.screenId != 10) {
            Battlefield.playSound(2, 1);
          } else {
            GameState.sound.resume();
          }

          GameScreen.saveData();
          return true;
        }
      } else {
        // When restricted, or when level select is off, the key is passed on; left and right are
        // the only keys this screen takes.
        if(screenId == 25 && !GameCanvasBase.restricted) {
          if(levelSelectEnabled) {
            if(key == 4) {
              // startLevel cycles through 0 to 7 in both directions.
              if(startLevel == 0) {
                startLevel = 8;
              }

              GameCanvasBase.keyAction = 0;
              --startLevel;
            } else if(key == 8) {
              ++startLevel;
              if(startLevel == 8) {
                startLevel = 0;
              }

              GameCanvasBase.keyAction = 0;
            }
          }

          return GameCanvasBase.keyAction == 0;
        }

        if(screenId == 17 || screenId == 18) {
          if(key == 1) {
            // selectedHero cycles only through 0 to 2 here.
            if(this.selectedHero != 0) {
              --this.selectedHero;
            } else {
              this.selectedHero = 2;
            }

            GameCanvasBase.keyAction = 0;
          } else if(key == 2) {
            if(this.selectedHero != 2) {
              ++this.selectedHero;
            } else {
              this.selectedHero = 0;
            }

            GameCanvasBase.keyAction = 0;
          }

          // The left key is hidden for any hero but 0 when restricted, and for a locked hero on
          // screen 18; otherwise it gets label 6 and leads to command -10 on screen 18 or screen
          // 25 on screen 17.
          if(GameCanvasBase.restricted && this.selectedHero != 0 || GameState.unlockedHeroes[this.selectedHero] == 0 && screenId == 18) {
            this.setLeftSoftKey(0, 0);
          } else {
            this.setLeftSoftKey(6, screenId == 18?-10:25);
          }

          return GameCanvasBase.keyAction == 0;
        }

        if(screenId == 6 || screenId == 33) {
          // Up and down cycle through the five records, wrapping at both ends.
          if(key == 1) {
            if(this.selectedRecord != 0) {
              --this.selectedRecord;
            } else {
              this.selectedRecord = 4;
            }

            GameCanvasBase.keyAction = 0;
          } else if(key == 2) {
            if(this.selectedRecord != 4) {
              ++this.selectedRecord;
            } else {
              this.selectedRecord = 0;
            }

            GameCanvasBase.keyAction = 0;
          }

          return GameCanvasBase.keyAction == 0;
        }

        if(screenId == 4 || screenId == 7) {
          // Left or right on the vibration item toggles it through command -19 on both screen 4
          // and screen 7.
          if(screens[screenIndex][11 + 2 * cursor] == 41 && (key == 4 || key == 8)) {
            this.runCommand(-19);
            GameCanvasBase.keyAction = 0;
          } else if(screenId == 7 && GameCanvasBase.debugEnabled) {
            // Debug keys on screen 7: invincibility, no knockdown, full magic, one magic level,
            // and lives changes while the lives item is selected.
            if(key == 9) {
              invincible = !invincible;
              flashTimer = 5;
              GameCanvasBase.keyAction = 0;
            } else if(key == 5) {
              noKnockdown = !noKnockdown;
              flashFrames = 5;
              GameCanvasBase.keyAction = 0;
            } else if(key == 10) {
              while(GameState.player.current.magicLevel < GameState.player.current.getMaxMagicLevel()) {
                GameState.player.current.addMagicLevel();
              }

              GameCanvasBase.keyAction = 0;
            } else if(key == 6) {
              GameState.player.current.addMagicLevel();
              GameCanvasBase.keyAction = 0;
            } else if(screens[screenIndex][11 + 2 * cursor] == 11) {
              if(key == 8) {
                // The debug key keeps lives within 1 to 9.
                if(Session.lives < 9) {
                  ++Session.lives;
                  flashTimer = 5;
                  GameCanvasBase.keyAction = 0;
                }
              } else if(key == 4 && Session.lives > 1) {
                --Session.lives;
                flashTimer = 5;
                GameCanvasBase.keyAction = 0;
              }
            }
          }

          return GameCanvasBase.keyAction == 0;
        }

        if(screenId == 5) {
          // Key 2 steps down the letters and key 1 steps up, wrapping between 0 and 26: from 1,
          // key 2 gives 0, a space, and again gives 26.
          if(key == 2) {
            --this.charValue;
            if(this.charValue < 0) {
              this.charValue = 26;
            }

            GameState.nameBuffer[this.charPos] = indexToLetter(this.charValue);
          } else if(key == 1) {
            ++this.charValue;
            if(this.charValue > 26) {
              this.charValue = 0;
            }

            GameState.nameBuffer[this.charPos] = indexToLetter(this.charValue);
          } else if(key == 4) {
            // Moving left reloads charValue from the letter already there, so the next up or down
            // starts from it.
            if(this.charPos != 0) {
              --this.charPos;
              this.charValue = letterToIndex(GameState.nameBuffer[this.charPos]);
            }
          } else if(key == 8) {
            // Moving right needs a filled position and stops at index 7, so names hold at most 8
            // characters; a new position starts as letter index 1.
            if(GameState.nameBuffer[this.charPos] != 0 && this.charPos < 7) {
              ++this.charPos;
              if(GameState.nameBuffer[this.charPos] == 0) {
                this.charValue = 1;
                GameState.nameBuffer[this.charPos] = indexToLetter(this.charValue);
              } else {
                this.charValue = letterToIndex(GameState.nameBuffer[this.charPos]);
              }
            }
          } else {
            // Any other key without bit 128 is not taken.
            if((key & 128) != 128) {
              return false;
            }

            // delete the character under the cursor
            if(GameState.nameBuffer[1] != 0) {
              // Done only when the name has at least two characters. The copy skips charPos by
              // stepping pos back once, so the next pass writes nameBuffer[pos + 1] into that
              // slot: "ABC" with charPos 1 gives "AC". The cursor then moves left unless it is at
              // 0.
              byte[] shortened = new byte[9];
              boolean removed = false;

              for(int pos = 0; pos < shortened.length && GameState.nameBuffer[pos] != 0; ++pos) {
                if(removed) {
                  shortened[pos] = GameState.nameBuffer[pos + 1];
                } else if(pos == this.charPos) {
                  removed = true;
                  --pos;
                } else {
                  shortened[pos] = GameState.nameBuffer[pos];
                }
              }

              GameState.nameBuffer = shortened;
              if(this.charPos != 0) {
                --this.charPos;
              }

              this.charValue = letterToIndex(GameState.nameBuffer[this.charPos]);
            }
          }

          // Every other key on this screen counts as taken, including moves that change nothing.
          GameCanvasBase.keyAction = 0;
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Fills the screen with 4 pixel rows drawn from the top and bottom edges toward the middle. Each
   * row is black outside a central span that widens by 2 pixels per side each row and is filled
   * with Battlefield.blendColor of two colours at a weight rising by 8 per row. The row at y 20
   * has halfWidth 10 and weight 40.
   */
  public static void drawBackground(Graphics g) {
    int y = 0;
    int halfWidth = 0;
    int shade = 0;
    // On odd heights a 4 pixel band is drawn across the centre line first, and the rows then paint
    // over part of it.
    if(GameState.screenHeight % 2 != 0) {
      g.setColor(11534336);
      g.fillRect(0, GameState.centerY - 2, GameState.screenWidth, 4);
    }

    g.setColor(0);
    while(y < GameState.centerY) {
      g.setColor(0);
      // The black side parts are drawn only while the span is narrower than the full width.
      if(halfWidth < GameState.centerX) {
        g.fillRect(0, y, GameState.centerX - halfWidth, 4);
        g.fillRect(GameState.centerX + halfWidth, y, GameState.centerX - halfWidth, 4);
        g.fillRect(0, GameState.screenHeight - y - 4, GameState.centerX - halfWidth, 4);
        g.fillRect(GameState.centerX + halfWidth, GameState.screenHeight - y - 4, GameState.centerX - halfWidth, 4);
      }

      g.setColor(Battlefield.blendColor(0, 16711680, shade));
      g.fillRect(GameState.centerX - halfWidth, y, halfWidth << 1, 4);
      g.fillRect(GameState.centerX - halfWidth, GameState.screenHeight - y - 4, halfWidth << 1, 4);
      halfWidth += 2;
      y += 4;
      shade += 8;
    }
  }

  /**
   * Returns -1 on screens 8, 2 and 23 and 0 on every other screen.
   */
  public final int getMusicTrack() {
    int screenId;
    return (screenId = getScreenId()) != 8 && screenId != 2 && screenId != 23?0:-1;
  }

  /**
   * Draws the text and sets the hints: down when the text's bottom reaches within edgeHeight/2 of
   * clipBottom, up when it has been scrolled. Setting pendingScroll lets the next handleKey call
   * scroll.
   */
  private void updateScrollHints(byte[] text, int y) {
    if(this.drawWrapped(GameState.centerX, y, text, this.textBuffer, this.maxWidth) >= TextRenderer.clipBottom - this.edgeHeight / 2) {
      hasScrollDown = true;
    } else {
      hasScrollDown = false;
    }

    if(scrollOffset < 0) {
      hasScrollUp = true;
    } else {
      hasScrollUp = false;
    }

    pendingScroll = true;
  }

  // Draws null-terminated text wrapped at spaces and '|', returns the bottom of the last line.
  private final int drawWrapped(int x, int y, byte[] text, byte[] line, int width) {
    int lineCount = 0;
    int start = 0;
    int lineY = y;
    int scan = 0;
    int length = 0;

    // The text must end with a zero byte; length counts the bytes before it.
    while(text[scan++] != 0) {
      ++length;
    }

    textRenderers[rendererIndex].maxLineWidth = 0;
    int savedTop = this.scrollTop;
    // While lines are drawn, the top clip becomes TextRenderer.clipTop, so list lines scrolled
    // above the header are hidden. The caller's scrollTop is restored afterwards.
    this.scrollTop = TextRenderer.clipTop;

    while(start < length) {
      int end = 0;
      int lineWidth = 0;
      int pos = start;

      // Glyphs are added until the width is reached, and the last space seen becomes the break.
      // With glyphs of 10 including letterSpacing, a space of 5 and width 30, "AB CD" breaks at
      // index 2 after a width of 35, giving "AB" and then "CD".
      while(lineWidth < width) {
        if(pos >= length) {
          end = pos;
          break;
        }

        byte ch = text[pos];
        if(isSeparator(ch)) {
          end = pos;
          break;
        }

        if(ch == 32) {
          end = pos;
          lineWidth += textRenderers[rendererIndex].glyphAdvance((byte)32);
        } else {
          lineWidth += textRenderers[rendererIndex].glyphAdvance(ch) + textRenderers[rendererIndex].letterSpacing;
        }

        ++pos;
      }

      // When no space or separator was found, end is still 0 and the line is cut at pos + 1.
      if(end == 0) {
        end = pos + 1;
      }

      int lineLength = 0;

      // Separators are dropped from the copied line, so a '|' is only a line break.
      for(int source = start; source < end; ++source) {
        if(source < length && !isSeparator(text[source])) {
          line[lineLength++] = text[source];
        }
      }

      line[lineLength] = 0;
      start = end;
      // The space or separator at the break is skipped so the next line does not start with it.
      if(end < length && (text[end] == 32 || isSeparator(text[end]))) {
        ++start;
      }

      // Lines are lineHeight + 1 apart, counted from the starting y.
      lineY = y + (textRenderers[rendererIndex].lineHeight + 1) * lineCount;
      // spacing ends up holding the widest drawn line. markSelection later uses it to place the
      // selection arrow.
      if(textRenderers[rendererIndex].maxLineWidth < textRenderers[rendererIndex].measureWidth(line)) {
        textRenderers[rendererIndex].maxLineWidth = textRenderers[rendererIndex].measureWidth(line);
      }

      this.drawText(x, lineY, line, 1);
      ++lineCount;
    }

    this.scrollTop = savedTop;
    // Returns the bottom of the last line; for empty text that is y + lineHeight.
    return lineY + textRenderers[rendererIndex].lineHeight;
  }

  private static boolean isSeparator(byte ch) {
    return ch == 124;
  }

  /**
   * Titles are written into the shared table, so the change lasts until the title is set again.
   */
  private static void setScreenTitle(int row, int textId) {
    screens[row][2] = textId;
  }

  /**
   * The label and command go into the shared row; on screen 23 they go to the row of the screen
   * shown before it.
   */
  public final void setLeftSoftKey(int labelId, int command) {
    if(getScreenId() == 23) {
      screens[lastScreenIndex][3] = labelId;
      screens[lastScreenIndex][4] = command;
      return;
    }

    screens[screenIndex][3] = labelId;
    screens[screenIndex][4] = command;
  }

  /**
   * Top of a line centred in the bottom bar: with offsets[2] 20, lineHeight 10 and a 220 pixel
   * screen, 220 - 10 - 5 gives 205.
   */
  private static int getSoftKeyY() {
    return GameState.screenHeight - offsets[2] / 2 - textRenderers[rendererIndex].lineHeight / 2;
  }

  /**
   * Writes a label and its value as two wrapped lines into out. The label's final byte becomes a
   * '|', and the selected item gets the same bracket bytes as the level selector around its value,
   * with the value's final byte turned into a space before the closing one. Ends with a zero byte.
   */
  private static void fillMenuLabel(byte[] out, int index, int labelId, int valueId) {
    int labelLength = ResourceLoader.texts[labelId].length();
    System.arraycopy(ResourceLoader.texts[labelId].getData(), 0, out, 0, labelLength);
    int pos = labelLength;
    out[pos - 1] = 124;
    if(index == cursor) {
      out[pos++] = 60;
      out[pos++] = 32;
    }

    int valueLength = ResourceLoader.texts[valueId].length();
    System.arraycopy(ResourceLoader.texts[valueId].getData(), 0, out, pos, valueLength);
    pos += valueLength;
    if(index == cursor) {
      out[pos - 1] = 32;
      out[pos++] = 62;
    }

    out[pos] = 0;
  }

  /**
   * Maps letter index 1 to 26 to codes 65 to 90 (index plus 64) and anything else to 32;
   * letterToIndex undoes it and gives 0 for any other byte.
   */
  private static byte indexToLetter(byte index) {
    return (byte)(index > 0 && index <= 26?index + 64:32);
  }

  private static byte letterToIndex(byte letter) {
    return (byte)(letter > 64 && letter < 91?letter - 64:0);
  }

  public static int getScreenId() {
    return screens[screenIndex][0];
  }

  /**
   * Returns the first row with screenId; an id not in the table gives screens.length, which is
   * past the last row.
   */
  private static final int findScreenIndex(int screenId) {
    int row;
    for(row = 0; row < screens.length && screens[row][0] != screenId; ++row) {
      ;
    }

    return row;
  }

  /**
   * Shows img centred over a plain colour, or over drawBackground when backgroundColor is -1, and
   * returns true once the run is over. A counter of -1 starts a run of 25 frames: 25 calls draw
   * and the 26th returns true, leaving the counter at -1, so the following call starts a new run.
   */
  public static final boolean drawSplash(Graphics g, Image img, int backgroundColor, int frameCount) {
    boolean finished = false;
    if(frameCounter == -1) {
      frameCounter = 25;
    }
    if(--frameCounter >= 0) {
      if(backgroundColor == -1) {
        drawBackground(g);
      } else {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
      }
      g.drawImage(img, GameState.screenWidth - img.getWidth() >> 1, GameState.screenHeight - img.getHeight() >> 1, 0);
    } else {
      finished = true;
    }
    return finished;
  }
}
