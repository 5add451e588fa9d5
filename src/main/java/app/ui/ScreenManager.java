/*
 * Static services shared by the game, with no per-instance state besides the singleton used for
 * startGame. It holds the MIDlet, a Handler registry keyed by int id and a history stack of
 * displayables. show makes a screen current at depth zero and queues it otherwise; back pops
 * screens again. startGame runs once, setting started and bringing up the Engine, Sound and
 * Renderer. It also offers stream helpers and Base64 tables.
 */
package app.ui;

import GoldenAxe.GoldenAxe_2;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class ScreenManager
{
	public static MIDlet midlet;
	public static int   flags = 32788;
	public static ResourceHolder stateHolder;

	private static Hashtable registry = new Hashtable();
	private static Stack     history  = new Stack();
	public  static ScreenManager instance = new ScreenManager();
	public  static boolean started  = false;
	public  static boolean exiting = false;
	private static Displayable current;
	private static int depth;
	private static boolean shown;
	private static byte[] skipBuffer = new byte[32];

	public static synchronized void requestExit()
	{
		// Exits only after startGame has set started, and only once. Later calls return at once.
		if (!started || exiting) return;
		exiting = true;
		Engine.exit();
	}

	public static void register(int id, Handler object)
	{
		// Registering an id again replaces the earlier handler.
		registry.put(new Integer(id), object);
	}

	public static Handler lookup(int id)
	{
		// An id never registered gives null.
		return ((Handler)registry.get(new Integer(id)));
	}

	public static Displayable getCurrent(Display display)
	{
		// The display argument is ignored. The result is null before the first show, and after
		// reset until another screen is set.
		return (shown) ? current : null;
	}

	public static void show(Display display, Displayable displayable)
	{
		shown = true;
		// The display argument is ignored and the MIDlet's own display is used. At any nonzero
		// depth the screen is only pushed onto history.
		if (depth == 0) {
			current = displayable;
			Display.getDisplay(midlet).setCurrent(displayable);
		} else {
			history.push(displayable);
		}
	}

	public static void reset()
	{
		depth   = 0;
		current = null;
		history.removeAllElements();
	}

	public static void back()
	{
		Display display = Display.getDisplay(midlet);

		current = null;
		// An Alert on top is shown over the entry beneath it, so it needs a screen below. An Alert
		// that is the only entry makes the second pop throw EmptyStackException. depth drops even
		// when history is empty.
		if (!history.empty()) {
			current = (Displayable)history.pop();
			if (current instanceof Alert) {
				Alert alert = (Alert)current;
				current = (Displayable)history.pop();
				display.setCurrent(alert, current);
			} else {
				display.setCurrent(current);
			}
		}
		depth--;
	}

	public static boolean enableFullScreen(final Canvas c)
	{
		String platform = System.getProperty("microedition.platform");

		// Devices whose platform string contains Nokia6600 skip full-screen mode. Elsewhere any
		// Throwable from setFullScreenMode yields false.
		if (platform == null || platform.indexOf("Nokia6600") == -1) {
			try {
				c.setFullScreenMode(true);
				return (true);
			} catch (final Throwable t) {}
		}
		return (false);
	}

	public static boolean openUrl(String url)
	{
		boolean result = true;

		try {
			// True from platformRequest means the MIDlet must quit for the request to proceed, so
			// it is destroyed at once. Only an exception makes the result false.
			if (midlet.platformRequest(url)) midlet.notifyDestroyed();
		} catch (Exception e) {
			result = false;
		}
		return (result);
	}

	public static void showError(String message, Throwable throwable)
	{
		// throwable is unused. The alert waits for dismissal and leaves history untouched.
		Alert alert = new Alert("error", message, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		Display.getDisplay(midlet).setCurrent(alert);
	}

	public static DataInputStream streamOf(byte[] array, int offset, int count)
	{
		return (new DataInputStream(new ByteArrayInputStream(array, offset, count)));
	}

	public static void initSystems()
	{
		Engine.init();
		Sound.init(10);
		Renderer.init(8);
	}

	public static void startEngine()
	{
		Engine.start();
	}

	public void startGame() {
		// started is set before initialising, so a call made during
		// startup returns early.
		if (started) return; // already started
		
		started = true;
		initSystems();
		
		startEngine();
	}

        /**
        * Start the game through the MIDlet
        *
        */
        public void launchGame() {
            ((GoldenAxe_2) ScreenManager.midlet).startGame();
        }
        
    public static final void skipBytes(DataInput in, int count)
    throws IOException
    {
    	// Discards count bytes in chunks of at most 32; for example, 70 reads 32, 32, then 6. A
    	// count of zero or less reads nothing, and a short stream throws EOFException.
    	for (int i = count, j; i > 0; i -= j) {
    		j = Math.min(i, skipBuffer.length);
    		in.readFully(skipBuffer, 0, j);
    	}
    }
    
    /****************************************************************
	 * BASE64Encoder                                                *
	 ****************************************************************/

	public static final char[] BASE64_CHARS = new char[64];

	static {
		// Standard alphabet order: A-Z take 0-25, a-z 26-51, digits 52-61, then + and / take 62
		// and 63.
		int i = 0;

		for (char c = 'A'; c <= 'Z'; c++) {
			BASE64_CHARS[i++] = c;
		}
		for (char c = 'a'; c <= 'z'; c++) {
			BASE64_CHARS[i++] = c;
		}
		for (char c = '0'; c <= '9'; c++) {
			BASE64_CHARS[i++] = c;
		}
		BASE64_CHARS[i++] = '+';
		BASE64_CHARS[i++] = '/';
	}

	/****************************************************************
	 * BASE64Decoder                                                *
	 ****************************************************************/

	public static final byte[] decodeTable = new byte[128];

	static {
		int i;

		// BASE64_CHARS is already filled because static initializers run in source order. Every
		// other ASCII code, such as '=', stays -1; 'a' maps to 26.
		for (i = 0; i < decodeTable.length; i++) {
			decodeTable[i] = -1;
		}
		for (i = 0; i < 64; i++) {
			decodeTable[BASE64_CHARS[i]] = (byte) i;
		}
	}
}
