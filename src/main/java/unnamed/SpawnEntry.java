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
		// Measured against GameState.screenWidth, not start. It becomes negative once that count
		// passes expiry.
		return this.triggerX - GameState.screenWidth;
	}

}
