package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.jar.Attributes;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the game's MIDlet in MicroEmulator's headless device inside the test JVM (one start per
 * JVM: surefire forks a JVM per test class), with the system class loader so that the tests see
 * the game's static state, and drives it with the phone's key codes.
 */
final class Host {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;
	static final String PLAIN_JAD = "src/main/jad/game.jad";

	/** Vibration pulses the game asked the device for. */
	static final List<Integer> pulses = new Vector<Integer>();

	/** MicroEmulator's default device with a vibrator. */
	public static final class Device extends J2SEDevice {
		public boolean vibrate(int duration) {
			pulses.add(duration);
			return true;
		}
	}

	/** Starts the MIDlet named by the JAD's MIDlet-1 line, with the JAD's properties. */
	static void start(String jad) {
		String midlet = null;
		try {
			for (String line : java.nio.file.Files.readAllLines(new java.io.File(jad).toPath()))
				if (line.startsWith("MIDlet-1:")) midlet = line.substring(line.lastIndexOf(',') + 1).trim();
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--appclassloader", "system", "-d", Device.class.getName(),
				"--propertiesjad", jad, midlet });
	}

	/** Starts the game with the plain JAD's properties and waits for the audio prompt. */
	static void startGame() {
		start(PLAIN_JAD);
		await("audio prompt", () -> GameCanvasBase.screenId == 3);
	}

	/** Answers the audio prompt and waits until the main menu is open. */
	static void toMenu(int answer) {
		tap(answer);
		await("main menu", () -> GameCanvasBase.screenId == 8 && menuReady(1));
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable shown() {
		DisplayAccess d = display();
		return d == null ? null : d.getCurrent();
	}

	static boolean looping() {
		return (Boolean) get(GameCanvasBase.class, null, "running");
	}

	static long frames() {
		return ((Long) get(GameCanvasBase.class, null, "loopCount")).longValue();
	}

	static void awaitFrames(int n) {
		final long end = frames() + n;
		await(n + " loop frames", () -> frames() >= end);
	}

	/** Presses a key, holds it for two loop frames and releases it. */
	static void tap(int key) {
		display().keyPressed(key);
		awaitFrames(2);
		display().keyReleased(key);
		awaitFrames(1);
	}

	static void hold(int key, int frames) {
		display().keyPressed(key);
		awaitFrames(frames);
		display().keyReleased(key);
	}

	static void taps(int key, int times) {
		for (int i = 0; i < times; i++) tap(key);
	}

	/** The menu shows this screen with its box fully open, ready for keys. */
	static boolean menuReady(int screen) {
		return GameState.menu != null && MenuScreen.getScreenId() == screen && GameState.menu.transition == 100
				&& (Integer) get(MenuScreen.class, GameState.menu, "targetScreen") == screen;
	}

	static void awaitMenu(int screen) {
		await("menu screen " + screen, () -> menuReady(screen));
	}

	/** Moves the menu cursor to a row and selects it. */
	static void choose(int row) {
		for (int i = 0; MenuScreen.cursor != row; i++) {
			if (i == 8) fail("menu row " + row + " not reached on screen " + MenuScreen.getScreenId());
			tap(MenuScreen.cursor < row ? DOWN : UP);
		}
		tap(FIRE);
	}

	static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			awaitMillis(5);
		}
	}

	static void awaitMillis(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static byte[] record(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			return rs.getRecord(1);
		} finally {
			rs.closeRecordStore();
		}
	}

	/** Sets (or with null removes) a property of the JAD the host was started with. */
	static void jad(String key, String value) {
		Attributes a = ((java.util.jar.Manifest) get(org.microemu.app.Common.class, MIDletBridge.getMicroEmulator(), "jad"))
				.getMainAttributes();
		if (value == null) a.remove(new Attributes.Name(key));
		else a.putValue(key, value);
	}

	static Object get(Class<?> c, Object o, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static Object call(Class<?> c, Object o, String name, Object... args) {
		for (Method m : c.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				try {
					m.setAccessible(true);
					return m.invoke(o, args);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
		throw new IllegalArgumentException(name);
	}
}
