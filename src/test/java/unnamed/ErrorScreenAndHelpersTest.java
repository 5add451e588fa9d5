/*
 * Starts the game once for the whole class and runs the two tests in name order against that one
 * running instance. The first nulls the controller so the game loop fails, then checks the stored
 * error text, the soft key and the painted screen. The second works ScreenManager's display stack,
 * handler registry, full-screen switch, error alert, URL opening and byte-stream helpers.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Host.*;

import java.io.DataInputStream;
import java.io.EOFException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.ui.Handler;
import app.ui.ScreenManager;

/** The error screen of the game loop, then the screen helpers of app.ui.ScreenManager. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ErrorScreenAndHelpersTest {

	@BeforeClass
	public static void start() {
		startGame();
	}

	@Test
	public void a_errorScreen() {
		GameCanvasBase canvas = GameState.gameScreen;
		// With no controller, the update that pauseState 3 triggers throws, and the canvas keeps
		// the exception text in its private errorMessage.
		GameState.controller = null;
		GameCanvasBase.pauseState = 3; // the next update resets the missing controller
		await("error", () -> get(GameCanvasBase.class, canvas, "errorMessage") != null);
		String error = (String) get(GameCanvasBase.class, canvas, "errorMessage");
		assertTrue(error, error.startsWith("java.lang.NullPointerException") && error.endsWith(" 2"));
		tap(SOFT_L);
		assertEquals("the loop no longer updates", 3, GameCanvasBase.screenId);
		// Only the top row and a 14-row band starting at y 110 are sampled from this canvas-sized
		// image.
		Image image = Image.createImage(176, 220);
		canvas.paint(image.getGraphics());
		int[] row = new int[176 * 14];
		image.getRGB(row, 0, 176, 0, 0, 176, 1);
		// Alpha is masked off before the background colour is compared.
		assertEquals(0x700000, row[0] & 0xFFFFFF);
		image.getRGB(row, 0, 176, 0, 110, 176, 14);
		int white = 0;
		for (int p : row) if ((p & 0xFFFFFF) == 0xFFFFFF) white++;
		// More than 20 white pixels in the band show the message text was drawn.
		assertTrue("Please terminate application", white > 20);
	}

	@Test
	public void b_screenHelpers() throws Exception {
		Display display = Display.getDisplay(ScreenManager.midlet);
		Form a = new Form("a"), b = new Form("b");
		ScreenManager.reset();
		assertNull(ScreenManager.getCurrent(display));
		ScreenManager.show(display, a);
		assertSame(a, ScreenManager.getCurrent(display));
		await("a shown", () -> shown() == a);
		ScreenManager.back(); // nothing to go back to, but one level less deep
		assertNull(ScreenManager.getCurrent(display));
		ScreenManager.show(display, b); // below depth 0 screens are only kept
		Alert alert = new Alert("note");
		ScreenManager.show(display, alert);
		// b was only recorded and the alert is not shown yet, so a stays on the display.
		assertSame(a, shown());
		ScreenManager.back(); // the alert shows over the screen beneath it
		assertSame(b, ScreenManager.getCurrent(display));
		await("alert shown", () -> shown() == alert);

		Handler one = new Handler() {}, two = new Handler() {};
		ScreenManager.register(5, one);
		assertSame(one, ScreenManager.lookup(5));
		// A second registration for key 5 replaces the first handler.
		ScreenManager.register(5, two);
		assertSame(two, ScreenManager.lookup(5));

		Canvas canvas = new Canvas() {
			protected void paint(Graphics g) {
			}
		};
		assertTrue(ScreenManager.enableFullScreen(canvas));
		// The full-screen flag is read from Displayable's private field by reflection.
		assertEquals(true, get(javax.microedition.lcdui.Displayable.class, canvas, "fullScreenMode"));

		ScreenManager.showError("no memory", new OutOfMemoryError());
		await("error alert", () -> shown() instanceof Alert && "no memory".equals(((Alert) shown()).getString()));
		assertEquals(AlertType.ERROR, ((Alert) shown()).getType());
		assertEquals(Alert.FOREVER, ((Alert) shown()).getTimeout());

		assertTrue(ScreenManager.openUrl("http://127.0.0.1/"));
		assertSame("still running", ScreenManager.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());

		byte[] data = new byte[100];
		for (int i = 0; i < data.length; i++) data[i] = (byte) i;
		// A stream over bytes 10 to 89; since data[i] equals i, skipping 70 lands on the byte 80.
		DataInputStream in = ScreenManager.streamOf(data, 10, 80);
		ScreenManager.skipBytes(in, 70);
		assertEquals(80, in.readByte());
		try {
			// Only bytes 81 to 89 remain, nine in all, so skipping 10 runs past the end and throws
			// EOFException.
			ScreenManager.skipBytes(in, 10);
			fail("past the end");
		} catch (EOFException e) {
		}
	}
}
