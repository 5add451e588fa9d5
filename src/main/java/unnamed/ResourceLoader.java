/*
 * Loads game resources from one packed file into a table keyed by integer id, and loads the UI
 * text for one language. start() takes an array of 64-bit keys and moves the inherited state from
 * 2 to 6. readChunk() then fills packData from the pack file in pieces of up to 1 MiB. Once
 * packLoaded is set, readResource() decodes the record a key points at into an Image, ByteSlice or
 * SpriteSheet. The getters and unload find entries by the low 32 bits of a key through the single
 * reused lookupKey.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ResourceLoader extends Ticker
{
	/**
	 * Scratch buffer that receives the text file in loadTexts and type-1 stream reads in
	 * readResource.
	 */
	public static byte[] sharedBuffer;

	public static String packName;

	public static String resPath;
	private static String packExt;
	private static String textExt;
	private static String[] languages;
	public static StringBuffer pathBuffer;

	/**
	 * Each key holds a byte offset into packData in its high 32 bits and a lookup id in its low 32
	 * bits.
	 */
	public long[] keys;
	public int keyIndex;

	private InputStream stream;
	private DataInputStream dataStream;

	private boolean packLoaded;

	public byte[] packData;
	public Hashtable resources;
	public IntKey lookupKey;
	public int retriesLeft;

	/**
	 * Next write position in packData; readChunk advances it until it equals packData.length.
	 */
	private int readOffset;
	private int readProgress;

	public static int textCount;
	public static int maskedTextIndex;
	public static NullTermString[] texts;

	public int languageIndex;

	public ResourceLoader()
	{
		readOffset = 0;
		// A value of -1 means no chunk has been read yet.
		readProgress = -1;
	}

	public final int release()
	{
		texts = null;
		resources = null;
		lookupKey = null;
		pathBuffer = null;
		packData = null;
		return 0;
	}

	public final Image getImage(long key)
	{
		lookupKey.value = (int) key;
		return ((Image) resources.get(lookupKey));
	}

	public final SpriteSheet getSpriteSheet(long key)
	{
		lookupKey.value = (int) key;
		return ((SpriteSheet) resources.get(lookupKey));
	}

	/**
	 * Returns -1 unless the state is 2, so loading cannot restart while state 6 is in progress.
	 */
	public final int start(long[] keys)
	{
		if (super.state == 0)
		{
			return -1;
		}
		if (super.state != 2)
		{
			return -1;
		}

		ByteUtil.gcAndPause();
		this.keys = keys;
		keyIndex = 0;
		super.state = 6;
		return 0;
	}

	public final ByteSlice getByteSlice(long key)
	{
		lookupKey.value = (int) key;
		return ((ByteSlice) resources.get(lookupKey));
	}

	/**
	 * Does nothing until packData has been allocated with the full pack size. Opens the stream
	 * once and keeps it open across calls.
	 */
	public final void readChunk()
	{
		if (packData == null)
		{
			return;
		}

		try
		{
			if (stream == null)
			{
				stream = this.getClass().getResourceAsStream(resPath + packName
						+ packExt);
			}

			int bytesReadQuant = 1048576;
			if (packData.length - readOffset < bytesReadQuant)
			{
				bytesReadQuant = packData.length - readOffset;
			}
			int bytesRead = -1;
			// A read of -1 or 0 counts as the end of the pack. The offset is forced to the full
			// length and packLoaded is set.
			if ((bytesRead = stream.read(packData, readOffset, bytesReadQuant)) == -1
					|| bytesRead == 0)
			{
				readProgress = 100;
				readOffset = packData.length;
				stream.close();
				packLoaded = true;
				return;
			} else
			{
				readOffset += bytesRead;
				// Percent read, for example length 2,000,001 and offset 1,000,000 gives
				// 100*2,000,000/1,000,000 = 200, then 10000/200 = 50.
				readProgress = 10000 / (100 * (packData.length - 1) / readOffset);
				// Steps keyIndex back one, undoing one step of key progress while bytes remain to
				// read.
				keyIndex--;
			}
		} catch (Exception e)
		{
			return;
		}
	}

	/**
	 * Returns the record's type byte, or -1 if the pack is not loaded yet. A record is a 4-byte
	 * size, a 4-byte id and a type byte, followed by size bytes of payload. Any exception is
	 * swallowed and the type read so far is returned.
	 */
	public final byte readResource(long key)
	{
		byte type = -1;

		try
		{
			if (packLoaded)
			{
				int idx = (int) (key >> 32);
				int resSize = ByteUtil.readInt(packData, idx);
				idx += 4;
				int resId = ByteUtil.readInt(packData, idx);
				idx += 4;
				type = packData[idx++];

				// Bit 64 is cleared and otherwise ignored.
				if ((type & 64) == 64)
				{
					type &= ~64;
				}

				// a set high bit means the pack stores a resource path instead of the data
				if ((type & 128) != 128)
				{
					switch (type)
					{
						case 1:
							Image img = Image.createImage(packData, idx,
									resSize);
							lookupKey.value = resId;
							resources.put(lookupKey, img);
							break;
						case 2:
						case 3:
						case 4:
						case 6:
						case 7:
							ByteSlice bsl = new ByteSlice();
							bsl.setData(packData, idx, resSize);
							lookupKey.value = resId;
							resources.put(lookupKey, bsl);
							break;
						case 11:
							int tableSize = ByteUtil.readInt(packData, idx);
							// The 4-byte table-size field is part of resSize, so the image length
							// is resSize - 4 - tableSize.
							resSize -= 4;
							idx += 4;

							short[] frameData = new short[tableSize / 2];
							for (int i = 0; i < tableSize / 2; i++)
							{
								frameData[i] = ByteUtil.readShort(packData, idx);
								idx += 2;
							}

							img = Image.createImage(packData, idx,
									resSize - tableSize);
							SpriteSheet spr = new SpriteSheet();
							spr.load(img, frameData);
							lookupKey.value = resId;
							resources.put(lookupKey, spr);
							break;
						default:
							break;
					}
				} else
				{
					// In this form the payload is a 4-byte file size followed by resSize - 4 path
					// characters, appended to whatever pathBuffer already holds.
					type &= 127;
					int fileSize = ByteUtil.readInt(packData, idx);
					idx += 4;
					int mark = resPath.length();

					for (int i = 0; i < resSize - 4; i++)
					{
						pathBuffer.append((char) packData[idx++]);
					}

					String path = pathBuffer.toString();
					if (type == 1)
					{
						Image img = Image.createImage(path);
						lookupKey.value = resId;
						resources.put(lookupKey, img);
						System.gc();
					} else
					{
						stream = this.getClass().getResourceAsStream(path);
						if (stream == null)
						{
							ByteUtil.gcAndPause();
						}
						dataStream = new DataInputStream(stream);
						DataInputStream inputStream = dataStream;

						switch (type)
						{
							case 1:
								inputStream.readFully(sharedBuffer, 0,
										fileSize);
								Image img = Image.createImage(sharedBuffer, 0,
										fileSize);
								lookupKey.value = resId;
								resources.put(lookupKey, img);
								System.gc();
								break;
							case 2:
							case 3:
							case 4:
							case 6:
							case 7:
								byte[] data = new byte[fileSize];
								inputStream.readFully(data, 0,
										fileSize);

								ByteSlice bSlice = new ByteSlice();
								bSlice.setData(data,
										0, fileSize);
								System.gc();
								lookupKey.value = resId;
								resources.put(lookupKey, bSlice);
								break;
							case 11:
								int tableSize = inputStream.readInt();
								fileSize -= 4;
								byte[] table = new byte[tableSize];
								inputStream.readFully(table, 0,
										tableSize);
								int imageSize = fileSize - tableSize;

								byte[] imageData = new byte[imageSize];
								inputStream.readFully(imageData, 0,
										imageSize);
								img = Image.createImage(imageData,
										0, imageSize);
								short[] frameData = new short[tableSize / 2];
								for (int i = 0; i < tableSize / 2; i++)
								{
									frameData[i] = ByteUtil.readShort(table,
											i << 1);
								}
								SpriteSheet spr = new SpriteSheet();
								spr.load(img, frameData);
								lookupKey.value = resId;
								resources.put(lookupKey, spr);
								break;
							default:
								break;
						}
						stream.close();
						stream = null;
					}

					// Cuts off everything from index resPath.length() onward; delete clips the end
					// index to the buffer length.
					pathBuffer.delete(mark, 128 - mark);
				}
			}
		} catch (Exception e)
		{

		}

		return type;
	}

	public final void appendKeys(long[] extraKeys)
	{
		long[] newKeys = new long[keys.length + extraKeys.length];
		System.arraycopy(keys, 0, newKeys, 0, keys.length);
		System.arraycopy(extraKeys, 0, newKeys, keys.length, extraKeys.length);
		keys = newKeys;
	}

	/**
	 * Keys whose high half is -1 carry no pack offset and are skipped.
	 */
	public final int unloadKeys(long[] ids)
	{
		int idx;
		for (idx = 0; idx < ids.length; idx++)
		{
			if ((int) (ids[idx] >> 32) != -1)
			{
				unload(ids[idx]);
			}

		}
		return 0;
	}

	/**
	 * Returns -1 when no entry with that low-32-bit id exists.
	 */
	public final int unload(long id)
	{
		lookupKey.value = (int) id;
		if (resources.remove(lookupKey) == null)
		{
			return -1;
		}
		return 0;
	}

	/**
	 * In state 6 the result is 3/4 key progress plus 1/4 read progress. For example, 5 keys at
	 * keyIndex 2 give 10000/(400/2) = 50, then 50/4*3 = 36, plus readProgress/4.
	 */
	public final int getProgress()
	{
		int ret = 0;
		if (super.state == 2)
		{
			ret = 100;
		} else if (super.state == 6)
		{
			if (keys.length > 0 && keyIndex > 0)
			{
				int keyProgress = 10000 / (100 * (keys.length - 1) / keyIndex);
				ret = (keyProgress / 4) * 3 + readProgress / 4;
			}
		}

		return ret;
	}

	public final void loadTexts()
	{
		// Each entry is a little-endian 16-bit length followed by that many bytes; bytes 0x05 0x00
		// give length 5. A parse error stops the loop and leaves the remaining entries null.
		texts = new NullTermString[textCount];
		int run = 0;
		short len = 0;
		String filename = "cUItext_" + languages[languageIndex] + textExt;
		readFile(sharedBuffer, filename);
		// each text is stored as a little-endian 16-bit length followed by its bytes
		try
		{
			for (int i = 0; i < textCount; i++)
			{
				len = (short) ((sharedBuffer[run] & 255) + ((sharedBuffer[run + 1] & 255) << 8));
				run += 2;
				texts[i] = new NullTermString(sharedBuffer, run, len);
				run += len;
			}
		}
		catch (Exception e)
		{
		}
		// replaceBytes is called on the masked text with '#' as the pattern, passing the
		// upper-cased app name, vendor, version as is, and upper-cased support address, in that
		// order.
		byte[] toChange = new byte[1];
		toChange[0] = '#';
		String s = GameCanvasBase.appName.toUpperCase();
		texts[maskedTextIndex].replaceBytes(s.getBytes(), toChange);
		s = GameCanvasBase.appVendor.toUpperCase();
		texts[maskedTextIndex].replaceBytes(s.getBytes(), toChange);
		s = GameCanvasBase.appVersion;
		texts[maskedTextIndex].replaceBytes(s.getBytes(), toChange);
		s = GameCanvasBase.supportAddress.toUpperCase();
		texts[maskedTextIndex].replaceBytes(s.getBytes(), toChange);
		ByteUtil.gcAndPause();
	}

	/**
	 * Returns 0 after a single read call, which may fill less than the buffer; -3 if that read
	 * throws; -4 if opening or closing throws.
	 */
	private final int readFile(byte[] result, String filename)
	{
		int read;
		try
		{
			InputStream input = this.getClass().getResourceAsStream(resPath + filename);
			DataInputStream inputStream = new DataInputStream(input);
			try
			{
				inputStream.read(result);
				read = 0;
			} catch (Exception e)
			{
				read = -3;
			}
			inputStream.close();
		} catch (Exception e)
		{
			read = -4;
		}
		return read;
	}

	static
	{
		resPath = "/res/";
		packName = "M_3D";

		packExt = ".spg";
		textExt = ".bin";

		// Indexed by languageIndex to pick the text file suffix.
		languages = new String[]
		{ "en", "fr", "it", "de", "es", "nl", "pt" };
	}
}
