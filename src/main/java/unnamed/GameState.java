/*
 * Holds the program's shared objects (session, battlefield, screens, sound, camera), screen
 * metrics, a tick counter and save buffers in static fields that any class can reach. initTables
 * fills both five-entry high-score tables from the name buffer and sets the first savedGame byte
 * to -1.
 */
package unnamed;

public final class GameState
{
    public static Session player;
    public static Battlefield controller;
    public static GameScreen  gameScreen;
    public static MenuScreen menu;
    public static SoundManager sound;
    public static Point camera;

    public static byte[] nameBuffer;
    public static byte[] unlockedHeroes;
    public static byte[] savedGame;

    /**
     * ParticleEmitter compares this against its nextSpawnTick to decide when inactive effects may
     * respawn.
     */
    public static int tickCount;
    public static int screenHeight;
    public static int screenWidth;
    public static int savedScore;
    public static int centerY;

    public static int centerX;
    public static byte[] settings;

    public static boolean swapKeys;

    /**
     * Requires nameBuffer of at least two bytes, savedGame, and both slot arrays of at least five
     * entries to be allocated.
     */
    public static final void initTables()
    {
        int i;
        GameState.nameBuffer[0] = 65;
        GameState.nameBuffer[1] = 88;
        // Clears every byte after the first two so no earlier contents remain behind them.
        for (i = 2; i < GameState.nameBuffer.length; i++)
        {
            GameState.nameBuffer[i] = 0;
        }

        for (i = 0; i < 5; i++)
        {
            // Scores fall from 5000 at index 0 to 1000 at index 4, and the third argument cycles
            // 0, 1, 2, 0, 1 through i % 3.
            HighScore.storyScores[i] = new HighScore(new NullTermString(GameState.nameBuffer), (5 - i) * 1000, (byte)(i % 3), (byte)2);
        }

        for (i = 0; i < 5; i++)
        {
            HighScore.bonusScores[i] = new HighScore(new NullTermString(GameState.nameBuffer), (5 - i) * 1000, (byte)(i % 3), (byte)2);
        }

        GameState.savedGame[0] = -1;
    }
}
