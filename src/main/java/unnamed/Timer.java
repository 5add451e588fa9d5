package unnamed;

public final class Timer
{
	public int start;
	public int expiry;
	public byte kind;
	public boolean done;

	public Timer(int time, byte type, int duration)
	{
		kind   = type;
		expiry = duration;
		done   = false;
		start  = time;
	}

	public final int remaining()
	{
		// Measured against GameState.screenWidth, not start. It becomes negative once that count
		// passes expiry.
		return this.expiry - GameState.screenWidth;
	}

}
