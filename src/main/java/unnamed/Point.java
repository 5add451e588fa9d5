package unnamed;

public class Point {

    public int x;
    public int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Point(Point other) {
        this.x = other.x;
        this.y = other.y;
    }

   // populates this point from the supplied vector by rounding it to integer pixels, with y inverted
	public final void setFromVector(FixedPoint vector) {
		// The magnitude is rounded and the sign reapplied, so v and -v always map to opposite
		// values.
		if(vector.x < 0) {
			this.x = -FixedMath.roundToInt(-vector.x);
		} else {
			this.x = FixedMath.roundToInt(vector.x);
		}

		if(vector.y < 0) {
			this.y = FixedMath.roundToInt(-vector.y);
		} else {
			this.y = -FixedMath.roundToInt(vector.y);
		}

	}

	public final void copyFrom(Point other) {
		this.x = other.x;
		this.y = other.y;
	}

	public final String toString() {
		return (new StringBuffer()).append(this.x).append(", ").append(this.y).toString();
	}
}
