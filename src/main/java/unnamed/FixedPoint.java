/*
 * Holds a point in 20.12 fixed point by reusing Point's integer x and y fields. setFromPoint
 * scales whole units up by 4096 and negates y. toPoint rounds back through FixedMath and negates y
 * again.
 */
package unnamed;

public final class FixedPoint extends Point {
    public FixedPoint(int x, int y) {
        super(x, y);
    }

    // takes whole units and stores them in 20.12 fixed point
    public FixedPoint(int x, int y, boolean wholeUnits) {
        super(x << 12, y << 12);
    }

    public final void setFromPoint(Point source) {
        this.x = source.x << 12;
        this.y = -(source.y << 12);
    }

    /**
     * Rounding is applied to the magnitude, and the sign is restored afterwards, so negative
     * coordinates round the same way as positive ones. x keeps its sign. y always comes back with
     * the opposite sign, which undoes the negation in setFromPoint.
     */
    public final Point toPoint() {
        int x;
        if (this.x < 0) {
            x = -FixedMath.roundToInt(-this.x);
        }
        else {
            x = FixedMath.roundToInt(this.x);
        }

        int y;
        if (this.y < 0) {
            y =  FixedMath.roundToInt(-this.y);
        }
        else {
            y = -FixedMath.roundToInt(this.y);
        }

        return new Point(x, y);
    }

    public static final FixedPoint add(FixedPoint first, FixedPoint second) {
        return new FixedPoint(first.x + second.x, first.y + second.y);
    }
}
