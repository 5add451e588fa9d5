package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer
{
	public SpriteSheet font;
	private int style;
	private int maxGlyphWidth;
	private int cursorX;
	public int lineHeight;
	public int spacing;
	public int letterSpacing = 0;
	public int align;
	private boolean wrapEnabled = true;
	public static int lastGlyph;
	public static int lastLine;

	/**
	 * The two size arguments are overwritten. Both are recomputed as the largest frame values 2
	 * (width) and 3 (height) over all frames.
	 */
	public final void setFont(SpriteSheet font, int maxGlyphWidth, int n2) {
		maxGlyphWidth = 0;
		n2 = 0;
		for (int i = 0; i < font.frameCount; ++i) {
			final int frameValue = font.getFrameValue(i, 2);
			final int frameValue2 = font.getFrameValue(i, 3);
			if (frameValue > maxGlyphWidth) {
				maxGlyphWidth = frameValue;
			}
			if (frameValue2 > n2) {
				n2 = frameValue2;
			}
		}
		int style = n2 ^ n2;
		final SpriteSheet font2 = font;
		final TextRenderer textRenderer = this;
		textRenderer.font = font2;
		textRenderer.style = (style & 0xF);
		textRenderer.maxGlyphWidth = maxGlyphWidth;
		textRenderer.lineHeight = n2;
		textRenderer.cursorX = 0;
	}

	public final int glyphAdvance(final byte b) {
		final int charIndex = charIndex(b);
		// Frame 0 (control codes and 124) takes half the widest glyph when wrapping is on.
		if (charIndex == 0 && this.wrapEnabled) {
			return this.maxGlyphWidth / 2;
		}
		return this.font.getFrameValue(charIndex, 2);
	}

	private int drawChar(final Graphics graphics, final int n, final int n2, final byte b) {
		final int charIndex = charIndex(b);
		this.font.drawFrame(graphics, n, n2, charIndex, this.style);
		// With wrapping off, every glyph advances by the widest glyph width, which gives
		// fixed-width text.
		if (!this.wrapEnabled) {
			return this.maxGlyphWidth;
		}
		int frameValue;
		if ((frameValue = this.font.getFrameValue(charIndex, 2)) == 0) {
			frameValue = this.maxGlyphWidth / 2;
		}
		return frameValue + this.letterSpacing;
	}

	public final int measure(final NullTermString nullTermString) {
		return this.measureWidth(nullTermString.getData());
	}

	/**
	 * The array must hold a 0 terminator, or the loop runs past its end.
	 */
	public final int measureWidth(final byte[] array) {
		int n = 0;
		for (int i = 0; array[i] != 0; ++i) {
			// drawString skips code 124, so it takes no width.
			if (array[i] != 124) n += this.glyphAdvance(array[i]) + this.letterSpacing;
		}
		return n;
	}

	public static int charIndex(final byte b) {
		final int n = b & 0xFF;
		// Codes below 32 and code 124 map to frame 0. Other codes drop 32, so 65 gives frame 33.
		// The 0xFF mask keeps codes 128 to 255 positive.
		if (n < 32 || n == 124) {
			return 0;
		}
		return n - 32;
	}

	public final int drawString(final Graphics graphics, int n, int n2, final byte[] array) {
		this.cursorX = 0;
		int n3 = 0;
		int n4 = 0;
		// Align 1 centres the text on n and align 2 ends it at n. Any other value starts the text
		// at n.
		switch (this.align) {
			case 1: {
				n3 = -(this.measureWidth(array) >> 1);
				break;
			}
			case 2: {
				n3 = -this.measureWidth(array);
				break;
			}
		}
		switch (this.style) {
			case 3:
			case 6: {
				return 0;
			}
			case 5: {
				// Style 5 stacks glyphs downwards, advancing y by each glyph's advance.
				while (array[n4] != 0) {
					if (array[n4] != 124) {
						n2 += this.drawChar(graphics, n + n3, n2, array[n4]);
					}
					++n4;
				}
				return n - this.lineHeight;
			}
			default: {
				while (array[n4] != 0) {
					if (array[n4] == 124) {
						this.cursorX = this.cursorX;
					}
					else {
						this.cursorX += this.drawChar(graphics, n + this.cursorX + n3, n2, array[n4]);
					}
					++n4;
				}
				// Returns the y of the next line below this one.
				return n2 + this.lineHeight;
			}
		}
	}

	static {
		// Latin-1 codes of accented letters and symbols
		final int[] specialChars = { 192, 193, 194, 196, 200, 201, 204, 205, 209, 211, 214, 217, 218, 219, 220, 161, 176, 186, 191 };
	}
}
