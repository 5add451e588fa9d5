package unnamed;

public class Point {

    public int offsetX;
    public int offsetY;

    public Point(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    public Point(Point other) {
        this.offsetX = other.offsetX;
        this.offsetY = other.offsetY;
    }

   // populates this point from the supplied vector by rounding it to integer pixels, with y inverted
	public final void setFromVector(FixedPoint position) {
		// The magnitude is rounded and the sign reapplied, so v and -v always map to opposite
		// values.
		if(position.offsetX < 0) {
			this.offsetX = -FixedMath.roundToInt(-position.offsetX);
		} else {
			this.offsetX = FixedMath.roundToInt(position.offsetX);
		}

		if(position.offsetY < 0) {
			this.offsetY = FixedMath.roundToInt(-position.offsetY);
		} else {
			this.offsetY = -FixedMath.roundToInt(position.offsetY);
		}

	}

	public final void copyFrom(Point other) {
		this.offsetX = other.offsetX;
		this.offsetY = other.offsetY;
	}

	public final String toString() {
		return (new StringBuffer()).append(this.offsetX).append(", ").append(this.offsetY).toString();
	}
}
