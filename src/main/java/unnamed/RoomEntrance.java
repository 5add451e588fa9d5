package unnamed;

public final class RoomEntrance
{
    public int groundHeight;
    public boolean ready;
    
    public static Actor marker;

    public RoomEntrance(Point pos)
    {
        // Replaces the shared static, so the most recently built entrance wins.
        marker = new Actor( (byte)13, pos, (byte)0 );
        this.ready = true;
    }
   
}
