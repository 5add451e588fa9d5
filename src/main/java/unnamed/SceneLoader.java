package unnamed;

public final class SceneLoader
{
    public int lastTick;
    public boolean ready;
    
    public static Actor menuScreen;

    public SceneLoader(Point pos)
    {
        // Replaces the shared static, so the most recently built loader wins.
        menuScreen = new Actor( (byte)13, pos, (byte)0 );
        this.ready = true;
    }
   
}
