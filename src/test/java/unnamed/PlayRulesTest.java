package unnamed;

import static org.junit.Assert.*;
import static unnamed.Host.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Rules the jobs rest on, checked on the running game: key masks, the loader's pack entries and
 * its retry-then-error path, collisions and a mount's fall on a loaded level, name entry, the
 * high-score table and the save record's layout.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayRulesTest {

	@BeforeClass
	public static void start() {
		startGame();
	}

	/** Stops the game loop (the canvas is hidden) so that the test reads a still state. */
	private static void hide() {
		Form call = new Form("call");
		display().setCurrent(call);
		await("canvas hidden", () -> shown() == call && !looping());
	}

	private static void show() {
		display().setCurrent(GameState.gameScreen);
		await("canvas shown", () -> shown() == GameState.gameScreen && looping());
	}

	@Test
	public void a_keyMasks() {
		hide();
		try {
			keyMasks(GameState.gameScreen);
		} finally {
			show();
		}
		assertEquals("cleared when shown", 0, GameCanvasBase.keyState);
	}

	private static void keyMasks(GameCanvasBase c) {
		c.keyPressed(49); // 1: up-left
		assertEquals(1 | 4, GameCanvasBase.keyState);
		c.keyPressed(51); // 3: up-right drops left
		assertEquals(1 | 8, GameCanvasBase.keyState);
		c.keyPressed(RIGHT); // by game action
		c.keyPressed(48);
		assertEquals(1 | 8 | 64, GameCanvasBase.keyState);
		c.keyReleased(51); // clears up and right only
		assertEquals(64, GameCanvasBase.keyState);
		assertEquals(1, GameCanvasBase.keyAction);
		c.keyReleased(48);
		assertEquals(0, GameCanvasBase.keyAction);
		c.keyPressed(56);
		c.keyPressed(SOFT_R); // a soft key drops every other key
		assertEquals(512, GameCanvasBase.keyState);
		c.keyReleased(SOFT_R);
		c.keyPressed(42);
		c.keyPressed(35);
		c.keyPressed(FIRE);
		assertEquals(32 | 128 | 16, GameCanvasBase.keyState);
	}

	@Test
	public void b_packEntries() {
		toMenu(SOFT_R);
		ResourceLoader loader = GameCanvasBase.resources;
		byte[] pack = loader.packData;
		// type 11: a frame table and an image
		long fontKey = 19153357151L;
		int at = (int) (fontKey >> 32) + 9;
		SpriteSheet font = loader.getSpriteSheet(fontKey);
		int tableBytes = ByteUtil.readInt(pack, at);
		assertEquals(ByteUtil.readShort(pack, at + 4) & 1023, font.frameCount);
		assertEquals(ByteUtil.readInt(pack, at + 4 + tableBytes + 16), font.image.getWidth());
		// type 1: an image
		long logoKey = 37681901290768L;
		Image logo = loader.getImage(logoKey);
		assertEquals(ByteUtil.readInt(pack, (int) (logoKey >> 32) + 9 + 20), logo.getHeight());
		// type 2: a slice of the pack itself
		long mapKey = Battlefield.levelResourceIds[1][0];
		assertEquals(2, loader.readResource(mapKey));
		assertSame("the entry looked up before keeps its own resource", logo, loader.getImage(logoKey));
		ByteSlice map = loader.getByteSlice(mapKey);
		assertSame(pack, map.data);
		assertEquals((int) (mapKey >> 32) + 9, map.offset);
		assertEquals(ByteUtil.readInt(pack, (int) (mapKey >> 32)), map.length);
		loader.unload(mapKey);
	}

	@Test
	public void c_levelCollisionsAndMounts() {
		choose(0); // Play
		awaitMenu(10);
		choose(0); // Arcade
		awaitMenu(17);
		tap(SOFT_L);
		awaitMenu(25);
		choose(0); // Easy
		await("level loaded", () -> GameCanvasBase.screenId == 8 && menuReady(2));
		tap(SOFT_L);
		await("play", () -> GameCanvasBase.screenId == 9 && GameState.controller.phase == 1);
		hide();
		Battlefield field = GameState.controller;
		// level 0: 100 x 10 tiles, rows 0-3 solid, walkable floor below
		assertEquals(0, field.groundHeightAt(new Point(40, 100)));
		assertFalse(field.collides(new Point(40, 100), 0));
		assertTrue("solid tile", field.collides(new Point(40, 60), 0));
		assertEquals("pushed down out of the tile", "0, 4", Battlefield.collisionPoint.toString());
		assertTrue("below the map", field.collides(new Point(40, 170), 0));
		assertEquals("0, -11", Battlefield.collisionPoint.toString());
		assertTrue("above the map", field.collides(new Point(40, -20), 0));
		assertEquals("0, 20", Battlefield.collisionPoint.toString());
		byte raised = field.tileGrid[6][40], pit = field.tileGrid[6][50];
		field.tileGrid[6][40] = (byte) 0x41; // height level 1, tile 1
		field.tileGrid[6][50] = (byte) 0xC1; // height level 3: no ground
		try {
			assertEquals(16, field.groundHeightAt(new Point(648, 100)));
			assertEquals(-1024, field.groundHeightAt(new Point(808, 100)));
			assertTrue("wall of a raised tile", field.collides(new Point(642, 100), 0));
			assertEquals("pushed back left", "-3, 0", Battlefield.collisionPoint.toString());
			assertFalse("standing on it", field.collides(new Point(642, 100), 16));
			assertEquals("columns clamp", field.groundHeightAt(new Point(99 * 16, 100)), field.groundHeightAt(new Point(5000, 100)));
		} finally {
			field.tileGrid[6][40] = raised;
			field.tileGrid[6][50] = pit;
		}
		byte[] top = field.tileGrid[0].clone();
		byte below = field.tileGrid[1][40];
		field.tileGrid[0][39] = field.tileGrid[0][40] = field.tileGrid[0][41] = field.tileGrid[1][40] = (byte) 0x41;
		try {
			assertTrue("raised tile on the top row", field.collides(new Point(648, 8), 0));
			assertEquals("pushed up", "0, -9", Battlefield.collisionPoint.toString());
		} finally {
			field.tileGrid[0] = top;
			field.tileGrid[1][40] = below;
		}
		// a mount that has lost its riders four times ends its fall on the next tick
		Mount mount = new Mount((byte) 11, new Point(648, 120), (byte) 0, false);
		for (int i = 0; i < 4; i++) {
			mount.mount(GameState.player.current);
			mount.dismount();
		}
		mount.update();
		assertEquals(3, mount.getState());
		show();
		await("pause menu", () -> menuReady(7));
		choose(0);
		await("play", () -> GameCanvasBase.screenId == 9);
	}

	/**
	 * A wave moves on once its awake fighters are down, so walking up to level 0's first fighter
	 * wakes all of wave 1: none is left waiting to wake later beside the next wave.
	 */
	@Test
	public void c_waveWakesWhole() {
		display().keyPressed(RIGHT);
		await("a fighter wakes", () -> waveOne(false) > 0);
		display().keyReleased(RIGHT);
		awaitFrames(2);
		assertEquals("still waiting", 0, waveOne(true));
	}

	private static int waveOne(boolean waiting) {
		int count = 0;
		for (UnitController c : UnitController.units)
			if (c != null && c.wave == 1 && c.unit.waiting == waiting) count++;
		return count;
	}

	@Test
	public void d_nameEntryEditing() {
		Session.score = 3500;
		Session.lives = 1;
		GameState.player.current.hp = 0;
		await("results", () -> menuReady(3));
		tap(SOFT_L);
		awaitMenu(5);
		awaitName("AX");
		tap(DOWN); // below A wraps to Z
		awaitName("ZX");
		tap(RIGHT);
		tap(UP); // the next letter keeps its value
		awaitName("ZY");
		taps(RIGHT, 7); // new letters start at A, at most eight
		awaitName("ZYAAAAAA");
		tap(35); // # deletes under the cursor
		awaitName("ZYAAAAA");
		taps(LEFT, 6);
		tap(35);
		awaitName("YAAAAA");
		taps(35, 6); // the last letter stays
		awaitName("A");
	}

	/** The name being entered (read by polling, as the name entry's paint briefly cuts it). */
	private static void awaitName(String name) {
		await("name " + name, () -> name.equals(new NullTermString(GameState.nameBuffer).toString()));
	}

	@Test
	public void e_blankNameRejectedScoreInserted() throws Exception {
		tap(DOWN);
		tap(DOWN);
		tap(UP); // a space
		awaitName(" ");
		tap(SOFT_L);
		awaitMenu(5);
		assertEquals(1000, HighScore.storyScores[4].score);
		tap(UP);
		tap(SOFT_L);
		awaitMenu(33);
		int[] scores = new int[5];
		for (int i = 0; i < 5; i++) scores[i] = HighScore.storyScores[i].score;
		assertArrayEquals(new int[] { 5000, 4000, 3500, 3000, 2000 }, scores);
		assertEquals("A", HighScore.storyScores[2].name.toString());
	}

	@Test
	public void f_saveRecordLayout() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(GameState.settings);
		out.write(GameState.swapKeys ? 1 : 0);
		for (HighScore p : HighScore.storyScores) {
			out.write(p.name.toString().getBytes());
			out.write(0);
			out.writeInt(p.score);
			out.write(p.hero);
			out.write(p.difficulty);
		}
		for (HighScore p : HighScore.bonusScores) {
			out.write(p.name.toString().getBytes());
			out.write(0);
			out.writeInt(p.score);
			out.write(p.hero);
		}
		out.write(GameState.nameBuffer);
		out.write(GameState.unlockedHeroes);
		out.write(GameState.savedGame);
		out.writeInt(GameState.savedScore);
		assertArrayEquals(bytes.toByteArray(), record("J"));
	}

	@Test
	public void z_loaderRetriesThenFails() {
		ResourceLoader loader = GameCanvasBase.resources;
		// the pack entry at 4 holds another id than the one asked for
		assertEquals(0, loader.start(new long[] { (4L << 32) | 0x1234 }));
		await("load failure", () -> GameCanvasBase.screenId == 12);
		assertEquals("four attempts", -1, loader.retriesLeft);
		assertNull("loader released", loader.packData);
	}
}
