package unnamed;

public final class GameState
{
    public static ScreenMetrics player;
    public static Battlefield controller;
    public static GameScreen  world;
    public static MenuScreen menu;
    public static SoundManager sound;
    public static Point canvas;

    public static byte[] codeBuffer;
    public static byte[] tableA;
    public static byte[] tableB;

    public static int tickCount;
    public static int lastKey;
    public static int pendingCount;
    public static int frameIndex;
    public static int centerY;

    public static int lives;
    public static byte[] saveBuffer;

    public static boolean soundEnabled;

    /**
     * Requires codeBuffer of at least two bytes, tableB, and both slot arrays of at least five
     * entries to be allocated.
     */
    public static final void initTables()
    {
        int i;
        GameState.codeBuffer[0] = 65;
        GameState.codeBuffer[1] = 88;
        // Zeroing the tail leaves a two-byte string before the terminator.
        for (i = 2; i < GameState.codeBuffer.length; i++)
        {
            GameState.codeBuffer[i] = 0;
        }

        for (i = 0; i < 5; i++)
        {
            // Scores fall from 5000 to 1000. The third argument cycles 0, 1, 2.
            HighScore.storyScores[i] = new HighScore(new NullTermString(GameState.codeBuffer), (5 - i) * 1000, (byte)(i % 3), (byte)2);
        }

        for (i = 0; i < 5; i++)
        {
            HighScore.bonusScores[i] = new HighScore(new NullTermString(GameState.codeBuffer), (5 - i) * 1000, (byte)(i % 3), (byte)2);
        }

        GameState.tableB[0] = -1;
    }
}
