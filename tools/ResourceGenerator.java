import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's run-time data (placeholder art, levels, texts, sounds) into
 * src/main/resources/res/. Run from the repository root: java tools/ResourceGenerator.java
 * The output is the same on every run. Formats: see the loaders (ResourceLoader.readResource,
 * SpriteSheet.load, Actor.loadType, Battlefield.loadMap/loadSpawns/loadEntityGraphics).
 */
public class ResourceGenerator {
	static final Path OUT = Paths.get("src/main/resources/res");
	static final int PACK_SIZE = 184909, SCREEN_W = 176, TRANSPARENT = 0;

	// Keys named in the code: the high half is the entry's offset in the pack, the low half its id.
	static final long SMALL_FONT = 19153357151L, BIG_FONT = 6284847826678L, SPLASH1 = 18238587215903L,
			SPLASH2 = 27445713563544L, LOGO = 37681901290768L, MENU_BOX = 45451111239038L,
			ARROW = 56353070653681L, PORTRAITS = 57867856329791L, HUD = 240004523477486L,
			PUFFS = 791474334295836L, SPOTLIGHT = 792615984508119L;
	/** Per level: map, spawns, tileset (Battlefield.levelResourceIds). */
	static final long[][] LEVEL = { { 62521198557102L, 88213712253388L, 95680073887900L },
			{ 67246637336000L, 89158530670085L, 115560417650801L }, { 71551727312863L, 90015529020925L, 147176474910573L },
			{ 75063267177876L, 91033970351160L, 170273931964766L }, { 79308458627164L, 92085946895047L, 192898664478531L },
			{ 81704217627554L, 92690223248391L, 192898664478531L }, { 83237094001538L, 93132224926677L, 218533057709910L },
			{ 87389524209361L, 94232828958191L, 192898664478531L }, { 87389524209361L, 94415491259199L, 192898664478531L },
			{ 87389524209361L, 94609170837974L, 192898664478531L }, { 87389524209361L, 94793256901207L, 192898664478531L },
			{ 87389524209361L, 95026000466288L, 192898664478531L }, { 87389524209361L, 95287960704282L, 192898664478531L },
			{ 87389524209361L, 95468352103969L, 192898664478531L } };
	/** Per entity type: frame table, paletted PNG, cell data, palettes (Mover.resourceIds; 0 = none). */
	static final long[][] ENTITY = { { 259675095264269L, 262971120682761L, 329080999264847L, 0 },
			{ 331482910606744L, 334779064549182L, 388911230086927L, 0 }, { 391203425721525L, 392954688753378L, 454423305827970L, 0 },
			{ 457006770814163L, 457955439333954L, 488651526356360L, 490310575413256L },
			{ 491533682788367L, 492511858450630L, 525179014579552L, 526765594276052L },
			{ 527989008154181L, 529041802234334L, 561949487803117L, 563597038874545L },
			{ 593660032249446L, 593941081912329L, 597385376937648L, 597987669363998L },
			{ 598419152156548L, 599060117218894L, 636302348890105L, 637407018896715L },
			{ 685884828667211L, 686447611639373L, 713827697450418L, 714866827699395L },
			{ 715533414425035L, 716174443280025L, 765248392209755L, 766363348220598L },
			{ 638037745703483L, 639271278020196L, 683924663587584L, 0 }, { 564477836657885L, 564835178034960L, 578831269306399L, 0 },
			{ 579501874430176L, 579855268479659L, 592565373224628L, 593202508399971L },
			{ 767233381729726L, 768155129379001L, 789395630050744L, 0 } };

	/** Body width and height of entity types 0-12 (heroes, foes, thief, giants, boss, beast, two mounts). */
	static final int[] W = { 16, 14, 14, 16, 16, 14, 12, 20, 22, 24, 18, 32, 34 };
	static final int[] H = { 32, 30, 26, 32, 34, 30, 20, 36, 36, 40, 30, 24, 28 };
	/** Palette variants (spawn variant bytes) per type; types with one and no palettes chunk keep the PNG's own colours. */
	static final int[] VARIANTS = { 1, 1, 1, 6, 6, 4, 2, 3, 3, 2, 3, 1, 2, 1 };

	static final List<Long> keys = new ArrayList<>();
	static final List<byte[]> payloads = new ArrayList<>();
	static final List<Integer> types = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		Files.createDirectories(OUT);
		Glyphs small = new Glyphs(new Font(Font.SANS_SERIF, Font.PLAIN, 10), 0xFFFFFF);
		Glyphs big = new Glyphs(new Font(Font.SANS_SERIF, Font.BOLD, 12), 0xFFE080);
		put(SMALL_FONT, 11, small.sheet());
		put(BIG_FONT, 11, big.sheet());
		put(SPLASH1, 1, png(new Pix(80, 40, TRANSPARENT, 0x2050C0).oval(0, 0, 80, 40, 1)));
		put(SPLASH2, 1, png(new Pix(80, 40, TRANSPARENT, 0xC03020).rect(0, 0, 80, 40, 1)));
		put(LOGO, 1, png(new Pix(96, 24, TRANSPARENT, 0xE0B040).oval(0, 0, 96, 24, 1)));
		put(MENU_BOX, 11, menuBox(small.height));
		put(ARROW, 1, png(new Pix(7, 9, TRANSPARENT, 0xE0B040).poly(1, 7, 0, 7, 9, 0, 4)));
		put(PORTRAITS, 1, png(portraits()));
		put(HUD, 11, hud(big.height));
		put(PUFFS, 1, png(new Pix(24, 8, TRANSPARENT, 0xF0F0F0).oval(0, 0, 8, 8, 1).oval(9, 1, 6, 6, 1).oval(18, 2, 4, 4, 1)));
		put(SPOTLIGHT, 1, png(spotlight(40)));
		levels();
		for (int t = 0; t < 14; t++) entity(t);
		writePack();
		texts();
		sounds();
		Files.write(OUT.resolve("icon.png"), png(new Pix(24, 24, TRANSPARENT, 0xE0B040, 0x603010).oval(0, 0, 24, 24, 1).rect(10, 4, 4, 16, 2)));
	}

	static void put(long key, int type, byte[] payload) {
		if (keys.contains(key)) return; // shared maps and tilesets are stored once
		keys.add(key);
		types.add(type);
		payloads.add(payload);
	}

	/** Each entry: u32 size, u32 id (= low half of the key), u8 type, payload; it must fit before the next key. */
	static void writePack() throws Exception {
		byte[] pack = new byte[PACK_SIZE];
		List<Long> sorted = new ArrayList<>(keys);
		sorted.sort(null);
		for (int i = 0; i < sorted.size(); i++) {
			long key = sorted.get(i);
			int at = (int) (key >> 32), k = keys.indexOf(key);
			int room = (i + 1 < sorted.size() ? (int) (sorted.get(i + 1) >> 32) : PACK_SIZE) - at;
			byte[] p = payloads.get(k);
			if (p.length + 9 > room) throw new IllegalStateException("key " + key + ": " + p.length + " bytes, room " + (room - 9));
			byte[] head = new Out().i(p.length).i((int) key).b(types.get(k)).toByteArray();
			System.arraycopy(head, 0, pack, at, 9);
			System.arraycopy(p, 0, pack, at + 9, p.length);
		}
		Files.write(OUT.resolve("M_3D.spg"), pack);
	}

	// ---------------------------------------------------------------- images

	/** A paletted picture: px holds palette indices; pal holds ARGB (or RGB = opaque, 0 = transparent). */
	static class Pix {
		final int w, h;
		final int[] pal;
		final byte[] px;

		Pix(int w, int h, int... pal) {
			this.w = w;
			this.h = h;
			this.pal = pal;
			px = new byte[w * h];
		}

		Pix set(int x, int y, int c) {
			if (x >= 0 && y >= 0 && x < w && y < h) px[y * w + x] = (byte) c;
			return this;
		}

		Pix rect(int x, int y, int rw, int rh, int c) {
			for (int j = y; j < y + rh; j++) for (int i = x; i < x + rw; i++) set(i, j, c);
			return this;
		}

		Pix oval(int x, int y, int ow, int oh, int c) {
			for (int j = 0; j < oh; j++) for (int i = 0; i < ow; i++) {
				double dx = (i + 0.5) / ow * 2 - 1, dy = (j + 0.5) / oh * 2 - 1;
				if (dx * dx + dy * dy <= 1) set(x + i, y + j, c);
			}
			return this;
		}

		/** Filled polygon in colour c from x,y pairs. */
		Pix poly(int c, int... xy) {
			Polygon p = new Polygon();
			for (int i = 0; i < xy.length; i += 2) p.addPoint(xy[i], xy[i + 1]);
			for (int j = 0; j < h; j++) for (int i = 0; i < w; i++) if (p.contains(i + 0.5, j + 0.5)) set(i, j, c);
			return this;
		}
	}

	/** Colour type 3 PNG with the smallest bit depth that holds the palette, written byte for byte the same each run. */
	static byte[] png(Pix p) {
		int n = p.pal.length, bits = n <= 2 ? 1 : n <= 4 ? 2 : n <= 16 ? 4 : 8, stride = (p.w * bits + 7) / 8;
		byte[] raw = new byte[(stride + 1) * p.h];
		for (int y = 0; y < p.h; y++) for (int x = 0; x < p.w; x++)
			raw[y * (stride + 1) + 1 + x * bits / 8] |= (p.px[y * p.w + x] & 0xFF) << (8 - bits - x * bits % 8);
		Deflater d = new Deflater(9);
		d.setInput(raw);
		d.finish();
		Out z = new Out();
		byte[] buf = new byte[4096];
		while (!d.finished()) z.write(buf, 0, d.deflate(buf));
		d.end();
		Out plte = new Out(), trns = new Out();
		int lastAlpha = -1;
		for (int i = 0; i < n; i++) {
			int c = p.pal[i], a = c == TRANSPARENT ? 0 : (c >>> 24 == 0 ? 255 : c >>> 24);
			plte.b(c >> 16, c >> 8, c);
			if (a < 255) lastAlpha = i;
		}
		for (int i = 0; i <= lastAlpha; i++) trns.b(p.pal[i] == TRANSPARENT ? 0 : (p.pal[i] >>> 24 == 0 ? 255 : p.pal[i] >>> 24));
		Out o = new Out().b(0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n');
		chunk(o, "IHDR", new Out().i(p.w).i(p.h).b(bits, 3, 0, 0, 0));
		chunk(o, "PLTE", plte);
		if (lastAlpha >= 0) chunk(o, "tRNS", trns);
		chunk(o, "IDAT", z);
		chunk(o, "IEND", new Out());
		return o.toByteArray();
	}

	static void chunk(Out o, String type, Out data) {
		byte[] body = new Out().a(type.getBytes(StandardCharsets.US_ASCII)).a(data.toByteArray()).toByteArray();
		CRC32 crc = new CRC32();
		crc.update(body);
		o.i(data.size()).a(body).i((int) crc.getValue());
	}

	/** Frames laid out left to right in rows up to 250 px wide (the packed table stores x and y in a byte). */
	static class Sheet {
		interface Painter {
			void paint(Pix p, int x, int y, int w, int h);
		}

		final List<int[]> frames = new ArrayList<>();
		final List<Painter> painters = new ArrayList<>();
		int x, y, rowH, width, height;

		int add(int w, int h, int ax, int ay, Painter painter) {
			if (x + w > 250) {
				x = 0;
				y += rowH + 1;
				rowH = 0;
			}
			frames.add(new int[] { x, y, w, h, ax, ay });
			painters.add(painter);
			x += w + 1;
			rowH = Math.max(rowH, h);
			width = Math.max(width, x - 1);
			height = Math.max(height, y + rowH);
			return frames.size() - 1;
		}

		/** Packed frame table for SpriteSheet.load: 0x2800 | count, then 3 shorts per frame. */
		byte[] table() {
			Out o = new Out().s(0x2800 | frames.size());
			for (int[] f : frames) o.s(f[0] << 8 | f[1], f[2] << 8 | f[3], (f[4] + 128) << 8 | (f[5] + 128));
			return o.toByteArray();
		}

		Pix pix(int... pal) {
			Pix p = new Pix(width, height, pal);
			for (int i = 0; i < frames.size(); i++) {
				int[] f = frames.get(i);
				painters.get(i).paint(p, f[0], f[1], f[2], f[3]);
			}
			return p;
		}

		/** Type 11 payload: u32 table length, the table, the PNG. */
		byte[] typeEleven(int... pal) {
			byte[] t = table();
			return new Out().i(t.length).a(t).a(png(pix(pal))).toByteArray();
		}
	}

	/** One frame per character code 32..126, drawn with a standard font; height = tallest ink over all glyphs. */
	static class Glyphs {
		final Sheet sheet = new Sheet();
		final int colour;
		int height;

		Glyphs(Font font, int colour) {
			this.colour = colour;
			BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY);
			FontMetrics fm = img.createGraphics().getFontMetrics(font);
			int cellH = fm.getAscent() + fm.getDescent(), top = cellH, bottom = 0;
			boolean[][][] ink = new boolean[95][][];
			for (int c = 32; c < 127; c++) {
				int w = Math.max(1, fm.charWidth(c));
				img = new BufferedImage(w, cellH, BufferedImage.TYPE_BYTE_GRAY);
				Graphics2D g = img.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
				g.setFont(font);
				g.setColor(Color.WHITE);
				g.drawString(String.valueOf((char) c), 0, fm.getAscent());
				ink[c - 32] = new boolean[cellH][w];
				for (int y = 0; y < cellH; y++) for (int x = 0; x < w; x++) if ((img.getRGB(x, y) & 0xFF) > 127) {
					ink[c - 32][y][x] = true;
					top = Math.min(top, y);
					bottom = Math.max(bottom, y + 1);
				}
			}
			height = bottom - top;
			for (boolean[][] g : ink) {
				final int t = top;
				sheet.add(g[0].length, height, 0, 0, (p, x, y, w, h) -> {
					for (int j = 0; j < h; j++) for (int i = 0; i < w; i++) if (g[t + j][i]) p.set(x + i, y + j, 1);
				});
			}
		}

		byte[] sheet() {
			return sheet.typeEleven(TRANSPARENT, colour);
		}
	}

	/** Menu box pieces, each a quadrant drawn four times around the screen centre (anchorX = width). */
	static byte[] menuBox(int smallHeight) {
		Sheet s = new Sheet();
		int half = SCREEN_W / 2 - 4;
		s.add(half, 16, half, 0, (p, x, y, w, h) -> p.rect(x, y + 6, w, 4, 1)); // 0: top and bottom edge of the box
		s.add(half, 88, half, 0, (p, x, y, w, h) -> p.rect(x, y, w, h, 2).rect(x, y, 2, h, 1)); // 1: box quarter
		s.add(SCREEN_W / 2, smallHeight + 8, SCREEN_W / 2, 0, (p, x, y, w, h) -> p.rect(x, y, w, h, 3).rect(x, y, w, 2, 1)); // 2: soft-key strip
		return s.typeEleven(TRANSPARENT, 0xE0B040, 0xA0000030, 0x302010);
	}

	/** Heroes 0-2 in one row, then the 'locked' overlay. */
	static Pix portraits() {
		Pix p = new Pix(128, 40, TRANSPARENT, colours(0, 0)[1], colours(1, 0)[1], colours(2, 0)[1], 0xE8B888, 0xA0202020, 0xFF101010);
		for (int i = 0; i < 3; i++) p.oval(i * 32 + 2, 16, 28, 32, i + 1).oval(i * 32 + 9, 2, 14, 16, 4);
		return p.rect(98, 2, 28, 36, 5).rect(106, 18, 12, 10, 6).rect(108, 12, 2, 6, 6).rect(114, 12, 2, 6, 6).rect(108, 10, 8, 2, 6);
	}

	/** HUD pieces 0-6 (Battlefield.paint): 6 is the top/bottom bar, 0/1 the level or timer box, 2 the lives box. */
	static byte[] hud(int bigHeight) {
		Sheet s = new Sheet();
		int half = SCREEN_W / 2, box = bigHeight + 2;
		Sheet.Painter boxPaint = (p, x, y, w, h) -> p.rect(x, y, w, h, 1).rect(x + 1, y + 1, w - 2, h - 2, 3);
		Sheet.Painter corner = (p, x, y, w, h) -> p.rect(x, y, w, 2, 1).rect(x, y, 2, h, 1);
		s.add(24, box, 12, -(bigHeight + 1), boxPaint); // 0: level box inside the visible top bar
		s.add(24, box, 12, -(bigHeight + 1), boxPaint); // 1: timer box (bonus rounds)
		s.add(24, box, 12, 0, boxPaint); // 2: lives box at the top of the bottom bar
		s.add(6, 6, half, 0, corner); // 3, 4, 5: corner and edge trims
		s.add(SCREEN_W, 1, half, 0, (p, x, y, w, h) -> p.rect(x, y, w, h, 1));
		s.add(6, 6, half, 0, corner);
		s.add(SCREEN_W, 2 * bigHeight + 4, half, 0, (p, x, y, w, h) -> p.rect(x, y, w, h, 2)); // 6: bar
		return s.typeEleven(TRANSPARENT, 0xE0B040, 0x202028, 0x503010);
	}

	/** Quarter of a round window in black: transparent inside the circle around the bottom-right corner. */
	static Pix spotlight(int r) {
		Pix p = new Pix(r, r, TRANSPARENT, 0xFF000000);
		for (int y = 0; y < r; y++) for (int x = 0; x < r; x++) if ((r - x) * (r - x) + (r - y) * (r - y) > (r - 2) * (r - 2)) p.set(x, y, 1);
		return p;
	}

	// ---------------------------------------------------------------- entities

	static int[] colours(int type, int variant) {
		float hue = type * 0.13f + variant * 0.17f;
		return new int[] { TRANSPARENT, Color.HSBtoRGB(hue, 0.6f, 0.85f) & 0xFFFFFF, Color.HSBtoRGB(hue, 0.7f, 0.35f) & 0xFFFFFF,
				type >= 11 ? 0xD0D0D0 : 0xE8B888 };
	}

	/**
	 * Frame table, paletted PNG, cell data and palettes of one type. Sprite frames of a figure:
	 * 0 standing, 1 walking, 2 weapon, 3 lying, 4 hurt. Cell frames: 0 stand, 1 walk, 2 wind-up,
	 * 3 blow (hit flag), 4 hurt, 5 down (invulnerable), 6 low blow (hit flag), 7 magic pose.
	 */
	static void entity(int t) {
		long[] k = ENTITY[t];
		Sheet s = new Sheet();
		byte[] cells;
		if (t == 13) cells = effects(s);
		else {
			boolean beast = t >= 11;
			int w = W[t], h = H[t], wl = beast ? 10 : t == 9 ? 16 : 14, lw = beast ? w + 4 : h, lh = beast ? h / 2 : w / 2 + 2;
			s.add(w, h, 0, 0, (p, x, y, fw, fh) -> figure(p, x, y, fw, fh, beast, false));
			s.add(w, h, 0, 0, (p, x, y, fw, fh) -> figure(p, x, y, fw, fh, beast, true));
			s.add(wl, beast ? 6 : 4, 0, 0, (p, x, y, fw, fh) -> p.rect(x, y, fw, fh, 3));
			s.add(lw, lh, 0, 0, (p, x, y, fw, fh) -> p.rect(x, y + 1, fw - 4, fh - 1, 1).oval(x + fw - 6, y, 6, 6, 3));
			s.add(w, h - 6, 0, 0, (p, x, y, fw, fh) -> figure(p, x, y, fw, fh, beast, false));
			int[][] frames = { { 0, 0, -w / 2, 0 }, { 0, 1, -w / 2, 0 }, { 0, 0, -w / 2, 0, 2, -w / 2 - wl + 3, h / 3 },
					{ 1, 2, w / 2 - 3, h / 3, 0, -w / 2, 0 }, { 0, 4, -w / 2, 6 }, { 4, 3, -lw / 2, h - lh },
					{ 1, 2, w / 2 - 3, 2 * h / 3, 1, -w / 2, 0 }, { 0, 0, -w / 2, 0, 2, -wl / 2, -4 } };
			// 24 sequences: 0 stand, 1-3 walk/run, 4-6 attacks, 7-9 hit, 10/11 knocked down and up, 12 dash
			// or throw, 13/14 mounting and riding, 15 jump, 16 magic, 17/18 jump attacks, 19/20 grabs,
			// 21 attack with steps, 22 end pose, 23 attack. Thieves and mounts get the short set.
			// Knock-downs (10) stay on the lying frame, which cannot be hit, so nobody is juggled in
			// the air. Attacks end on the standing frame, which carries no hit flag. Heroes wind up
			// faster than the rest.
			int u = t <= 2 ? 2 : 4;
			int[][] seqs = t == 6 || beast
					? new int[][] { { 0 }, { -3, 1, -3, 0 }, { -3, 1, -3, 0 }, { 1, 0 }, { -u, 2, -2, 3, 0 }, { -u, 2, -2, 3, 0 },
							{ -u, 2, -2, 3, 0 }, { -5, 4 }, { -5, 4 }, { -5, 4 }, { -15, 5 }, { -8, 5, -3, 4 }, { 2, 3, 0 }, { 1, 0 },
							{ 0 }, { 1 }, { 0 }, { -3, 3, 0 }, { -3, 3, 0 }, { -3, 3, 0 }, { -3, 3, 0 }, { 2, 3, 2 }, { 0 }, { -3, 3, 0 } }
					: new int[][] { { 0 }, { -3, 1, -3, 0 }, { -3, 1, -3, 0 }, { -2, 1, -2, 0 }, { -u, 2, -3, 3, 0 }, { -u, 2, -3, 3, 0 },
							{ -u, 2, -4, 3, 0 }, { -5, 4 }, { -5, 4 }, { -5, 4 }, { -15, 5 }, { -8, 5, -3, 4, 0 }, { -u, 2, -3, 3, 0 },
							{ 1, 0 }, { 0 }, { 1 }, { -8, 7, 0 }, { -6, 6, 1 }, { -6, 6, 1 }, { -u, 2, -3, 3, 0 }, { -u, 2, -3, 3, 0 },
							{ -2, 2, -3, 3, 2 }, { 7 }, { -u, 2, -3, 3, 0 } };
			if (t == 6 || beast) frames = java.util.Arrays.copyOf(frames, 6);
			cells = cells(frames, seqs);
		}
		int[] base = t == 13 ? new int[] { TRANSPARENT, 0xFF8020, 0x3060F0, 0x904020, 0xFFE040, 0x602080 } : colours(t, 0);
		put(k[0], 2, s.table());
		put(k[1], 2, png(s.pix(base)));
		put(k[2], 2, cells);
		if (k[3] != 0) {
			Out o = new Out();
			for (int v = 0; v < VARIANTS[t]; v++) {
				int[] c = colours(t, v);
				o.b(c.length);
				for (int rgb : c) o.b(rgb >> 16, rgb >> 8, rgb);
			}
			put(k[3], 2, o.toByteArray());
		}
	}

	/** A person (head, body, legs) or a four-legged beast facing right, filling w x h. */
	static void figure(Pix p, int x, int y, int w, int h, boolean beast, boolean stride) {
		if (beast) {
			int legs = h / 3, s = stride ? 2 : 0;
			p.oval(x, y + h / 4, w - 6, h - legs - h / 4 + 2, 1).oval(x + w - 10, y, 10, h / 2, 3);
			p.rect(x + 3 + s, y + h - legs, 3, legs, 2).rect(x + w - 12 - s, y + h - legs, 3, legs, 2);
		} else {
			int head = w / 2, legs = h * 2 / 5, body = h - head - legs + 2, s = stride ? 2 : 0;
			p.oval(x + w / 4, y, head, head, 3).rect(x + 1, y + head - 1, w - 2, body, 1);
			p.rect(x + w / 4 - s, y + h - legs, w / 4 + 1, legs, 2).rect(x + w / 2 + s, y + h - legs, w / 4 + 1, legs, 2);
		}
	}

	/**
	 * Type 13: flames, bombs, pots (seq 4), food (5), magic (6), the end-of-level item (9), the
	 * hidden-room marker (3) and the 'go' arrow (14). Sequence 1 is the breath: its hit-flagged
	 * frames give the reach.
	 */
	static byte[] effects(Sheet s) {
		s.add(8, 8, 0, 0, (p, x, y, w, h) -> p.oval(x, y, w, h, 1));
		s.add(10, 12, 0, 0, (p, x, y, w, h) -> p.oval(x, y + 2, w, h - 2, 2).rect(x + 3, y, 4, 3, 2));
		s.add(12, 8, 0, 0, (p, x, y, w, h) -> p.oval(x, y, w, h, 3).rect(x + w - 3, y + 3, 3, 2, 4));
		s.add(32, 32, 0, 0, (p, x, y, w, h) -> p.oval(x, y, w, h, 5).oval(x + 6, y + 6, w - 12, h - 12, 0));
		s.add(16, 6, 0, 0, (p, x, y, w, h) -> p.oval(x, y, w, h, 1));
		s.add(12, 12, 0, 0, (p, x, y, w, h) -> p.poly(4, x + 6, y, x + 8, y + 4, x + 12, y + 6, x + 8, y + 8, x + 6, y + 12, x + 4, y + 8, x, y + 6, x + 4, y + 4));
		s.add(16, 10, 0, 0, (p, x, y, w, h) -> p.poly(4, x, y + 3, x + 9, y + 3, x + 9, y, x + 16, y + 5, x + 9, y + 10, x + 9, y + 7, x, y + 7));
		int[][] frames = { { 0, 0, -4, 0 }, { 0, 1, -5, 0 }, { 0, 2, -6, 0 }, { 0, 3, -16, 0 }, { 1, 4, 0, 0 }, { 1, 4, 0, 0, 4, 14, 0 },
				{ 0, 5, -6, 0 }, { 0, 6, -18, 0 } };
		int[][] seqs = { { 0 }, { 4, 5, 5 }, { 0 }, { 3 }, { 1 }, { 2 }, { -2, 6, -2, 0 }, { 6 }, { 0 }, { 1 }, { 0, 6 }, { 6, 0 },
				{ -3, 6, 0 }, { -3, 6, 0 }, { 7 } };
		return cells(frames, seqs);
	}

	/** Actor.loadType data: frames {flags, (sprite, dx, dy)...}; sequences as RLE source bytes. */
	static byte[] cells(int[][] frames, int[][] seqs) {
		Out o = new Out().b(frames.length);
		for (int[] f : frames) {
			o.b((f.length - 1) / 3);
			for (int i = 1; i < f.length; i++) o.b(f[i]);
			o.b(f[0]);
		}
		o.b(seqs.length);
		for (int[] q : seqs) o.b(q.length).b(q);
		return o.toByteArray();
	}

	// ---------------------------------------------------------------- levels

	/**
	 * Spawn records: {2, wave, x} schedule entry; {12, x, feetY} hidden-room marker;
	 * {type, variant, hidden, host (types 3-5) or items (type 6), wave, x, feetY} for types 3-10.
	 * The last schedule entry has wave -1 and is never passed; waves below 0 live in the hidden room.
	 * At most four fighters (thieves aside) may be awake at once: only four get a slot, and one
	 * without a slot is never removed when it dies, so its wave or round would never end. A wave
	 * moves on once its awake fighters are down, so where a level holds more than four fighters
	 * the units of each wave stand at one x and wake together: one left waiting would wake later
	 * beside the next wave. Level 7, the hidden rooms and the Duel rounds (all awake at once) hold
	 * four or fewer.
	 */
	static final int[][][] SPAWNS = {
			{ { 2, 1, 420 }, { 2, 2, 760 }, { 2, 3, 1040 }, { 2, -1, 1300 }, { 12, 880, 124 },
					{ 3, 0, 0, 0, 1, 230, 112 }, { 6, 0, 0, 2, 1, 230, 136 }, { 4, 0, 0, 1, 1, 230, 120 }, { 10, 0, 0, 0, 1, 230, 100 },
					{ 5, 0, 0, 2, 2, 560, 128 }, { 6, 1, 0, 2, 2, 560, 104 }, { 7, 0, 0, 0, 2, 560, 120 }, { 3, 1, 1, 0, 2, 560, 140 },
					{ 8, 0, 0, 0, 3, 840, 104 }, { 4, 1, 0, 3, 3, 840, 132 }, { 5, 1, 0, 0, 3, 840, 100 }, { 10, 1, 0, 0, 3, 840, 144 },
					{ 9, 1, 0, 0, 4, 1200, 120 }, { 3, 2, 0, 0, 4, 1200, 100 }, { 10, 2, 0, 0, -1, 1380, 120 }, { 4, 2, 0, 0, -1, 1440, 104 } },
			{ { 2, 1, 400 }, { 2, 2, 760 }, { 2, 3, 1100 }, { 2, -1, 1400 }, { 3, 0, 0, 0, 1, 250, 120 }, { 6, 0, 0, 1, 1, 250, 136 },
					{ 3, 1, 0, 0, 1, 250, 100 }, { 4, 0, 0, 1, 2, 520, 124 }, { 5, 0, 0, 0, 2, 520, 108 }, { 6, 1, 0, 2, 2, 520, 140 },
					{ 7, 1, 0, 0, 3, 850, 120 }, { 10, 0, 0, 0, 3, 850, 100 }, { 3, 2, 0, 2, 3, 850, 136 }, { 8, 1, 0, 0, 4, 1200, 112 },
					{ 4, 1, 0, 0, 4, 1200, 132 } },
			{ { 2, 1, 380 }, { 2, 2, 700 }, { 2, 3, 1000 }, { 2, -1, 1240 }, { 5, 0, 0, 0, 1, 220, 110 }, { 6, 0, 0, 2, 1, 220, 140 },
					{ 3, 3, 0, 0, 1, 220, 124 }, { 4, 2, 0, 1, 2, 500, 120 }, { 10, 1, 0, 0, 2, 500, 100 }, { 3, 0, 1, 0, 2, 500, 140 },
					{ 7, 2, 0, 0, 3, 800, 112 }, { 5, 2, 0, 2, 3, 800, 132 }, { 6, 1, 0, 1, 3, 800, 100 }, { 8, 2, 0, 0, 4, 1100, 124 },
					{ 9, 0, 0, 0, 4, 1100, 110 } },
			{ { 2, 1, 400 }, { 2, 2, 700 }, { 2, 3, 950 }, { 2, -1, 1160 }, { 12, 600, 124 }, { 4, 3, 0, 0, 1, 250, 120 },
					{ 3, 5, 0, 0, 1, 250, 100 }, { 10, 2, 0, 0, 1, 250, 140 }, { 5, 1, 0, 3, 2, 520, 124 }, { 7, 0, 0, 0, 2, 520, 108 },
					{ 4, 4, 0, 1, 3, 800, 132 }, { 8, 0, 0, 0, 3, 800, 112 }, { 9, 1, 0, 0, 4, 1050, 120 }, { 3, 1, 0, 0, 4, 1050, 100 },
					{ 3, 4, 0, 0, -1, 1250, 120 }, { 5, 3, 0, 0, -1, 1320, 104 } },
			{ { 2, 1, 380 }, { 2, 2, 640 }, { 2, -1, 800 }, { 3, 2, 0, 0, 1, 220, 120 }, { 4, 5, 0, 0, 1, 220, 100 },
					{ 6, 1, 0, 1, 1, 220, 140 }, { 10, 0, 0, 0, 2, 500, 112 }, { 5, 3, 0, 2, 2, 500, 132 }, { 7, 1, 0, 0, 3, 700, 108 },
					{ 8, 1, 0, 0, 3, 700, 136 } },
			{ { 2, 1, 300 }, { 2, -1, 512 }, { 3, 3, 0, 0, 1, 200, 120 }, { 5, 2, 0, 0, 1, 200, 100 }, { 4, 1, 0, 1, 2, 380, 132 },
					{ 9, 0, 0, 0, 2, 380, 112 }, { 10, 2, 0, 0, 2, 380, 140 } },
			{ { 2, 1, 400 }, { 2, 2, 760 }, { 2, 3, 1100 }, { 2, -1, 1430 }, { 3, 4, 0, 0, 1, 250, 120 }, { 4, 2, 0, 0, 1, 250, 100 },
					{ 6, 0, 0, 2, 1, 250, 140 }, { 5, 0, 0, 1, 2, 520, 124 }, { 7, 2, 0, 0, 2, 520, 104 }, { 8, 0, 0, 0, 2, 520, 136 },
					{ 10, 1, 0, 0, 3, 850, 112 }, { 4, 3, 0, 3, 3, 850, 132 }, { 3, 5, 1, 0, 3, 850, 100 }, { 9, 1, 0, 0, 4, 1250, 120 },
					{ 5, 3, 0, 0, 4, 1250, 104 } },
			{ { 2, -1, 288 }, { 7, 1, 0, 0, 1, 150, 104 }, { 9, 1, 0, 0, 1, 220, 124 }, { 8, 2, 0, 0, 2, 250, 140 } },
			{ { 2, -1, 288 }, { 3, 0, 0, 0, 1, 110, 104 }, { 4, 0, 0, 0, 1, 140, 124 }, { 5, 0, 0, 0, 1, 165, 140 } },
			{ { 2, -1, 288 }, { 7, 0, 0, 0, 1, 110, 104 }, { 10, 0, 0, 0, 1, 140, 124 }, { 3, 1, 0, 0, 1, 165, 140 } },
			{ { 2, -1, 288 }, { 4, 1, 0, 1, 1, 110, 112 }, { 5, 1, 0, 0, 1, 130, 100 }, { 3, 2, 0, 0, 1, 150, 140 },
					{ 4, 3, 0, 0, 1, 170, 124 } },
			{ { 2, -1, 288 }, { 8, 0, 0, 0, 1, 100, 104 }, { 7, 1, 0, 0, 1, 120, 140 }, { 3, 3, 0, 0, 1, 140, 120 },
					{ 5, 2, 0, 2, 1, 160, 96 } },
			{ { 2, -1, 288 }, { 10, 1, 0, 0, 1, 110, 104 }, { 8, 1, 0, 0, 1, 140, 124 }, { 7, 2, 0, 0, 1, 165, 140 } },
			{ { 2, -1, 288 }, { 9, 1, 0, 0, 1, 100, 120 }, { 7, 0, 0, 0, 1, 125, 100 }, { 8, 2, 0, 0, 1, 150, 140 },
					{ 10, 2, 0, 0, 1, 170, 110 } } };
	/** Map width in 16-px columns for levels 0-6 and for the map shared by level 7 and the bonus rounds. */
	static final int[] COLS = { 100, 90, 78, 90, 50, 32, 90, 18 };
	static final int[] SKY = { 0x6090D0, 0xD09060, 0x70A0A0, 0xA070B0, 0x5080C0, 0x806060, 0x404070, 0x301020 };

	static void levels() {
		for (int l = 0; l < 14; l++) {
			int m = Math.min(l, 7);
			put(LEVEL[l][0], 2, map(COLS[m], m));
			put(LEVEL[l][1], 2, spawns(SKY[m], SPAWNS[l]));
			put(LEVEL[l][2], 1, png(tileset(m)));
		}
	}

	/**
	 * 10 rows: sky (tile 7) in rows 0-1, wall top (6) and wall (4/5) in rows 2-3, then six rows of
	 * walkable floor (tiles 1-3, below the walk limit 4) across the whole map.
	 */
	static byte[] map(int cols, int level) {
		Out o = new Out().b(cols, 10, 4);
		for (int r = 0; r < 10; r++) for (int c = 0; c < cols; c++)
			o.b(r < 2 ? 7 : r == 2 ? 6 : r == 3 ? (c % 6 == 3 ? 5 : 4) : 1 + (r + c + level) % 2 + (c % 9 == 4 && r == 7 ? 1 : 0));
		return o.toByteArray();
	}

	/** One row of 16x16 tiles: 0 dark, 1-3 floor, 4 wall, 5 wall with a door, 6 wall top, 7 open sky. */
	static Pix tileset(int level) {
		float hue = level * 0.12f;
		int floor = Color.HSBtoRGB(hue, 0.35f, 0.6f) & 0xFFFFFF, floor2 = Color.HSBtoRGB(hue, 0.35f, 0.5f) & 0xFFFFFF;
		int wall = Color.HSBtoRGB(hue + 0.5f, 0.3f, 0.45f) & 0xFFFFFF, dark = Color.HSBtoRGB(hue + 0.5f, 0.3f, 0.25f) & 0xFFFFFF;
		Pix p = new Pix(128, 16, TRANSPARENT, 0x101010, floor, floor2, wall, dark);
		p.rect(0, 0, 16, 16, 1).rect(16, 0, 16, 16, 2).rect(32, 0, 16, 16, 3).rect(48, 0, 16, 16, 2).rect(52, 6, 6, 4, 3);
		for (int i = 1; i < 4; i++) p.rect(i * 16, 15, 16, 1, 3).rect(i * 16 + 15, 0, 1, 16, 3);
		p.rect(64, 0, 32, 16, 4).rect(64, 7, 32, 2, 5).rect(71, 0, 2, 7, 5).rect(87, 9, 2, 7, 5).rect(83, 4, 10, 12, 5);
		return p.rect(96, 0, 16, 16, 5).rect(96, 0, 16, 3, 4);
	}

	static byte[] spawns(int sky, int[][] recs) {
		Out o = new Out().b(recs.length);
		for (int[] r : recs) {
			int t = r[0];
			if (t == 2) o.b(0).i(sky).b(r[1]).s(r[2]);
			else if (t == 12) o.b(10).s(r[1], r[2]);
			else {
				// The stored y is the top of frame 0: feet minus the body's (or the mount's) height.
				int h = t < 6 && r[3] > 0 ? H[r[3] == 1 ? 11 : 12] : H[t];
				o.b(t - 2, r[1], r[2]);
				if (t <= 6) o.b(r[3]);
				o.b(r[4]).s(r[5], r[6] - h);
			}
		}
		return o.toByteArray();
	}

	// ---------------------------------------------------------------- texts and sounds

	/** The 99 texts: '|' breaks a line; the four '#' of text 83 become name, vendor, version and support address. */
	static final String[] TEXTS = { "", "Yes", "No", "Back", "Exit", "Are you sure?", "Select", "OK", "Loading...", "Paused",
			"Main menu", "Resume", "Pause", "Play", "About", "Magic", "Score", "Game over", "High scores", "1st", "2nd", "3rd",
			"4th", "5th", "Reset data", "Enter your name", " = delete", "Lives lost", "Magic", "", "Continue", "New game",
			"GAME OVER", "Options", "Music", "Sound FX", "Sound", "Off", "", "", "", "Vibration", "On", "Duel", "Arcade",
			"Choose your fighter", "Warrior", "Amazon", "Dwarf", "A strong fighter with a long sword.",
			"Quick and agile, with the strongest magic.", "Short and tough, with a heavy hammer.",
			"Locked: finish Arcade mode with this fighter first.", "Congratulations", "This fighter can now play Duel mode!",
			"Difficulty", "Hard", "Normal", "Easy", "", "Round", "Your opponents", "Rounds", "The Village", "The Forest Road",
			"The Old Bridge", "The Eagle Cliffs", "The Turtle Shore", "The Castle Gate", "The Great Hall", "The Dark Throne",
			"Raiders have burnt your village. Follow them east.", "The road through the forest is full of bandits.",
			"Cross the old bridge before the guards close it.", "Climb the cliffs where the giants keep watch.",
			"The raiders camp by the sea. Drive them out.", "The castle gate is near. Fight your way in.",
			"The hall is crowded with the tyrant's best men.", "The tyrant waits on his throne. End this now!", "The End",
			"The tyrant is beaten and the land is free again.|Thank you for playing the game!",
			"You have been defeated.", "You won every round!", "#|By #|Version #|#", "Help", "Attack * Jump #",
			"Attack # Jump *", "Controls", "Items",
			"Move with the arrow keys or 2, 4, 6 and 8.|Attack and jump with the keys chosen in Controls.|Left soft key: magic.|Right soft key: pause.",
			"Fight through eight stages. Beat every enemy in sight to move on.",
			"Face round after round of opponents. Each round you win adds to your score.",
			"Kick the little thieves to make them drop blue pots. Each pot adds to your magic. Magic hits every enemy on screen.",
			"Blue pots fill your magic. Meat restores your health. Knock a rider off a beast and ride it yourself.",
			"Game mode", "Lives bonus", "", "", "" };

	static void texts() throws Exception {
		if (TEXTS.length != 99) throw new IllegalStateException("99 texts expected");
		Out o = new Out();
		for (String s : TEXTS) {
			byte[] b = s.getBytes(StandardCharsets.US_ASCII);
			o.b(b.length, b.length >> 8).a(b);
		}
		Files.write(OUT.resolve("cUItext_en.bin"), o.toByteArray());
	}

	/** Silent but valid: a one-track MIDI file of four seconds' rest, and AMR-NB files of NO_DATA frames. */
	static void sounds() throws Exception {
		byte[] track = new Out().b(0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20, 0x86, 0x00, 0xFF, 0x2F, 0).toByteArray();
		byte[] midi = new Out().a("MThd".getBytes()).i(6).s(0, 1, 96).a("MTrk".getBytes()).i(track.length).a(track).toByteArray();
		Files.write(OUT.resolve("menu.mid"), midi);
		Files.write(OUT.resolve("ingame.mid"), midi);
		String[] names = { "hit", "death_male", "death_female", "magic", "thud", "thump", "pick" };
		int[] ms = { 150, 830, 860, 1075, 420, 100, 270 };
		for (int i = 0; i < names.length; i++) {
			Out o = new Out().a("#!AMR\n".getBytes());
			for (int f = 0; f < ms[i] / 20; f++) o.b(0x7C);
			Files.write(OUT.resolve(names[i] + ".amr"), o.toByteArray());
		}
	}

	/** Big-endian writer. */
	static class Out extends ByteArrayOutputStream {
		Out b(int... v) {
			for (int x : v) write(x);
			return this;
		}

		Out s(int... v) {
			for (int x : v) b(x >> 8, x);
			return this;
		}

		Out i(int v) {
			return s(v >> 16, v);
		}

		Out a(byte[] d) {
			write(d, 0, d.length);
			return this;
		}
	}
}
