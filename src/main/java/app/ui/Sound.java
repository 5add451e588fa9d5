package app.ui;

/**
 * The game plays its sounds through its own SoundManager, so there is nothing to set up here.
 */
public final class Sound
{
	public static void init(int channels)
	{
	}
}
