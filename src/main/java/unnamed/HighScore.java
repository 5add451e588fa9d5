/*
 * Stores the four constructor values unchanged in public fields; the two static arrays are shared
 * by all entries and stay null until assigned.
 */
package unnamed;

/**
 * One high-score entry: name, score, hero and difficulty.
 */
public final class HighScore {
   public static HighScore[] storyScores;
   public static HighScore[] bonusScores;
   public NullTermString name;
   public int score;
   public byte hero;
   public byte difficulty;

   public HighScore(NullTermString name, int score, byte hero, byte difficulty) {
      this.name = name;
      this.score = score;
      this.hero = hero;
      this.difficulty = difficulty;
   }
}
