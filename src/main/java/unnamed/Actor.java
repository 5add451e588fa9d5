package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Animated sprite. Images, frames and sequences are shared per type in static caches indexed by
 * typeId, with 14 slots.
 */
public final class Actor
{
	private static SpriteSheet[][] sheets;
	private static Frame[][] frames;
	public  static RleDecoder[][] sequences;

	public Point position;
	public boolean facingLeft;
	public byte sequenceIndex;
	public byte typeId;
	public byte variant;
	public byte frameIndex;
	private byte frameNum;
	private Point basePoint = new Point(0,0);

	private static final Point[] rectA = new Point[2];
	private static final Point[] rectB = new Point[2];

	public static void allocate(int count)
	{
		// count is unused. Allocation happens only when the caches are empty, so calling this
		// again keeps loaded data.
		if (isCacheEmpty()) {
			sheets     = new SpriteSheet[14][];
			frames    = new Frame[14][];
			sequences = new RleDecoder[14][];
		}
	}

	public static void clearCache()
	{
		// Must not be called while the caches are empty, because sheets is then null. Afterwards
		// allocate must run before the next loadType.
		for (int i = 0; i < sheets.length; i++) {
			if (sheets[i] == null) continue;
			for (int j = 0; j < sheets[i].length; j++) {
				sheets[i][j] = null;
			}
			sheets[i] = null;
		}
		sheets = null;
		for (int i = 0; i < frames.length; i++) {
			if (frames[i] == null) continue;
			for (int j = 0; j < frames[i].length; j++) {
				frames[i][j] = null;
			}
			frames[i] = null;
		}
		frames = null;
		for (int i = 0; i < sequences.length; i++) {
			if (sequences[i] == null) continue;
			for (int j = 0; j < sequences[i].length; j++) {
				sequences[i][j] = null;
			}
			sequences[i] = null;
		}
		sequences = null;
	}

	public static final boolean isCacheEmpty()
	{
		if (sheets == null) return true;
		return false;
	}

	public static final void clearUpperCache()
	{
		// Types 0-2 are kept. For higher types only the entries are nulled; their arrays remain.
		for (int i = 3; i < sheets.length; i++) {
			if (sheets[i] == null) continue;
			for (int j = 0; j < sheets[i].length; j++) {
				sheets[i][j] = null;
			}
		}
		for (int i = 3; i < frames.length; i++) {
			if (frames[i] == null) continue;
			for (int j = 0; j < frames[i].length; j++) {
				frames[i][j] = null;
			}
		}
		for (int i = 3; i < sequences.length; i++) {
			if (sequences[i] == null) continue;
			for (int j = 0; j < sequences[i].length; j++) {
				sequences[i][j] = null;
			}
		}
	}

        /**
        * load the frames and animation sequences of an actor type.
        *
        * @param id
        * @param is
        * @param images
        * @throws IOException
        */
	public static void loadType(byte id, DataInputStream is, SpriteSheet[] images)
	throws IOException
	{
        sheets[id] = images;

        // load frames, measured against the first available image
        int firstImage = -1;
        // Frames are measured against the first non-null image. If every image is null, firstImage stays
        // -1 and the first frame throws.
        for (int i = 0; i < images.length && firstImage == -1; i++)
            if (images[i] != null) firstImage = i;

        // Counts are signed bytes, so a stored value above 127 becomes negative and the array
        // allocation throws.
        byte size = is.readByte();

        frames[id] = new Frame[size];
        for (int i = 0; i < size; i++) {
            // A frame record is its box count, then the boxes, then one flags byte.
            frames[id][i] = new Frame(is.readByte(), is, images[firstImage]);
            frames[id][i].flags = is.readByte();
        }

        // load animation sequences
        size = is.readByte();
        // One output buffer is shared by all decoders of this type.
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        sequences[id] = new RleDecoder[size];
        for (int i = 0; i < size; i++) {
            sequences[id][i] = new RleDecoder(is.readByte(), is, out);
        }
        out.close();
	}

        /**
        * Initial an actor, with a type, position and palette variant
        *
        * @param _type
        * @param _pos
        * @param _variant
        */
	public Actor(byte _type, Point _pos, byte _variant)
	{
		typeId        = _type;
		position      = new Point(_pos);
		sequenceIndex = 0;
		// frameNum starts at 0, so frame 0 of the type is used until a sequence sets another.
		variant         = _variant;
		facingLeft   = true;
	}

	/**
	 * Go to next frame in current animation sequence
	 * @return true if the frame is really changed
	 */
	public final boolean nextFrame()
	{
		// Wraps to 0 past the end. Returns false when consecutive entries name the same frame.
		frameIndex++;
		if (frameIndex >= sequences[typeId][sequenceIndex].data.length) {
			frameIndex = 0;
		}
		byte prev = frameNum;
		frameNum = sequences[typeId][sequenceIndex].data[frameIndex];
		if (prev != frameNum) return true;
		return false;
	}

	public final void prevFrame() {
		frameIndex--;
		if (frameIndex < 0) {
			frameIndex = (byte)(sequences[typeId][sequenceIndex].data.length - 1);
		}
		frameNum = sequences[typeId][sequenceIndex].data[frameIndex];
	}

	/**
	 * set animation sequence to a specific one
	 *
	 * @param index
	 * @return true is the index is valid
	 */
	public final boolean setSequence(byte index) {
		boolean updated = false;
		if (index < sequences[typeId].length) {
			sequenceIndex = index;
			// Starting at -1 makes nextFrame land on entry 0 and load its frame.
			frameIndex = -1;
			nextFrame();
			updated = true;
		}
		return updated;
	}

	/**
	 * set animation sequence at a specific index, won't reset the frameIndex to beginning
	 *
	 * @param newSeq
	 */
	public final void setSequenceAt(byte newSeq) {
		if (newSeq < sequences[typeId].length) {
			sequenceIndex = newSeq;
			// The modulo keeps the position within a shorter sequence. For example, frameIndex 5
			// with length 4 uses entry 1.
			frameNum = sequences[typeId][sequenceIndex].data[frameIndex % sequences[typeId][sequenceIndex].data.length];
		}
	}

	public final Point copyPosition() {
		return new Point(position);
	}

	public final boolean isLastFrame()
	{
		if (frameIndex == sequences[typeId][sequenceIndex].data.length - 1) return true;
		return false;
	}

	public final void seekLastFrame()
	{
		// nextFrame advances from length-2 to the last entry. A one-entry sequence goes from -1 to
		// 0.
		frameIndex = (byte)(sequences[typeId][sequenceIndex].data.length - 2);
		nextFrame();
	}

	public final int getReach()
	{
		int x;

		// An attack frame uses its own right edge. Any other frame falls back to the width of
		// frame 0.
		if (isAttackFrame()) {
			x = currentFrameData().bounds[0];
		} else {
			x = frames[typeId][0].bounds[4];
		}
		return x;
	}

	public final int getReachOf(byte sequence)
	{
		int val = 0;
		for (int frameIndex = 0; frameIndex < sequences[typeId][sequence].data.length; frameIndex++) {
			// The last attack frame in the sequence wins. A result of 0 falls back to
			// getReach.
			if ((frames[typeId][sequences[typeId][sequence].data[frameIndex]].flags & Frame.FLAG_ATTACK) != 0) {
				val = frames[typeId][sequences[typeId][sequence].data[frameIndex]].bounds[0];
			}			
		}
		if (val == 0) {
			val = getReach();
		}
		return val;
	}

		public final Point getBasePoint() {
		Frame base = frames[typeId][0];
		// The same basePoint object is returned each time. Copy it to keep it across calls.
		basePoint.x = position.x;
		basePoint.y = position.y + base.bounds[1];
		return basePoint;
	}

	public final int getFrameHeight() {
		return currentFrameData().bounds[5];
	}

	public final int getFrameBottom() {
		return currentFrameData().bounds[1];
	}

	public final int getDistanceToRightEdge()
	{
		// Facing left mirrors the frame, so the two edge distances swap.
		if (facingLeft) {
			return currentFrameData().bounds[4] - currentFrameData().bounds[0];
		}
		return currentFrameData().bounds[0];
	}

	public final int getDistanceToLeftEdge()
	{
		if (facingLeft) {
			return currentFrameData().bounds[0];
		}
		return currentFrameData().bounds[4] - currentFrameData().bounds[0];
	}

	public final int getFrameWidth()
	{
		return currentFrameData().bounds[4];
	}

	public final boolean isAttackFrame()
	{
		if ((currentFrameData().flags & Frame.FLAG_ATTACK) > 0) return true;
		return false;
	}

	public final boolean overlaps(Actor other)
	{
		boolean flag = false;
		Frame mine           = currentFrameData();
		Frame theirs         = other.currentFrameData();
		for (int i = 0; i < mine.boxes.length && !flag; i++) {
			computeHitRect(rectA, i);
			for (int j = 0; j < theirs.boxes.length && !flag; j++) {
				other.computeHitRect(rectB, j);
				Point[] A = rectA;
				Point[] B = rectB;
				// case 1: a corner of one box lies inside the other
				for (int k = 0; k < 4 && !flag; k++) {
					// k/2 and k%2 pick the four corners: k=0 (x0,y0), 1 (x0,y1), 2 (x1,y0), 3
					// (x1,y1).
					flag = containsPoint(A, new Point(B[k / 2].x, B[k % 2].y));
					if (!flag) {
						flag = containsPoint(B, new Point(A[k / 2].x, A[k % 2].y));
					}
				}
				// case 2: boxes cross without a corner inside
				if (!flag) {
					// A wider than B
					if (A[0].x < B[0].x && A[1].x > B[1].x) {
						// B taller than A
						if (B[0].y < A[0].y && B[1].y > A[1].y) {
							flag = true;
						}
					}
					// B wider than A
					if (!flag) {
						if (B[0].x < A[0].x && B[1].x > A[1].x) {
							// A taller than B
							if (A[0].y < B[0].y && A[1].y > B[1].y) {
								flag = true;
							}
						}
					}
				}
			}
		}
		return flag;
	}

        /**
        * Draw current frame
        *
        * @param g
        * @param offset
        */
	public final void draw(Graphics g, Point offset)
	{
		int         dx     = position.x - offset.x;
		int         dy     = position.y - offset.y;
		Frame       data   = currentFrameData();
		SpriteSheet image  = sheets[typeId][variant];
		boolean     flip   = facingLeft;

		// Drawn from last to first, so box 0 ends on top.
		for (int i = data.boxes.length - 1; i > -1; i--) {
			FramePart box = data.boxes[i];
			if (flip) {
				// Mirrored x. For example, offsetX 4 and width 10 give -14, spanning -14 to -4.
				int x = -box.offsetX - image.getFrameValue(box.spriteFrame, 2);
				image.drawFrame(g, x + dx, box.offsetY + dy, box.spriteFrame, 2);
			} else {
				image.drawFrame(g, box.offsetX + dx, box.offsetY + dy, box.spriteFrame, 0);
			}
		}
	}

	public final Frame currentFrameData()
	{
		return frames[typeId][frameNum];
	}

	private final void computeHitRect(Point[] ary, int index)
	{
		Frame data       = currentFrameData();
		FramePart box = data.boxes[index];
		SpriteSheet image          = sheets[typeId][variant];

		int x;
		if (facingLeft) {
			x = -box.offsetX - image.getFrameValue(box.spriteFrame, 2);
		} else {
			x = box.offsetX;
		}

		// Corner 0 is top-left and corner 1 is bottom-right. Index 2 serves as the width and index
		// 3 as the height.
		ary[0] = new Point(x + position.x, box.offsetY + position.y);
		ary[1] = new Point(ary[0].x + image.getFrameValue(box.spriteFrame, 2), ary[0].y + image.getFrameValue(box.spriteFrame, 3));
	}

	private static boolean containsPoint(Point[] A, Point pt)
	{
		boolean flag = false;
		// Edges are inclusive, so boxes that only touch count as overlapping.
		if (pt.x >= A[0].x && pt.x <= A[1].x) {
			if (pt.y >= A[0].y && pt.y <= A[1].y) {
				flag = true;
			}
		}
		return flag;
	}
	
}
