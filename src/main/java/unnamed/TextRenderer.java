/*
 * Draws and measures zero-terminated byte strings with a SpriteSheet whose frames are glyphs: byte
 * code c maps to frame c - 32, and control codes and 124 map to frame 0. setFont must run first.
 * It records the widest glyph and tallest frame from frame values 2 and 3, which the width methods
 * use. drawString skips code 124, offsets the text by measureWidth for alignment, and advances by
 * each drawChar result.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer
{
	public SpriteSheet font;
	private int transform;
	private int maxGlyphWidth;
	private int cursorX;
	public int lineHeight;
	public int maxLineWidth;
	public int letterSpacing = 0;
	public int align;
	private boolean proportional = true;
	public static int clipTop;
	public static int clipBottom;

	/**
	 * Both size parameters are reset to 0 before the scan, so the values passed in are ignored.
	 */
	public final void setFont(SpriteSheet font, int maxGlyphWidth, int maxHeight) {
		maxGlyphWidth = 0;
		maxHeight = 0;
		for (int i = 0; i < font.frameCount; ++i) {
			final int width = font.getFrameValue(i, 2);
			final int height = font.getFrameValue(i, 3);
			if (width > maxGlyphWidth) {
				maxGlyphWidth = width;
			}
			if (height > maxHeight) {
				maxHeight = height;
			}
		}
		this.font = font;
		this.transform = 0;
		this.maxGlyphWidth = maxGlyphWidth;
		this.lineHeight = maxHeight;
		this.cursorX = 0;
	}

	public final int glyphAdvance(final byte b) {
		final int charIndex = charIndex(b);
		// Frame 0 (control codes and 124) takes half the widest glyph when proportional.
		if (charIndex == 0 && this.proportional) {
			return this.maxGlyphWidth / 2;
		}
		return this.font.getFrameValue(charIndex, 2);
	}

	private int drawChar(final Graphics graphics, final int x, final int y, final byte b) {
		final int charIndex = charIndex(b);
		this.font.drawFrame(graphics, x, y, charIndex, this.transform);
		// When not proportional, every glyph advances by the widest glyph width, which gives
		// fixed-width text.
		if (!this.proportional) {
			return this.maxGlyphWidth;
		}
		int frameValue;
		// A zero-width glyph advances by half the widest glyph. With a widest glyph of 10 that is
		// 5.
		if ((frameValue = this.font.getFrameValue(charIndex, 2)) == 0) {
			frameValue = this.maxGlyphWidth / 2;
		}
		return frameValue + this.letterSpacing;
	}

	public final int measure(final NullTermString nullTermString) {
		return this.measureWidth(nullTermString.getData());
	}

	public final int measureWidth(final byte[] text) {
		int width = 0;
		// The text must contain a 0 byte, because the loop stops only there.
		for (int i = 0; text[i] != 0; ++i) {
			// drawString skips code 124, so it takes no width.
			if (text[i] != 124) width += this.glyphAdvance(text[i]) + this.letterSpacing;
		}
		return width;
	}

	public static int charIndex(final byte b) {
		final int code = b & 0xFF;
		// For example, code 65 maps to frame 33 and code 10 maps to frame 0.
		if (code < 32 || code == 124) {
			return 0;
		}
		return code - 32;
	}

	public final int drawString(final Graphics graphics, int x, int y, final byte[] text) {
		this.cursorX = 0;
		int alignOffset = 0;
		int index = 0;
		// Align 1 centres the text on x and align 2 ends it at x. Any other value starts the text
		// at x.
		switch (this.align) {
			case 1: {
				alignOffset = -(this.measureWidth(text) >> 1);
				break;
			}
			case 2: {
				alignOffset = -this.measureWidth(text);
				break;
			}
		}
		// Transforms 3 and 6 draw nothing and return 0. Transform 5 steps y per glyph and returns
		// x - lineHeight. Any other transform steps cursorX and returns y + lineHeight, the y of
		// the next line.
		switch (this.transform) {
			case 3:
			case 6: {
				return 0;
			}
			case 5: {
				while (text[index] != 0) {
					if (text[index] != 124) {
						y += this.drawChar(graphics, x + alignOffset, y, text[index]);
					}
					++index;
				}
				return x - this.lineHeight;
			}
			default: {
				while (text[index] != 0) {
					if (text[index] != 124) {
						this.cursorX += this.drawChar(graphics, x + this.cursorX + alignOffset, y, text[index]);
					}
					++index;
				}
				return y + this.lineHeight;
			}
		}
	}
}
