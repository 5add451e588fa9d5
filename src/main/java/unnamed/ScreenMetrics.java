package unnamed;

public final class ScreenMetrics
{

    public static byte level;
    public static int  maxLevel;
    public static int  baseSize;
    public Tank current;

    /**
     * High and low swap with soundEnabled: 0x80 and 0x20 when on, reversed when off.
     */
    public static int getSizeHigh()
    {
        return GameState.soundEnabled ? 0x80 : 0x20;
    }

   public static int getSizeLow()
   {
       return GameState.soundEnabled ? 0x20 : 0x80;
   }

}
