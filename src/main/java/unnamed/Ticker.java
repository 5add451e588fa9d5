package unnamed;

public abstract class Ticker {
   public int ticks;

}
