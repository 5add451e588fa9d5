/*
 * Holds an image and a table of frame rectangles cut from it, then draws frames or reads their
 * fields. The table is filled by load, from packed or plain data, or by loadGrid, from a uniform
 * grid. A composite frame lists other frames to draw in its place.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

	public Image image;
	// Six shorts per frame after the count: srcX, srcY, width, height, anchorX, anchorY; srcX == -2 marks a composite frame.
	public short[] frames;
	public int frameCount;

	public SpriteSheet() {
	}

	public final void load(Image image, short[] data) {
		this.image = image;
		short header = data[0];
		// A header that fits in ten bits means the data is already in plain table form and is used
		// as it is. Otherwise the low ten bits give the frame count and the data is expanded.
		if((header & 1023) == header) {
			this.frames = data;
			this.frameCount = data[0];
		} else {
			this.frameCount = header & 1023;
			this.frames = new short[this.frameCount * 6 + 1];
			if(header >> 12 == 2) {
				short packed = (short)(header >> 11 & 1);
				int cursor = 1;

				for(int frame = 0; frame < this.frameCount; ++frame) {
					// An entry of -1 is skipped in one step, and that frame keeps all zeros.
					if(data[cursor] == -1) {
						++cursor;
					} else {
						// In packed form, three shorts hold six bytes, and the anchors are stored
						// plus 128. For example, the short 0x7C88 gives anchorX -4 and anchorY 8.
						if(packed == 1 && data[cursor] != -2) {
							this.frames[1 + 6 * frame] = (short)(data[cursor] >> 8 & 255);
							this.frames[1 + 6 * frame + 1] = (short)(data[cursor] & 255);
							this.frames[1 + 6 * frame + 2] = (short)(data[cursor + 1] >> 8 & 255);
							this.frames[1 + 6 * frame + 3] = (short)(data[cursor + 1] & 255);
							this.frames[1 + 6 * frame + 4] = (short)((data[cursor + 2] >> 8 & 255) - 128);
							this.frames[1 + 6 * frame + 5] = (short)((data[cursor + 2] & 255) - 128);
							cursor += 3;
						} else {
							this.frames[1 + 6 * frame] = data[cursor];
							this.frames[1 + 6 * frame + 1] = data[cursor + 1];
							this.frames[1 + 6 * frame + 2] = data[cursor + 2];
							this.frames[1 + 6 * frame + 3] = data[cursor + 3];
							this.frames[1 + 6 * frame + 4] = data[cursor + 4];
							this.frames[1 + 6 * frame + 5] = data[cursor + 5];
							cursor += 6;
						}
					}
				}

			}
		}
	}

	public final void loadGrid(Image image, int frameWidth, int frameHeight, int anchorX, int anchorY) {
		this.image = image;
		// Frames run row by row. For example, a 64x32 image cut into 16x16 frames has 4 columns,
		// and frame 5 starts at x 16, y 16.
		int columns = image.getWidth() / frameWidth;
		this.frameCount = columns * (image.getHeight() / frameHeight);
		this.frames = new short[this.frameCount * 6 + 1];
		this.frames[0] = (short)this.frameCount;

		for(int frame = 0; frame < this.frameCount; ++frame) {
			int index = 1 + 6 * frame;
			int x = frame % columns * frameWidth;
			int y = frame / columns * frameHeight;
			this.frames[index++] = (short)x;
			this.frames[index++] = (short)y;
			this.frames[index++] = (short)frameWidth;
			this.frames[index++] = (short)frameHeight;
			this.frames[index++] = (short)anchorX;
			this.frames[index] = 0;
		}

	}

	public final void draw(Graphics graphics, int x, int y, int frame) {
		this.drawFrame(graphics, x, y, frame, 0);
	}

	public final void drawFrame(Graphics graphics, int x, int y, int frame, int transform) {
		// Indexes past the end wrap around, and negative indexes become 0.
		if(frame >= this.frameCount) {
			frame %= this.frameCount;
		} else if(frame < 0) {
			frame = 0;
		}

		int index = 1 + 6 * frame;
		short srcX;
		if((srcX = this.frames[index++]) == -2) {
			short part;
			// Up to five part indexes follow the -2 marker, ending early at -1. Each part is drawn
			// without a transform.
			for(int i = index; i < index + 6 - 1 && (part = this.frames[i]) != -1; ++i) {
				this.draw(graphics, x, y, part);
			}
			return;
		}

		short srcY = this.frames[index++];
		short width = this.frames[index++];
		short height = this.frames[index++];
		short anchorX = this.frames[index++];
		short anchorY = this.frames[index];
		// Anchor 20 is Graphics.TOP|LEFT, so the region's top-left lands at x-anchorX, y-anchorY.
		graphics.drawRegion(this.image, srcX, srcY, width, height, transform, x - anchorX, y - anchorY, 20);
	}

	public final int getFrameValue(int frame, int field) {
		int base = 1 + 6 * frame;
		int value = this.frames[base + field];
		if(this.frames[base] == -2) {
			switch(field) {
				case 3: {
					// Height of a composite frame spans all of its parts.
					int top = -this.getFrameValue(this.frames[base + 1], 5);
					int bottom = this.getFrameValue(this.frames[base + 1], 3) + top;

					// For example, parts of height 10 with anchorY 4 and of height 8 with anchorY
					// 10 give top -10 and bottom 6, so the height is 16.
					for(int part = 2; part < 6 && this.frames[base + part] != -1; ++part) {
						int partTop = -this.getFrameValue(this.frames[base + part], 5);
						int partBottom = this.getFrameValue(this.frames[base + part], 3) + partTop;
						if(top == -1 || partTop < top) {
							top = partTop;
						}

						if(bottom < partBottom) {
							bottom = partBottom;
						}
					}

					value = bottom - top;
					break;
				}
				default:
					value = this.getFrameValue(this.frames[base + 1], field);
					break;
			}
		}

		return value;
	}
}
