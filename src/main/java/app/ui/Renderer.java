package app.ui;

/**
 * The game draws on its own canvas, so there is nothing to set up here.
 */
public final class Renderer
{
	public static void init(int layers)
	{
	}
}
