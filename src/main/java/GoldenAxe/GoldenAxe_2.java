/*
 * Main MIDlet class. Its constructor stores the MIDlet in ScreenManager.midlet. startApp hands off
 * to ScreenManager.instance.startGame, which starts the engine. This class's own startGame runs an
 * optional licence check, then creates the shared static GameScreen, shows it and starts its
 * thread. Shutdown stops the sound, cleans up the screen and asks ScreenManager to exit.
 */
package GoldenAxe;

import app.ui.ScreenManager;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.GameState;
import unnamed.Verifier;

public class GoldenAxe_2 extends MIDlet {
	private static GameScreen gameScreen;

        /**
        * Start the game proper
        *
        */
	public void startGame() {
		if (gameScreen != null) return; // already started
		try {
			// The check runs only when the descriptor defines MRC-VerifyUrl. A failed check, or
			// any exception during it, waits 250 ms and exits without creating the screen.
			String m_verify_url = getAppProperty("MRC-VerifyUrl");
			if (m_verify_url != null) {
				Verifier v = new Verifier(this, true);
				if (!v.verify(true)) {
					sleepFor(250);
					exitGame();
					return ;
				}
			}
        }
        catch (Exception e) {
        	e.printStackTrace();
            sleepFor(250);
            exitGame();
            return;
        }
		gameScreen = new GameScreen(this);
		ScreenManager.show(Display.getDisplay(this), gameScreen);
		gameScreen.startThread();
	}
	
	public final void destroyApp(boolean unconditional) {
		// Sound and screen are released before the exit request. requestExit does nothing until
		// ScreenManager.startGame has set started.
		if (GameState.sound != null) GameState.sound.stop();
		if (gameScreen != null) gameScreen.cleanup();
		ScreenManager.requestExit();
	}

	/*
	 * @see javax.microedition.midlet.MIDlet#pauseApp()
	 */
	public final void pauseApp() {
		if (gameScreen != null) gameScreen.onHide();
	}

	/*
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 */
	public void startApp() {
		ScreenManager.instance.startGame();
	}

        /**
        * Helper method to exit application
        *
        */
	public final void exitGame() {
		// destroyApp has already requested the exit, so this second request returns at once
		// because exiting is already set.
		destroyApp(false);
		ScreenManager.requestExit();
	}

	/**
	 * Sleep for specific milliseconds
	 * @param ms
	 */
	public static final void sleepFor(int ms) {
		// An interrupt only cuts the wait short and is ignored.
		try { Thread.sleep(ms); } catch (InterruptedException ie) {;}
	}
	
	public GoldenAxe_2() {
		// The instance is published before startApp, so the static helpers can reach the MIDlet.
		ScreenManager.midlet = this;
	}
}
