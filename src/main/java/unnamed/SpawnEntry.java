package unnamed;

public final class SpawnEntry
{
	public int color;
	public int triggerX;
	public byte wave;
	public boolean done;

	public SpawnEntry(int rgb, byte waveNumber, int mapX)
	{
		wave   = waveNumber;
		triggerX = mapX;
		done   = false;
		color  = rgb;
	}

	public final int limitX()
	{
		// The camera stop: the camera x at which the screen reaches triggerX. It becomes negative once
		// the screen is wider than triggerX.
		return this.triggerX - GameState.screenWidth;
	}

}
