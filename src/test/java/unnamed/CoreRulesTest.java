/*
 * Checks pure routines directly with hand-built inputs and no game loop running. Fixed-point
 * values here use 4096 per unit, so 6144 is 1.5 and 8192 is 2.0. Sprite and font tables are built
 * inline and passed to SpriteSheet.load with a null image, and wrapping is measured by calling
 * MenuScreen's private drawWrapped through Host.call.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Rules under the jobs that need no running game: fixed-point maths, frame tables, wrapping. */
public class CoreRulesTest {

	@Test
	public void fixedMath() {
		// 9216 is 2.25 on the same 4096 scale.
		assertEquals("1.5 * 1.5", 9216, FixedMath.multiply(6144, 6144));
		assertEquals(-9216, FixedMath.multiply(-6144, 6144));
		assertEquals("whole operand", 12288, FixedMath.multiply(8192, 6144));
		// 411648 and 820224 are 100.5 and 200.25; their raw product lies far beyond int range, and
		// the result 82432512 is 20125.125.
		assertEquals("100.5 * 200.25 without overflow", 82432512, FixedMath.multiply(411648, 820224));
		assertEquals("3 / 1.5", 8192, FixedMath.divide(12288, 6144));
		assertEquals(-8192, FixedMath.divide(12288, -6144));
		assertEquals("1.5 / 2", 3072, FixedMath.divide(6144, 8192));
		// 4096000 is 1000 and 2048 is 0.5; 4096000 times 4096 would exceed int range, yet the
		// quotient must be 8192000, which is 2000.
		assertEquals("1000 / 0.5 without overflow", 8192000, FixedMath.divide(4096000, 2048));
		// 1.5 gives 2 and -1.5 gives -2, so halves round away from zero.
		assertEquals(2, FixedMath.roundToInt(6144));
		assertEquals(-2, FixedMath.roundToInt(-6144));
	}

	@Test
	public void fixedPoint() {
		FixedPoint f = new FixedPoint(0, 0);
		// Coordinates are scaled by 4096 and y is negated, so 3, 5 becomes 12288, -20480.
		f.setFromPoint(new Point(3, 5));
		assertEquals(12288, f.x);
		assertEquals("y points up", -20480, f.y);
		assertEquals("3, 5", f.toPoint().toString());
		assertEquals("halves away from zero", "-2, -2", new FixedPoint(-6144, 6144).toPoint().toString());
		Point p = new Point(0, 0);
		// 6144 is exactly 1.5 and rounds to 2; -6143 is just under 1.5 once negated, so y rounds
		// down to 1.
		p.setFromVector(new FixedPoint(6144, -6143));
		assertEquals("2, 1", p.toString());
	}

	@Test
	public void spriteSheetFrameTables() {
		SpriteSheet plain = new SpriteSheet();
		// A count of 2 and then six values per frame; frame 1 holds 8, 0, 6, 7, 3, 2, so index 2
		// reads 6 and index 5 reads 2.
		short[] table = { 2, 0, 0, 8, 9, 4, 5, 8, 0, 6, 7, 3, 2 };
		plain.load(null, table);
		assertEquals(2, plain.frameCount);
		assertEquals(6, plain.getFrameValue(1, 2));
		assertEquals(2, plain.getFrameValue(1, 5));

		SpriteSheet packed = new SpriteSheet();
		packed.load(null, new short[] { 0x2000 | 0x0800 | 4,
				0x0102, 0x0809, (short) 0x7C82, // frame 0: at 1,2, 8x9, anchor -4,2
				-1, // frame 1: empty
				-2, 0, 3, -1, 0, 0, // frame 2: frames 0 and 3 drawn together
				0x0000, 0x0414, (short) 0x808A }); // frame 3: 4x20, anchor 0,10
		assertEquals(4, packed.frameCount);
		assertArrayEquals(new short[] { 1, 2, 8, 9, -4, 2 }, java.util.Arrays.copyOfRange(packed.frames, 1, 7));
		assertEquals(0, packed.getFrameValue(1, 3));
		assertEquals("composite width from its first part", 8, packed.getFrameValue(2, 2));
		assertEquals("composite height spans its parts", 20, packed.getFrameValue(2, 3));

		SpriteSheet wide = new SpriteSheet();
		// Without the 0x0800 bit the six values follow as whole shorts, so 300, too big for a
		// byte, reads back intact.
		wide.load(null, new short[] { 0x2000 | 1, 300, 2, 40, 50, 6, 7 });
		assertEquals(300, wide.getFrameValue(0, 0));
		assertEquals(7, wide.getFrameValue(0, 5));
	}

	@Test
	public void textWrapping() {
		// a font of 95 glyphs 6 wide and 8 high (space 4 wide)
		short[] table = new short[1 + 95 * 6];
		// Glyph i's values start at 1 + 6 * i, so offsets 3 and 4 fill frame values 2 and 3, the
		// width and height.
		table[0] = 95;
		for (int i = 0; i < 95; i++) {
			table[3 + 6 * i] = (short) (i == 0 ? 4 : 6);
			table[4 + 6 * i] = 8;
		}
		SpriteSheet font = new SpriteSheet();
		font.load(null, table);
		TextRenderer text = new TextRenderer();
		text.setFont(font, 0, 0);
		MenuScreen.textRenderers = new TextRenderer[] { text };
		MenuScreen.rendererIndex = 0;
		TextRenderer.clipBottom = -1000; // measure only
		assertWraps(new MenuScreen(), "AAAA BBBB CCCC", 60, 2, "CCCC");
		assertEquals("widest line", 6 * 8 + 3, text.maxLineWidth);
		// The bar forces a line break, and two bars in a row leave an empty middle line.
		assertWraps(new MenuScreen(), "AB|CD", 100, 2, "CD");
		assertWraps(new MenuScreen(), "AB||CD", 100, 3, "CD");
		assertWraps(new MenuScreen(), "ABCDEFGHIJKL", 30, 2, "GHIJKL");
	}

	@Test
	public void textReplacement() {
		NullTermString text = new NullTermString("Press %%s".getBytes());
		// Index 6 begins a partial match of %s; only the pair at index 7 is replaced.
		text.replaceBytes("5".getBytes(), "%s".getBytes());
		assertEquals("a partial match just before the real one", "Press %5", text.toString());
		text.replaceBytes("?".getBytes(), "%s".getBytes());
		assertEquals("no match", "Press %5", text.toString());
	}

	private static void assertWraps(MenuScreen menu, String s, int width, int lines, String last) {
		byte[] line = new byte[64];
		int bottom = (Integer) Host.call(MenuScreen.class, menu, "drawWrapped", 0, 100, (s + "\0").getBytes(), line, width);
		// Lines start at y 100 with a pitch of 9 and a height of 8, so a bottom of 117 gives (117
		// - 108) / 9 + 1 = 2 lines.
		assertEquals(s, lines, (bottom - 100 - 8) / 9 + 1);
		assertEquals(s, last, new NullTermString(line).toString());
	}
}
