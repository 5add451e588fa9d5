package unnamed;

public final class Session
{

    public static byte lives;
    public static int  score;
    public static int  bonusRound;
    public Hero current;

    /**
     * High and low swap with swapKeys: 0x80 and 0x20 when on, reversed when off.
     */
    public static int attackKeyMask()
    {
        return GameState.swapKeys ? 0x80 : 0x20;
    }

   public static int jumpKeyMask()
   {
       return GameState.swapKeys ? 0x20 : 0x80;
   }

}
