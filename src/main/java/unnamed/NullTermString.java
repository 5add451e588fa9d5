/*
 * Stores text as a byte array with one extra zero byte at the end. The constructors copy the text
 * bytes into an array one longer than the text. replaceBytes swaps the first match of a pattern
 * for other bytes, and toString decodes the bytes up to the first zero.
 */
package unnamed;

public final class NullTermString {

	private byte[] data;

	public NullTermString() {
	}

	public NullTermString(byte[] source, int offset, int length) {
		this.data = new byte[length + 1];
		System.arraycopy(source, offset, this.data, 0, length);
	}

	public NullTermString(byte[] source) {
		int length;

		// The copy stops at the first zero byte or at the end of source. For example, {65, 66, 0,
		// 67} copies two bytes into a three-byte array.
		for(length = 0; length < source.length && source[length] != 0; ++length) {
			;
		}

		this.data = new byte[length + 1];
		System.arraycopy(source, 0, this.data, 0, length);
	}

	public final byte[] getData() {
		return this.data;
	}

	public final void replaceBytes(byte[] replacement, byte[] pattern) {
		int matched = 0;

		int position;
		int start;
		for(position = 0; position < this.data.length; ++position) {
			if(this.data[position] == pattern[matched]) {
				++matched;
				if(matched >= pattern.length) {
					break;
				}
			} else {
				// The search goes on from the byte after the partial match's start.
				position -= matched;
				matched = 0;
			}
		}

		if(position >= this.data.length) {
			start = -1;
		} else {
			// The loop breaks with position on the last matched byte, so a 3-byte pattern ending
			// at 7 gives start 5.
			start = position - (pattern.length - 1);
		}

		if(start != -1) {
			byte[] result = new byte[this.data.length - pattern.length + replacement.length];
			System.arraycopy(this.data, 0, result, 0, start);
			System.arraycopy(replacement, 0, result, start, replacement.length);
			// The tail after the match, terminator included, is copied in after the replacement.
			System.arraycopy(this.data, start + pattern.length, result, start + replacement.length, result.length - (start + replacement.length));
			this.data = result;
		}
	}

	public final String toString() {
		byte[] bytes = this.data;

		int length;
		for(length = 0; bytes[length] != 0; ++length) {
			;
		}

		return new String(bytes, 0, length);
	}

	public final int length() {
		// The terminator is counted, so two text bytes give 3.
		return this.data.length;
	}
}
