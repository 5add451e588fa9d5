/*
 * Drives one running MIDlet through the emulator display with Host's key helpers, so each test
 * begins on the screen and static state the previous one left. Tests run in name order from t01 to
 * t15, and the game is never restarted between them. Progress is read from GameState,
 * GameCanvasBase and MenuScreen statics, and persistence is checked through the bytes of the J
 * record, whose leading bytes track the settings. await and awaitMenu poll until a condition or a
 * menu id holds.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Host.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

import app.ui.ScreenManager;

/**
 * The jobs of the game, one test each, run in the order a player meets them on one start of the
 * MIDlet with the plain JAD's properties.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {

	@Test
	public void t01_start() {
		startGame();
		assertTrue(shown() instanceof GameScreen);
		assertSame(shown(), ScreenManager.getCurrent(null));
		assertTrue("full screen", display().isFullScreenMode());
		assertEquals(220, shown().getHeight());
		// A frame count that grows over three awaited frames shows the game loop is running.
		long f = frames();
		awaitFrames(3);
		assertTrue(frames() > f);
	}

	@Test
	public void t02_audioPrompt() {
		assertEquals(0, GameState.settings[1]);
		tap(SOFT_L); // Yes
		// Answering Yes sets the music setting to 3 and moves on to screen 6 with the loader in
		// state 6.
		assertEquals("music on", 3, GameState.settings[1]);
		assertEquals(6, GameCanvasBase.screenId);
		assertEquals("loading", 6, GameCanvasBase.resources.state);
	}

	@Test
	public void t03_hostPauseDuringLoading() {
		ResourceLoader loader = GameCanvasBase.resources;
		GameCanvasBase canvas = (GameCanvasBase) shown();
		await("fourth entry", () -> loader.keyIndex >= 4);
		// Keys pressed while loading are dropped, leaving keyState at 0.
		canvas.keyPressed(54);
		canvas.keyPressed(-22);
		assertEquals("keys cleared", 0, GameCanvasBase.keyState);
		long f = frames();
		awaitMillis(200);
		// With the loader waiting, at most one frame is drawn in 200 milliseconds.
		assertTrue("loop idles", frames() <= f + 1);
		List<Object> before = new ArrayList<Object>(loader.resources.values());
		Form call = new Form("call");
		// Another screen takes the display, as an incoming call would, then the canvas comes back.
		display().setCurrent(call);
		await("call shown", () -> shown() == call);
		display().setCurrent(canvas);
		await("loading done", () -> loader.state == 2);
		assertEquals(8, loader.resources.size());
		before.removeAll(loader.resources.values());
		// Anything left in before after removing the current values was replaced on resume, so at
		// least one entry was loaded again.
		assertFalse("the last entry is loaded again", before.isEmpty());
	}

	@Test
	public void t04_loadingSplashesMenu() {
		Set<String> seen = new LinkedHashSet<String>();
		int top = GameState.camera.y;
		while (!menuReady(1)) {
			seen.add(GameCanvasBase.screenId + "/" + (GameCanvasBase.screenId == 6 ? GameState.tickCount : 0));
			assertTrue("background scrolls up", GameState.camera.y <= top);
			top = GameState.camera.y;
			awaitMillis(5);
		}
		// Screen 6 shows for ticks 0 and 1, then screen 15, then the main menu on screen 8.
		assertEquals("[6/0, 6/1, 15/0, 8/0]", seen.toString());
		assertEquals(4, GameState.camera.y);
		assertEquals("Loading...", ResourceLoader.texts[8].toString());
		assertNotNull(MenuScreen.boxSheet);
		assertEquals(8, GameCanvasBase.screenId);
	}

	@Test
	public void t05_menuNavigation() {
		tap(DOWN);
		assertEquals(1, MenuScreen.cursor);
		// From row 1, two UPs pass row 0 and wrap to row 4, the last of five rows.
		taps(UP, 2);
		assertEquals("wraps to the last row", 4, MenuScreen.cursor);
		tap(UP);
		tap(FIRE); // Help
		assertTrue("box shrinks", GameState.menu.transition < 100);
		awaitMenu(26);
		String page = ResourceLoader.texts[89].toString();
		// Tripling the Controls help page makes it long enough to scroll.
		ResourceLoader.texts[89] = new NullTermString((page + "|" + page + "|" + page).getBytes());
		choose(0); // the Controls help page, made three times as long
		awaitMenu(27);
		tap(DOWN);
		assertTrue("text scrolls", MenuScreen.scrollOffset < 0);
		taps(UP, 3);
		// Three UPs after one DOWN leave the offset at 0, so scrolling stops at the top.
		assertEquals(0, MenuScreen.scrollOffset);
		tap(SOFT_R);
		awaitMenu(26);
		tap(SOFT_R);
		awaitMenu(1);
		// Backing out returns to the main menu with the cursor still on Help.
		assertEquals(3, MenuScreen.cursor);
	}

	@Test
	public void t06_newGame() throws Exception {
		choose(0); // Play
		awaitMenu(10);
		choose(0); // Arcade: no saved game yet
		awaitMenu(17);
		taps(DOWN, 3);
		// Three DOWNs bring the selection back to 0, so hero selection wraps over three heroes.
		assertEquals("three heroes", 0, GameState.menu.selectedHero);
		tap(DOWN);
		tap(SOFT_L);
		awaitMenu(25);
		choose(1); // Normal
		await("level loading", () -> GameCanvasBase.screenId == 13);
		byte[] save = record("J");
		// The save record is already written while the level loads, before play begins.
		assertEquals("[0, 1, 1, 0, 9, 1]", Arrays.toString(Arrays.copyOfRange(save, save.length - 10, save.length - 4)));
		await("level loaded", () -> GameCanvasBase.screenId == 8 && menuReady(2));
		assertEquals(4, GameState.tickCount);
		tap(SOFT_L); // start
		await("play", () -> GameCanvasBase.screenId == 9 && GameState.controller.phase == 1);
		assertEquals(0, GameState.controller.levelIndex);
		// The second hero, chosen with one DOWN, plays as type 1 with 9 lives.
		assertEquals(1, GameState.player.current.body.typeId);
		assertEquals(9, Session.lives);
	}

	@Test
	public void t07_playLevel() {
		Hero hero = GameState.player.current;
		tap(48);
		// Key 48 attacks, state 4; FIRE jumps, state 15; each returns to state 0.
		assertEquals("attack", 4, hero.getState());
		await("standing", () -> hero.getState() == 0);
		tap(FIRE);
		assertEquals("jump", 15, hero.getState());
		await("landed", () -> hero.getState() == 0);
		int x = hero.getCenter().x, y = hero.getCenter().y;
		hold(51, 6); // up-right
		// Holding 51 moves up and to the right at once: x grows and y shrinks.
		assertTrue("diagonal", hero.getCenter().x > x && hero.getCenter().y < y);
		assertFalse(hero.isFacingLeft());
		x = hero.getCenter().x;
		display().keyPressed(RIGHT);
		// RIGHT is held until the camera leaves x 0.
		await("camera scrolls", () -> GameState.camera.x > 0);
		display().keyReleased(RIGHT);
		assertTrue("walks right", hero.getCenter().x > x);
		assertEquals(1, GameState.controller.phase);
	}

	@Test
	public void t08_pause() {
		int ticks = GameState.tickCount;
		assertTrue("in-game music", GameState.sound.isActive(1));
		tap(SOFT_R);
		await("pause menu", () -> GameCanvasBase.screenId == 10 && menuReady(7));
		assertFalse("sound paused", GameState.sound.isActive(1));
		awaitFrames(5);
		// While paused, the tick count moves by at most 1.
		assertEquals("the game stops", ticks, GameState.tickCount, 1);
		choose(0); // Resume
		await("play", () -> GameCanvasBase.screenId == 9 && GameCanvasBase.pauseState == 0);
		assertTrue("the level goes on", GameState.tickCount >= ticks && ticks > 0);
		await("music again", () -> GameState.sound.isActive(1));
		tap(SOFT_R);
		await("pause menu", () -> menuReady(7));
		choose(4); // Quit
		awaitMenu(14);
		choose(1); // Yes
		awaitMenu(1);
		assertEquals(8, GameCanvasBase.screenId);
		// Quitting frees the level, leaving levelIndex at -1 and no current hero.
		assertEquals("level freed", -1, GameState.controller.levelIndex);
		assertNull(GameState.player.current);
	}

	@Test
	public void t09_continue() {
		// progress as a later level would have saved it
		GameState.savedGame[4] = 5;
		GameState.savedScore = 1234;
		// With a saved game, Arcade opens menu 21 instead of hero selection.
		choose(0); // Play
		awaitMenu(10);
		choose(0); // Arcade: a saved game
		awaitMenu(21);
		choose(0); // Continue
		await("level loaded", () -> menuReady(2) && GameCanvasBase.screenId == 8);
		tap(SOFT_L);
		await("play", () -> GameCanvasBase.screenId == 9 && GameState.controller.phase == 1);
		assertEquals(0, GameState.controller.levelIndex);
		assertEquals(1, GameState.player.current.body.typeId);
		assertEquals(5, Session.lives);
		// Lives come from savedGame[4] and the score from savedScore.
		assertEquals(1234, Session.score);
	}

	@Test
	public void t10_loseLifeGameOver() {
		Hero hero = GameState.player.current;
		hero.hp = 0;
		// Losing all hp costs one life, 5 down to 4, and refills hp while play goes on.
		await("respawn", () -> Session.lives == 4 && hero.hp == Hero.getMaxHp());
		assertEquals(1, GameState.controller.phase);
		Session.lives = 1;
		hero.hp = 0;
		await("game over", () -> GameState.controller.phase == 6);
		await("results", () -> menuReady(3) && GameCanvasBase.screenId == 8);
		assertEquals(1234, Session.score);
		// A seven-digit score is shown for three frames to check the results text, then 1234 is
		// restored for the high-score entry.
		Session.score = 1234567;
		awaitFrames(3);
		Session.score = 1234;
		assertTrue("seven digits shown", new String(MenuScreen.byteBuffer).contains("|1234567|"));
	}

	@Test
	public void t11_highScores() throws Exception {
		tap(SOFT_L); // the score beats the last entry
		awaitMenu(5);
		taps(UP, 2); // B
		tap(RIGHT);
		tap(UP); // X -> Y
		tap(RIGHT); // a new letter: A
		// The name is edited letter by letter: B, then Y, then a new letter A.
		await("name BYA", () -> "BYA".equals(new NullTermString(GameState.nameBuffer).toString()));
		tap(SOFT_L);
		awaitMenu(33);
		assertEquals("BYA", HighScore.storyScores[4].name.toString());
		assertEquals(1234, HighScore.storyScores[4].score);
		// 1234 takes the fifth place and 2000 stays fourth.
		assertEquals(2000, HighScore.storyScores[3].score);
		// The name is stored in the record followed by a zero byte.
		assertTrue(new String(record("J"), "ISO-8859-1").contains("BYA\0"));
		tap(SOFT_L);
		awaitMenu(1);
		choose(1); // High scores
		awaitMenu(11);
		choose(0); // Arcade table
		awaitMenu(6);
		taps(UP, 1);
		// One UP from the first entry wraps to index 4, the last of five.
		assertEquals("browses the five entries", 4, ((Byte) get(MenuScreen.class, GameState.menu, "selectedRecord")).intValue());
		tap(SOFT_R);
		awaitMenu(11);
		tap(SOFT_R);
		awaitMenu(1);
	}

	@Test
	public void t12_saveAndLoad() throws Exception {
		String before = saved();
		Arrays.fill(GameState.settings, (byte) 7);
		Arrays.fill(GameState.unlockedHeroes, (byte) 7);
		Arrays.fill(GameState.savedGame, (byte) 7);
		GameState.nameBuffer = new byte[9];
		GameState.savedScore = 7;
		GameState.swapKeys = !GameState.swapKeys;
		HighScore.storyScores = new HighScore[5];
		HighScore.bonusScores = new HighScore[5];
		call(GameScreen.class, null, "loadSaveData"); // as the next start does
		// Every persistent field is overwritten with junk, then loadSaveData must restore exactly
		// what saved() showed before.
		assertEquals(before, saved());
	}

	private static String saved() {
		// Concatenates the high-score tables and every saved field into one string so two
		// snapshots compare in one assertion.
		StringBuilder b = new StringBuilder();
		for (HighScore p : HighScore.storyScores) b.append(p.name).append(p.score).append(p.hero).append(p.difficulty).append(',');
		for (HighScore p : HighScore.bonusScores) b.append(p.name).append(p.score).append(p.hero).append(',');
		return b.append(Arrays.toString(GameState.settings)).append(GameState.swapKeys)
				.append(Arrays.toString(GameState.nameBuffer)).append(Arrays.toString(GameState.unlockedHeroes))
				.append(Arrays.toString(GameState.savedGame)).append(GameState.savedScore).toString();
	}

	@Test
	public void t13_soundAndVibration() throws Exception {
		SoundManager sound = GameState.sound;
		byte[] clip = ((byte[][]) get(SoundManager.class, sound, "clipData"))[0];
		InputStream in = GameScreen.class.getResourceAsStream("/res/menu.mid");
		// The first clip holds exactly the bytes of /res/menu.mid.
		assertArrayEquals(clip, readAll(in));
		assertTrue("menu music", sound.isActive(0));
		GameCanvasBase canvas = (GameCanvasBase) shown();
		Form call = new Form("call");
		display().setCurrent(call);
		// When another screen takes the display, the menu music stops.
		await("music paused", () -> shown() == call && !sound.isActive(0));
		display().setCurrent(canvas);
		awaitMenu(23);
		// Returning brings up menu 23; choosing its first row goes back to the main menu and
		// restarts the music.
		choose(0);
		awaitMenu(1);
		await("music resumes", () -> sound.isActive(0));
		choose(2); // Options
		awaitMenu(4);
		pulses.clear();
		choose(1); // Vibration
		// Turning vibration on sends a 500 pulse, and the last pulse recorded is 0.
		await("vibration pulse", () -> pulses.contains(500));
		await("vibration stops", () -> pulses.get(pulses.size() - 1) == 0);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Copies one byte at a time until read returns -1 at the end.
		for (int b; (b = in.read()) >= 0;) out.write(b);
		return out.toByteArray();
	}

	@Test
	public void t14_settings() throws Exception {
		choose(1); // Vibration: back off
		assertEquals(0, GameState.settings[2]);
		// The record's byte 2 follows settings[2], and byte 3 follows swapKeys.
		assertEquals(0, record("J")[2]);
		choose(2); // Controls
		awaitMenu(32);
		choose(1);
		awaitMenu(4);
		assertTrue("attack and jump swapped", GameState.swapKeys);
		assertEquals(1, record("J")[3]);
		choose(0); // Sound
		awaitMenu(24);
		tap(RIGHT); // effects on, music off
		// RIGHT on the Sound menu leaves effects at 3 and music at 0, the record's first two
		// bytes.
		assertEquals("[3, 0]", Arrays.toString(Arrays.copyOf(record("J"), 2)));
		tap(SOFT_R);
		awaitMenu(4);
		choose(3); // Reset data
		awaitMenu(13);
		choose(1); // Yes
		awaitMenu(4);
		assertEquals(1000, HighScore.storyScores[4].score);
		// Reset restores the default table, whose last entry is AX with 1000, and the record no
		// longer holds BYA.
		assertEquals("AX", HighScore.storyScores[4].name.toString());
		assertFalse(new String(record("J"), "ISO-8859-1").contains("BYA"));
		tap(SOFT_R);
		awaitMenu(1);
	}

	@Test
	public void t15_exit() {
		tap(SOFT_R);
		awaitMenu(12);
		tap(DOWN);
		// Only a press is sent on Yes, and that alone ends the MIDlet.
		display().keyPressed(FIRE); // Yes
		await("MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
		assertNull(GameState.sound);
		assertNull(GameState.menu);
		// Once the MIDlet is destroyed, the sound, menu and resource statics are null.
		assertNull(GameCanvasBase.resources);
	}
}
