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
        this.offsetX = source.offsetX << 12;
        this.offsetY = -(source.offsetY << 12);
    }

    public final Point toPoint() {
        int x;
        if (this.offsetX < 0) {
            x = -FixedMath.roundToInt(-this.offsetX);
        }
        else {
            x = FixedMath.roundToInt(this.offsetX);
        }

        int y;
        if (this.offsetY < 0) {
            y =  FixedMath.roundToInt(-this.offsetY);
        }
        else {
            y = -FixedMath.roundToInt(this.offsetY);
        }

        return new Point(x, y);
    }

    public static final FixedPoint add(FixedPoint first, FixedPoint second) {
        return new FixedPoint(first.offsetX + second.offsetX, first.offsetY + second.offsetY);
    }
}
