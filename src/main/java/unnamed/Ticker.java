/*
 * Holds one public integer state for subclasses to read and set.
 */
package unnamed;

public abstract class Ticker {
   public int state;

}
