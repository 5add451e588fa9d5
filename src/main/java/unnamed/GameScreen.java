/*
 * Runs the game's screen flow as a state machine keyed on GameCanvasBase.screenId: update() does
 * one step of set-up, loading or gameplay per tick, and drawFrame() paints whatever the current id
 * shows. The constructor copies application properties and the canvas size into GameCanvasBase
 * statics. Update case 2 then allocates the loader, menu, settings and score tables and reads the
 * save record, so it has to run before any screen that uses them. GameState.tickCount is reused
 * per screen: splash index in 6, countdown in 15, deploy step in 13 and frame count in 9. onHide()
 * and pauseState hand pausing over to the menu, and saveData() writes the byte layout that
 * loadSaveData() reads.
 */
package unnamed;

import GoldenAxe.GoldenAxe_2;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Screen controller. It builds shared state step by step across update() ticks, tracked by
 * GameCanvasBase.screenId, and persists progress in record store "J".
 */
public final class GameScreen extends GameCanvasBase
{
	/**
	 * The three key sets are queued together when the audio prompt is answered.
	 */
	private static final long[] packKeys;
	private static final long[] menuKeys;
	/**
	 * Splash image keys. GameState.tickCount indexes this array and splashColors in step, so both must
	 * keep the same length.
	 */
	private static final long[] splashKeys;
	private static final int[] splashColors;
	/**
	 * Used by update() to reach the Display for sound and to exit the application on screen 1.
	 */
	private GoldenAxe_2 midlet;

	public GameScreen(final GoldenAxe_2 midlet) {
		this.midlet = midlet;
		GameState.gameScreen     = this;
		GameState.controller = new Battlefield();
		// -1 tells screen 6 that its splash sequence has not started yet; update() sets it to 0 on
		// the first tick there.
		GameState.tickCount = -1;
		ByteUtil.gcAndPause();
		Display.getDisplay(midlet);
		GameCanvasBase.canvasWidth = getWidth();
		GameCanvasBase.canvasHeight = getHeight();
		// Sized to exactly one row of the canvas.
		GameCanvasBase.pixelBuffer = new int[GameCanvasBase.canvasWidth];
		GameCanvasBase.appName = midlet.getAppProperty("MIDlet-Name");
		GameCanvasBase.appVersion = midlet.getAppProperty("MIDlet-Version");
		GameCanvasBase.appVendor = midlet.getAppProperty("MIDlet-Vendor");
		GameCanvasBase.supportAddress = midlet.getAppProperty("SupportAddress");
		if (GameCanvasBase.supportAddress == null) {
			GameCanvasBase.supportAddress = "SUPPORT PAGE: HTTP://WWW. GAMEHELP.EXAMPLE/ SUPPORT.PHP?PAGEID=75";
		}
		midlet.getAppProperty("Rockpool-DJL");
		// restricted is true exactly when the demo URL property is present.
		GameCanvasBase.restricted = ((GameCanvasBase.demoUrl = midlet.getAppProperty("Rockpool-DemoURL")) != null);
		GameCanvasBase.upsellUrl = midlet.getAppProperty("Rockpool-UpsellURL");
		GameCanvasBase.upsellSplash = midlet.getAppProperty("Rockpool-UpsellSplash");
		// Upsell is on if either the URL or the splash property is set.
		GameCanvasBase.upsellEnabled = (GameCanvasBase.upsellUrl != null || GameCanvasBase.upsellSplash != null);
		final String specCode = midlet.getAppProperty("Spec-Code");
		// The value "true" turns on both level select and debug, and any other value turns both
		// off. A missing property leaves their defaults.
		if (specCode != null) {
			final boolean enabled = specCode.equals("true");
			MenuScreen.levelSelectEnabled = enabled;
			GameCanvasBase.debugEnabled = enabled;
		}
		final String showFpsProperty = midlet.getAppProperty("ShowFPS");
		if (showFpsProperty != null) {
			GameCanvasBase.showFps = showFpsProperty.equals("true");
		}
		GameCanvasBase.random = new Random();
		GameCanvasBase.resources = new ResourceLoader();
		// 0 is normal running. onHide() moves it to 1, the pause handling in update() moves it to
		// 2, and 3 resumes.
		GameCanvasBase.pauseState = 0;
	}

	/**
	 * The fade is always reset, but the pause only starts when the game is running and screenId is
	 * 8 or higher. The boot screens 0 to 6 are never paused. Screens 8, 9 and 13 pick up state 1
	 * on their next update.
	 */
	public final void onHide() {
		resetFade();
		if (GameCanvasBase.pauseState == 0 && GameCanvasBase.screenId >= 8) {
			GameCanvasBase.pauseState = 1;
			if (GameState.sound != null) {
				GameState.sound.pause();
			}
		}
	}

	public final void drawFrame(final Graphics graphics) {
		switch (GameCanvasBase.screenId) {
			case 3: { // audio prompt
				// keyState is read once, so the choice test below sees this frame's keys. It is
				// zeroed when a choice is made so that the press does not carry into screen 6.
				final int keys = GameCanvasBase.keyState;
				Graphics g = graphics;
				int choice = -1;
				Font font;
				// Face 64 is proportional, style 0 is plain and size 8 is small, all MIDP Font
				// constants.
				int textHeight = (font = Font.getFont(64, 0, 8)).getHeight();
				g.setColor(16777215);
				g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
				// The 64-pixel icon is centred horizontally and placed 48 pixels above centre.
				// With centre (120, 160) its corner is (88, 112).
				int iconX = GameState.centerX - 32;
				int iconY = GameState.centerY - 48;

				g.setColor(5263440);
				// A grey ring one pixel outside the icon, then a white rim, then the blue face
				// inset by 2.
				g.fillRoundRect(iconX - 1, iconY - 1, 66, 66, 16, 16);
				g.setColor(16777215);
				g.fillRoundRect(iconX, iconY, 64, 64, 16, 16);
				g.setColor(22708);
				g.fillRoundRect(iconX + 2, iconY + 2, 60, 60, 16, 16);
				// shadow of the note shape
				g.setColor(5263440);
				// The shadow is drawn 2 pixels below the icon's top.
				iconY += 2;
				g.fillArc(iconX + 12, iconY + 36, 16, 16, 0, 360);
				g.fillArc(iconX + 36, iconY + 32, 16, 16, 0, 360);
				g.fillRect(iconX + 24, iconY + 12, 4, 34);
				g.fillRect(iconX + 24, iconY + 12, 24, 4);
				g.fillRect(iconX + 48, iconY + 12, 4, 26);
				// the note shape itself, shifted up and left of its shadow
				g.setColor(16777215);
				iconX -= 2;
				iconY -= 2;
				g.fillArc(iconX + 12, iconY + 36, 16, 16, 0, 360);
				g.fillArc(iconX + 36, iconY + 32, 16, 16, 0, 360);
				g.fillRect(iconX + 24, iconY + 12, 4, 34);
				g.fillRect(iconX + 24, iconY + 12, 24, 4);
				g.fillRect(iconX + 48, iconY + 12, 4, 26);
				// This puts the prompt text 8 pixels below the 64-pixel icon, since iconY is back
				// at its first value at this point.
				iconY += 72;

				g.setFont(font);
				g.setColor(0);
				int promptWidth = g.getFont().stringWidth(MenuScreen.prompts[0]);
				// Shift binds looser than minus, so x is (screenWidth - promptWidth) / 2.
				g.drawString(MenuScreen.prompts[0], GameState.screenWidth - promptWidth >> 1, iconY, 0);

				if (!GameCanvasBase.isFading()) {
					int labelY = GameState.screenHeight - textHeight - 2;
					g.setColor(0);
					g.drawString(MenuScreen.yesLabels[0], MenuScreen.softKeyMargin, labelY, 0);
					// The yes label sits at the left soft-key margin, and the no label is
					// right-aligned at the same margin from the right edge.
					g.drawString(MenuScreen.noLabels[0], GameState.screenWidth - g.getFont().stringWidth(MenuScreen.noLabels[0]) - MenuScreen.softKeyMargin, labelY, 0);
				}

				// 0x10 or 0x100 answers yes (1), and 0x200 answers no (0).
				if ((keys & 0x10) == 0x10 || (keys & 0x100) == 0x100) {
					GameCanvasBase.keyState = 0;
					GameCanvasBase.keyAction = 0;
					choice = 1;
				}
				else if ((keys & 0x200) == 0x200) {
					GameCanvasBase.keyState = 0;
					GameCanvasBase.keyAction = 0;
					choice = 0;
				}

				if (choice >= 0) {
					// No turns both sound settings off. Yes keeps settings[0], and keeps
					// settings[1] unless both are 0, in which case settings[1] becomes 3.
					GameState.settings[0] = choice == 1 ? GameState.settings[0] : (byte) 0;
					GameState.settings[1] = choice == 1 ? ((GameState.settings[1] == 0 && GameState.settings[0] == 0) ? 3 : GameState.settings[1]) : (byte) 0;
					fadeIn(16, 16777215);
					// The pack is queued first and the menu and splash images are appended, so all
					// of them load while the splashes play.
					GameCanvasBase.resources.start(packKeys);
					GameCanvasBase.resources.appendKeys(menuKeys);
					GameCanvasBase.resources.appendKeys(splashKeys);
					GameCanvasBase.screenId = 6;
					return;
				}
				break;
			}

			case 6: // splash screens
				// At -1 update() has not yet reset the fade for this screen, so nothing is drawn.
				if (GameState.tickCount != -1) {
					Image splashImage;
					// The splash index moves on only when its image has loaded and drawSplash
					// returns true. After the second one, the splash images are unloaded and
					// screen 15 starts with tickCount 8, which update() counts down as a delay.
					if ((splashImage = GameCanvasBase.resources.getImage(GameScreen.splashKeys[GameState.tickCount])) != null && MenuScreen.drawSplash(graphics, splashImage, GameScreen.splashColors[GameState.tickCount], 25) && ++GameState.tickCount == GameScreen.splashKeys.length) {
						GameCanvasBase.resources.unloadKeys(GameScreen.splashKeys);
						GameCanvasBase.screenId = 15;
						GameState.tickCount = 8;
					}
					return;
				}
				break;

			case 8:
			case 10:
			case 11:
			case 13:
			case 16:
				// These screens are all painted by the menu.
				GameState.menu.paint(graphics);
				return;

			case 9: // main gameplay
				GameState.controller.paint(graphics);
				break;

			case 15: { // menu background
				// This key is one of the menuKeys. Until it has loaded, nothing is drawn.
				Image image = GameCanvasBase.resources.getImage(37681901290768L);
				if (image != null) {
					MenuScreen.drawBackground(graphics);
					// camera.y starts at a third of the height and is scrolled up to 4 by update()
					// case 15.
					graphics.drawImage(image, GameState.centerX, GameState.camera.y, Graphics.TOP | Graphics.HCENTER);
					return;
				}
				break;
			}

			default:
				break;
		}
	}

	public final void update() {
		if (GameState.sound != null) {
			// State 3 resumes the sound paused by onHide() and resets the controller, then normal
			// running (0) continues.
			if (GameCanvasBase.pauseState == 3) {
				GameState.sound.resume();
			}
			GameState.sound.tick();
		}
		if (GameCanvasBase.pauseState == 3) {
			GameCanvasBase.pauseState = 0;
			GameState.controller.markDirty();
		}
		switch (GameCanvasBase.screenId) {
			// This spends one tick before the heavy allocation in case 2.
			case 0:
				GameCanvasBase.screenId = 2;
				return;

			case 1:
				this.midlet.exitGame();
				break;

			case 2: {
				final ResourceLoader loader = GameCanvasBase.resources;
				// All loader buffers are allocated here with fixed sizes, before any loading
				// starts.
				loader.packData = new byte[184909];
				(ResourceLoader.pathBuffer = new StringBuffer(128)).insert(0, ResourceLoader.resPath);
				loader.resources = new Hashtable(512);
				loader.lookupKey = new IntKey(0);
				ResourceLoader.sharedBuffer = new byte[262144];
				// State 2 is the value that case 13 waits for before each deploy step.
				loader.state = 2;
				loader.retriesLeft = 3;
				final MenuScreen menu = GameState.menu = new MenuScreen();
				MenuScreen.images = new Image[3];
				MenuScreen.offsets = new int[3];
				MenuScreen.frameCounter = -1;
				MenuScreen.scrollOffset = 0;
				MenuScreen.softKeyMargin = 4;
				MenuScreen.screenIndex = 0;
				MenuScreen.cursor = 0;
				menu.textBuffer = new byte[512];
				MenuScreen.byteBuffer = new byte[256];
				MenuScreen.textRenderers = null;
				// These sizes must match the save layout: 3 settings, 3 heroes, a 9-byte name, 6
				// bytes of saved game and 5 entries per score table. loadSaveData fills them in
				// place, so it must come after.
				GameState.settings = new byte[3];
				GameState.unlockedHeroes = new byte[3];
				HighScore.bonusScores = new HighScore[5];
				GameState.nameBuffer = new byte[9];
				HighScore.storyScores = new HighScore[5];
				GameState.savedGame = new byte[6];
				loadSaveData();
				GameState.player = new Session();
				(GameState.sound = new SoundManager()).attach(Display.getDisplay(this.midlet));
				GameState.sound.vibrateMode = 1;
				// Without vibration, setting 2 is forced off and its menu items are removed.
				if (!GameState.sound.vibrateSupported) {
					GameState.settings[2] = 0;
					MenuScreen.removeVibrationItems();
				}
				GameState.screenWidth = GameCanvasBase.canvasWidth;
				GameState.screenHeight = GameCanvasBase.canvasHeight;
				// With a 240x320 canvas the centre is (120, 160).
				GameState.centerX = GameCanvasBase.canvasWidth >> 1;
				GameState.centerY = GameCanvasBase.canvasHeight >> 1;
				Mover.initTables();
				GameCanvasBase.resources.languageIndex = 0;
				ResourceLoader.textCount = 99;
				ResourceLoader.maskedTextIndex = 83;
				// The audio prompt comes next, drawn under a white fade.
				GameCanvasBase.screenId = 3;
				ByteUtil.gcAndPause();
				GameCanvasBase.fadeOut(32, 16777215);
				// The background starts a third of the way down. With a height of 320 that is y
				// 106.
				GameState.camera = new Point(0, GameCanvasBase.canvasHeight / 3);
				return;
			}

			case 6:
				// First tick on the splash screen: the fade is reset and drawFrame may start
				// drawing splash 0.
				if (GameState.tickCount == -1) {
					resetFade();
					GameState.tickCount = 0;
					return;
				}
				break;

			case 13: { // level loading, one step per tick
				final MenuScreen menu = GameState.menu;
				// Each deploy step runs only while resources.state is 2 and the menu transition
				// has reached 100. One step runs per tick, and step 3 hands over to screen 8.
				if (GameCanvasBase.resources.state == 2 && menu.transition == 100) {
					switch (GameState.tickCount) {
						case 0:
							GameState.controller.loadMap();
							break;

						case 1:
							GameState.controller.loadSpawns();
							break;

						case 2:
							GameState.controller.loadEntityGraphics();
							break;

						case 3:
							GameState.controller.startLevel();
							if (GameState.controller.isBonusLevel()) {
								menu.setLeftSoftKey(7, -11);
							}
							else {
								menu.setLeftSoftKey(7, -3);
							}
							GameCanvasBase.screenId = 8;
							break;

						default:
							break;
					}
					// After step 3 the counter reaches 4, so the switch does nothing further even
					// if this case is reached again.
					GameState.tickCount++;
				}
			}
			// falls through
			case 8:
				// pauseState 1 comes from onHide(). Moving it to 2 makes this run once.
				if (GameCanvasBase.pauseState == 1) {
					GameCanvasBase.pauseState = 2;
					final MenuScreen menu = GameState.menu;
					// Screens 7 and 23 are the pause screens this class enters. They are not
					// recorded, so the return target stays a real menu screen.
					if (MenuScreen.getScreenId() != 7 && MenuScreen.getScreenId() != 23) {
						MenuScreen.returnScreen = MenuScreen.getScreenId();
						MenuScreen.savedCursor = MenuScreen.cursor;
					}
					MenuScreen.returnState = GameCanvasBase.screenId;
					menu.enterScreen(23, false);
					GameCanvasBase.screenId = 11;
				}
				else if (GameState.settings[1] != 0) {
					if (GameState.menu.getMusicTrack() == -1) {
						GameState.sound.stop();
					}
					else if (!GameState.sound.isActive(GameState.menu.getMusicTrack())) {
						GameState.sound.start(GameState.menu.getMusicTrack());
					}
				}
				// falls through
			case 10:
			case 11:
				GameState.menu.handleKey(GameCanvasBase.keyState);
				return;

			case 9: {
				// A pause during gameplay opens menu screen 7 on screen 10 and marks the
				// controller dirty for redraw.
				if (GameCanvasBase.pauseState == 1) {
					GameCanvasBase.screenId = 10;
					GameCanvasBase.pauseState = 2;
					GameState.menu.enterScreen(7, false);
					GameState.controller.markDirty();
					return;
				}
				// While no fade runs, key 0x200 pauses through onHide() unless the
				// controller is in state 6 or 7.
				if ((GameCanvasBase.keyState & 0x200) == 0x200 && GameState.controller.phase != 7 && GameState.controller.phase != 6 && !GameCanvasBase.isFading()) {
					onHide();
					return;
				}
				// A true result makes the menu change screen, so the next tick no longer runs
				// gameplay.
				if (GameState.controller.updateFrame()) {
					// When no lives are left, this leaves through screen -1 instead of the
					// next stage.
					if (Session.lives <= 0) {
						GameState.menu.changeScreen(-1, false);
						return;
					}
					GameState.menu.changeScreen(GameState.controller.nextLevelIndex(), false);
					return;
				}
				// Counts gameplay frames from the 0 set by case 16.
				GameState.tickCount++;
				return;
			}

			case 15:
				// tickCount counts down from the 8 set in drawFrame, so the scroll starts 8 ticks
				// after the last splash.
				if (GameState.tickCount == 0) {
					// The clamp below makes camera.y land exactly on 4, so this test is always
					// reached. With a height of 320, the start is 106 and the scroll takes 34
					// ticks.
					if (GameState.camera.y == 4) {
						final MenuScreen menu = GameState.menu;
						// The menu is built only once the background has stopped, and it uses the
						// fonts and images queued from menuKeys.
						MenuScreen.savedCursors = new int[MenuScreen.screens.length];
						(MenuScreen.textRenderers = new TextRenderer[2])[1] = new TextRenderer();
						MenuScreen.textRenderers[1].setFont(GameCanvasBase.resources.getSpriteSheet(6284847826678L), 0, 0);
						MenuScreen.textRenderers[0] = new TextRenderer();
						MenuScreen.textRenderers[0].setFont(GameCanvasBase.resources.getSpriteSheet(19153357151L), 0, 0);
						MenuScreen.textRenderers[0].letterSpacing = 1;
						MenuScreen.images[0] = GameCanvasBase.resources.getImage(37681901290768L);
						menu.arrowImage = GameCanvasBase.resources.getImage(56353070653681L);
						final Image image = GameCanvasBase.resources.getImage(57867856329791L);
						menu.portraitSheet = new SpriteSheet();
						// The portrait sheet is cut into 4 equal frames across the image.
						menu.portraitSheet.loadGrid(image, image.getWidth() / 4, image.getHeight(), image.getWidth() / 8, 0);
						MenuScreen.boxSheet = GameCanvasBase.resources.getSpriteSheet(45451111239038L);
						menu.edgeHeight = MenuScreen.boxSheet.getFrameValue(0, 3);
						// Shift binds looser than minus, so this is twice the frame difference
						// less (220 - height) / 4. With a height of 320 the correction is -25, so
						// the area grows by 25 pixels.
						menu.areaHeight = (MenuScreen.boxSheet.getFrameValue(1, 3) - MenuScreen.boxSheet.getFrameValue(1, 5) << 1) - (220 - GameState.gameScreen.getHeight()) / 4;
						if (GameState.gameScreen.getHeight() <= 202) {
							menu.areaHeight -= 10;
						}
						// The maximum width is twice frame value 2 less two advances of glyph code
						// 87.
						menu.maxWidth = MenuScreen.boxSheet.getFrameValue(1, 2) * 2 - MenuScreen.textRenderers[1].glyphAdvance((byte)87) * 2;
						MenuScreen.offsets[2] = MenuScreen.boxSheet.getFrameValue(2, 3) - MenuScreen.boxSheet.getFrameValue(2, 5);
						MenuScreen.offsets[0] = menu.edgeHeight / 2;
						// The wrap width is the screen width less two arrows and one glyph of code
						// 87, capped at maxWidth.
						menu.wrapWidth = GameState.gameScreen.getWidth() - (menu.arrowImage.getWidth() << 1) - MenuScreen.textRenderers[1].glyphAdvance((byte)87);
						if (menu.wrapWidth > menu.maxWidth) {
							menu.wrapWidth = menu.maxWidth;
						}
						// offsets[1] is the height left after the top and bottom box parts.
						MenuScreen.offsets[1] = GameState.screenHeight - MenuScreen.offsets[0] - MenuScreen.offsets[2];
						MenuScreen.softKeyMargin += GameState.centerX - MenuScreen.boxSheet.getFrameValue(2, 2);
						GameState.sound.loadRange(0, 1);
						GameState.sound.loadRange(2, 3);
						// The box starts closed at 0. Case 13 waits for the menu to bring
						// transition to 100.
						menu.transition = 0;
						menu.layoutBox(menu.transition);
						menu.enterScreen(1, false);
						GameCanvasBase.screenId = 8;
						break;
					}
					// scroll the background up until it reaches its resting place
					GameState.camera.y -= 3;
					if (GameState.camera.y < 4) {
						GameState.camera.y = 4;
					}
					return;
				}
				GameState.tickCount--;
				return;

			case 16:
				// This centres rows of 16 pixels vertically. With centerY 160 and mapHeight 10,
				// camera.y is -(160 - 80) = -80.
				GameState.camera = new Point(0, -(GameState.centerY - (GameState.controller.mapHeight << 4) / 2));
				// Keys are cleared so that the menu press does not reach the first gameplay frame.
				GameCanvasBase.keyState = 0;
				GameState.tickCount = 0;
				GameCanvasBase.screenId = 9;
				return;

			default:
				break;
		}
	}
	
	/**
	 * Opens store "J" without creating it and reads record 1. Any exception, such as a missing
	 * store or record, leaves record null, and then defaults come from initTables().
	 */
	private static void loadSaveData() {
		byte[] record = null;
		try {
			final RecordStore store = RecordStore.openRecordStore("J", false);
			try {
				record = store.getRecord(1);
			}
			finally {
				// The store is closed even when getRecord throws.
				store.closeRecordStore();
			}
		}
		catch (Exception ex) { }
		int i = 0;
		if(record != null) {
			// The first 3 bytes are settings and the next byte is the key-swap flag, where 1 means
			// on.
			while(i < 3) {
				GameState.settings[i] = record[i];
				i++;
			}
			GameState.swapKeys = record[i++] == 1;
			int storyEntry = 0;
			// There are five story entries. Each one is a zero-terminated name, a 4-byte score, a hero
			// byte and a difficulty byte. A name "AB" takes 2+1+4+2 = 9 bytes.
			while (storyEntry < 5) {
				final int nameStart = i;
				while (record[i] != 0) {
					++i;
				}
				// The name excludes its zero byte. i then steps past the zero to the score.
				final NullTermString name = new NullTermString(record, nameStart, i - nameStart);
				final int scoreStart = ++i;
				i += 4;
				// The score is read from the 4 bytes after the name, and i now points at the hero
				// byte, with the difficulty at i + 1.
				HighScore.storyScores[storyEntry] = new HighScore(name, ByteUtil.readInt(record, scoreStart), record[i], record[i + 1]);
				++storyEntry;
				i += 2;
			}
			int bonusEntry = 0;
			// Bonus entries match story ones but carry only the hero byte. The difficulty is loaded as
			// 0.
			while (bonusEntry < 5) {
				final int nameStart = i;
				while (record[i] != 0) {
					++i;
				}
				final NullTermString name = new NullTermString(record, nameStart, i - nameStart);
				final int scoreStart = ++i;
				i += 4;
				HighScore.bonusScores[bonusEntry] = new HighScore(name, ByteUtil.readInt(record, scoreStart), record[i], (byte)0);
				++bonusEntry;
				++i;
			}
			// After the entries come 9 name bytes, 3 bytes of unlockedHeroes, 6 of savedGame and finally
			// savedScore as 4 bytes.
			System.arraycopy(record, i, GameState.nameBuffer, 0, GameState.nameBuffer.length);
			i += GameState.nameBuffer.length;
			int j = 0;
			while(j < 3) {
				// The index uses j before the post-increment, so the bytes read are i to i + 2.
				GameState.unlockedHeroes[j] = record[i + j++];
			}
			i += j;
			j = 0;
			while(j < 6) {
				GameState.savedGame[j] = record[i + j++];
			}
			// With empty names the record holds at least 4 + 5*7 + 5*6 + 9 + 3 + 6 + 4 = 91 bytes.
			GameState.savedScore = ByteUtil.readInt(record, i + j);
		}
		else {
			GameState.initTables();
		}
	}

	public final void cleanup() {
		// With settings null, a later saveData() returns false without writing.
		GameState.settings = null;
		if (GameState.sound != null) {
			GameState.sound.state = 0;
			GameState.sound = null;
		}
		if (GameState.menu != null) {
			GameState.menu.textBuffer = null;
			MenuScreen.savedCursors = null;
			for (int i = 0; i < 3; ++i) {
				MenuScreen.images[i] = null;
			}
			MenuScreen.offsets = null;
			MenuScreen.textRenderers = null;
			GameState.menu = null;
		}
		super.releaseResources();
	}

	/**
	 * Returns false after cleanup() has cleared settings, or when any write or record store call
	 * throws. The field order must stay matched with loadSaveData.
	 */
	public static boolean saveData() {
		if (GameState.settings != null) {
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			boolean saved = false;
			try {
				byteArrayOutputStream.write(GameState.settings);
				byteArrayOutputStream.write(GameState.swapKeys ? 1 : 0);
				for (int i = 0; i < 5; ++i) {
					byteArrayOutputStream.write(HighScore.storyScores[i].name.getData(), 0, HighScore.storyScores[i].name.length());
					// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so the top byte
					// needs no mask. Scores are stored big-endian, as ByteUtil.readInt reads them
					// back.
					byteArrayOutputStream.write(HighScore.storyScores[i].score >> 24);
					byteArrayOutputStream.write(HighScore.storyScores[i].score >> 16 & 0xFF);
					byteArrayOutputStream.write(HighScore.storyScores[i].score >> 8 & 0xFF);
					byteArrayOutputStream.write(HighScore.storyScores[i].score & 0xFF);
					byteArrayOutputStream.write(HighScore.storyScores[i].hero);
					byteArrayOutputStream.write(HighScore.storyScores[i].difficulty);
				}
				for (int j = 0; j < 5; ++j) {
					byteArrayOutputStream.write(HighScore.bonusScores[j].name.getData(), 0, HighScore.bonusScores[j].name.length());
					byteArrayOutputStream.write(HighScore.bonusScores[j].score >> 24);
					byteArrayOutputStream.write(HighScore.bonusScores[j].score >> 16 & 0xFF);
					byteArrayOutputStream.write(HighScore.bonusScores[j].score >> 8 & 0xFF);
					byteArrayOutputStream.write(HighScore.bonusScores[j].score & 0xFF);
					byteArrayOutputStream.write(HighScore.bonusScores[j].hero);
				}
				byteArrayOutputStream.write(GameState.nameBuffer, 0, GameState.nameBuffer.length);
				byteArrayOutputStream.write(GameState.unlockedHeroes, 0, 3);
				byteArrayOutputStream.write(GameState.savedGame, 0, 6);
				byteArrayOutputStream.write(GameState.savedScore >> 24);
				byteArrayOutputStream.write(GameState.savedScore >> 16 & 0xFF);
				byteArrayOutputStream.write(GameState.savedScore >> 8 & 0xFF);
				byteArrayOutputStream.write(GameState.savedScore & 0xFF);
				final byte[] byteArray = byteArrayOutputStream.toByteArray();
				final RecordStore openRecordStore = RecordStore.openRecordStore("J", true);
				try {
					// setRecord throws if record 1 does not exist. In that case addRecord adds it,
					// and in a new store that first record gets id 1.
					openRecordStore.setRecord(1, byteArray, 0, byteArray.length);
				}
				catch (Exception ex) {
					openRecordStore.addRecord(byteArray, 0, byteArray.length);
				}
				finally {
					openRecordStore.closeRecordStore();
				}
				// Reached only if every write and every store call succeeded.
				saved = true;
			}
			catch (Exception ex2) {}
			try {
				byteArrayOutputStream.close();
			}
			catch (Exception ex3) {}
			return saved;
		}
		return false;
	}

	static {
		// packKeys is started first, and menuKeys and splashKeys are appended after it in
		// drawFrame case 3.
		packKeys = new long[] { -4294967296L };
		menuKeys = new long[] { -4294967295L, 19153357151L, 6284847826678L, 37681901290768L, 45451111239038L, 57867856329791L, 56353070653681L };
		splashKeys = new long[] { 18238587215903L, 27445713563544L };
		splashColors = new int[] { 16777215, 16777215 };
	}
}
