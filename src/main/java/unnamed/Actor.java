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
	private static SpriteSheet[][] tiles;
	private static Frame[][] frames;
	public  static RleDecoder[][] sequences;

	public Point position;
	public boolean facingRight;
	public byte sequenceIndex;
	public byte typeId;
	public byte layer;
	public byte frameIndex;
	private byte frameNum;
	private Point pivot = new Point(0,0);

	private static final Point[] rectA = new Point[2];
	private static final Point[] rectB = new Point[2];

	public static void allocate(int count)
	{
		// count is unused. Allocation happens only when the caches are empty, so calling this
		// again keeps loaded data.
		if (isCacheEmpty()) {
			tiles     = new SpriteSheet[14][];
			frames    = new Frame[14][];
			sequences = new RleDecoder[14][];
		}
	}

	public static void clearCache()
	{
		// Must not be called while the caches are empty, because tiles is then null. Afterwards
		// allocate must run before the next loadLevel.
		for (int i = 0; i < tiles.length; i++) {
			if (tiles[i] == null) continue;
			for (int j = 0; j < tiles[i].length; j++) {
				tiles[i][j] = null;
			}
			tiles[i] = null;
		}
		tiles = null;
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
		if (tiles == null) return true;
		return false;
	}

	public static final void clearUpperCache()
	{
		// Types 0-2 are kept. For higher types only the entries are nulled; their arrays remain.
		for (int i = 3; i < tiles.length; i++) {
			if (tiles[i] == null) continue;
			for (int j = 0; j < tiles[i].length; j++) {
				tiles[i][j] = null;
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
	public static void loadLevel(byte id, DataInputStream is, SpriteSheet[] images)
	throws IOException
	{
        tiles[id] = images;

        // load frames, measured against the first available image
        int last = -1;
        // Frames are measured against the first non-null image. If every image is null, last stays
        // -1 and the first frame throws.
        for (int i = 0; i < images.length && last == -1; i++)
            if (images[i] != null) last = i;

        // Counts are signed bytes, so a stored value above 127 becomes negative and the array
        // allocation throws.
        byte size = is.readByte();

        frames[id] = new Frame[size];
        for (int i = 0; i < size; i++) {
            // A frame record is its box count, then the boxes, then one flags byte.
            frames[id][i] = new Frame(is.readByte(), is, images[last]);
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
        * Initial an actor, with a type, position and sprite resource index
        *
        * @param _type
        * @param _pos
        * @param _resourceIdx
        */
	public Actor(byte _type, Point _pos, byte _resourceIdx)
	{
		typeId        = _type;
		position      = new Point(_pos);
		sequenceIndex = 0;
		// frameNum starts at 0, so frame 0 of the type is used until a sequence sets another.
		layer         = _resourceIdx;
		facingRight   = true;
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

	public final int getAnchorX()
	{
		int x;

		// A base-point frame uses its own right edge. Any other frame falls back to the width of
		// frame 0.
		if (hasFlag()) {
			x = currentFrameData().bounds[0];
		} else {
			x = frames[typeId][0].bounds[4];
		}
		return x;
	}

	public final int maxExtentOf(byte sequence)
	{
		int val = 0;
		for (int frameIndex = 0; frameIndex < sequences[typeId][sequence].data.length; frameIndex++) {
			// The last base-point frame in the sequence wins. A result of 0 falls back to
			// getAnchorX.
			if ((frames[typeId][sequences[typeId][sequence].data[frameIndex]].flags & Frame.FLAG_BASE_POINT) != 0) {
				val = frames[typeId][sequences[typeId][sequence].data[frameIndex]].bounds[0];
			}			
		}
		if (val == 0) {
			val = getAnchorX();
		}
		return val;
	}

		public final Point getOriginOffset() {
		Frame base = frames[typeId][0];
		// The same pivot object is returned each time. Copy it to keep it across calls.
		pivot.offsetX = position.offsetX;
		pivot.offsetY = position.offsetY + base.bounds[1];
		return pivot;
	}

	public final int getWidth() {
		return currentFrameData().bounds[5];
	}

	public final int getHeight() {
		return currentFrameData().bounds[1];
	}

	public final int getLeftExtent()
	{
		// Facing right mirrors the frame, so the left and right extents swap.
		if (facingRight) {
			return currentFrameData().bounds[4] - currentFrameData().bounds[0];
		}
		return currentFrameData().bounds[0];
	}

	public final int getRightExtent()
	{
		if (facingRight) {
			return currentFrameData().bounds[0];
		}
		return currentFrameData().bounds[4] - currentFrameData().bounds[0];
	}

	public final int getMaxX()
	{
		return currentFrameData().bounds[4];
	}

	public final boolean hasFlag()
	{
		if ((currentFrameData().flags & Frame.FLAG_BASE_POINT) > 0) return true;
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
					flag = containsPoint(A, new Point(B[k / 2].offsetX, B[k % 2].offsetY));
					if (!flag) {
						flag = containsPoint(B, new Point(A[k / 2].offsetX, A[k % 2].offsetY));
					}
				}
				// case 2: boxes cross without a corner inside
				if (!flag) {
					// A wider than B
					if (A[0].offsetX < B[0].offsetX && A[1].offsetX > B[1].offsetX) {
						// B taller than A
						if (B[0].offsetY < A[0].offsetY && B[1].offsetY > A[1].offsetY) {
							flag = true;
						}
					}
					// B wider than A
					if (!flag) {
						if (B[0].offsetX < A[0].offsetX && B[1].offsetX > A[1].offsetX) {
							// A taller than B
							if (A[0].offsetY < B[0].offsetY && A[1].offsetY > B[1].offsetY) {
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
		int         dx     = position.offsetX - offset.offsetX;
		int         dy     = position.offsetY - offset.offsetY;
		Frame       data   = currentFrameData();
		SpriteSheet image  = tiles[typeId][layer];
		boolean     flip   = facingRight;

		// Drawn from last to first, so box 0 ends on top.
		for (int i = data.boxes.length - 1; i > -1; i--) {
			FramePart frame = data.boxes[i];
			if (flip) {
				// Mirrored x. For example, offsetX 4 and width 10 give -14, spanning -14 to -4.
				int x = -frame.offsetX - image.getFrameValue(frame.spriteFrame, 2);
				image.drawFrame(g, x + dx, frame.offsetY + dy, frame.spriteFrame, 2);
			} else {
				image.drawFrame(g, frame.offsetX + dx, frame.offsetY + dy, frame.spriteFrame, 0);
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
		SpriteSheet image          = tiles[typeId][layer];

		int x;
		if (facingRight) {
			x = -box.offsetX - image.getFrameValue(box.spriteFrame, 2);
		} else {
			x = box.offsetX;
		}

		// Corner 0 is top-left and corner 1 is bottom-right. Index 2 serves as the width and index
		// 3 as the height.
		ary[0] = new Point(x + position.offsetX, box.offsetY + position.offsetY);
		ary[1] = new Point(ary[0].offsetX + image.getFrameValue(box.spriteFrame, 2), ary[0].offsetY + image.getFrameValue(box.spriteFrame, 3));
	}

	private static boolean containsPoint(Point[] A, Point pt)
	{
		boolean flag = false;
		// Edges are inclusive, so boxes that only touch count as overlapping.
		if (pt.offsetX >= A[0].offsetX && pt.offsetX <= A[1].offsetX) {
			if (pt.offsetY >= A[0].offsetY && pt.offsetY <= A[1].offsetY) {
				flag = true;
			}
		}
		return flag;
	}
	
}
