/*
 * Reads one animation frame's parts, three bytes each, and derives its bounds from the parts'
 * sprite sizes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Frame
{
	public static final int FLAG_ATTACK = (1 << 0);

	public short bounds[];
	public byte flags;
	public FramePart[] boxes;

	public Frame(byte boxCount, DataInputStream is, SpriteSheet image)
	throws IOException
	{
		// bounds holds max right, max bottom, bottom span width, bottom span left, total width and
		// total height.
		bounds = new short[]{0,0,0,0,0,0};
		boxes  = new FramePart[boxCount];

		short minX = 127;
		short minY = 127;
		for (int i = 0; i < boxCount; i++) {
			boxes[i] = new FramePart(is.readByte(), is.readByte(), is.readByte());
			if (minX > boxes[i].offsetX) minX = boxes[i].offsetX;
			if (minY > boxes[i].offsetY) minY = boxes[i].offsetY;
			short right = (short)(boxes[i].offsetX + image.getFrameValue(boxes[i].spriteFrame, 2));
			if (bounds[0] < right) bounds[0] = right;
			short bottom = (short)(boxes[i].offsetY + image.getFrameValue(boxes[i].spriteFrame, 3));
			if (bounds[1] < bottom) {
				bounds[1] = bottom;
				bounds[3] = boxes[i].offsetX;
				bounds[2] = (short)image.getFrameValue(boxes[i].spriteFrame, 2);
			}
			else if (bounds[1] == bottom) {
				// Parts sharing the lowest bottom widen the span. For example, x 2 width 10 and x
				// 8 width 6 give left 2 and width 12.
				short spanRight = (short)(bounds[3] + bounds[2]);
				if (bounds[3] > boxes[i].offsetX) bounds[3] = boxes[i].offsetX;
				if (spanRight < right) spanRight = right;
				bounds[2] = (short)(spanRight - bounds[3]);
			}
		}
		// With no parts, minX stays 127, so the width becomes -127.
		bounds[4] = (short)(bounds[0] - minX);
		bounds[5] = (short)(bounds[1] - minY);
	}
}
