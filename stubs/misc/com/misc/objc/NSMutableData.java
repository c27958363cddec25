// Stand-in replacement for the outside com.misc library (not available): only what the app calls.
package com.misc.objc;

import java.io.Serializable;
import java.util.Arrays;

/** A growable byte buffer; the data always starts at index 0 of mutableBytes(). */
public class NSMutableData implements Serializable {
	private byte[] data = new byte[0];
	private int length;

	public NSMutableData() {
	}

	public void appendBytes(byte[] bytes, int length) {
		replaceBytesInRange(NSRange.MakeNsRange(this.length, 0), bytes, length);
	}

	/** The backing array, possibly longer than length(). */
	public byte[] mutableBytes() {
		return data;
	}

	public int length() {
		return length;
	}

	/** Replaces the range with the first replacementLength bytes of replacement (null and 0 remove it). */
	public void replaceBytesInRange(NSRange range, byte[] replacement, int replacementLength) {
		int end = range.location + range.length;
		int newLength = length - range.length + replacementLength;
		if (newLength > data.length) {
			data = Arrays.copyOf(data, Math.max(newLength, Math.max(256, data.length * 2)));
		}
		System.arraycopy(data, end, data, range.location + replacementLength, length - end);
		if (replacementLength > 0) {
			System.arraycopy(replacement, 0, data, range.location, replacementLength);
		}
		length = newLength;
	}

	/** Empties the data. */
	public void release() {
		data = new byte[0];
		length = 0;
	}
}
