package app.ui;

/**
 * Starts and ends the game for ScreenManager.
 */
public final class Engine implements Runnable
{
	public static void init()
	{
	}

	/**
	 * The game is started on its own thread, because the licence check waits on the network and
	 * repaints.
	 */
	public static void start()
	{
		new Thread(new Engine()).start();
	}

	public void run()
	{
		ScreenManager.instance.launchGame();
	}

	public static void exit()
	{
		ScreenManager.midlet.notifyDestroyed();
	}
}
