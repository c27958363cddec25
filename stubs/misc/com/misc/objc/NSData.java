// Stand-in replacement for the outside com.misc library (not available): only what the app calls.
package com.misc.objc;

import java.io.Serializable;
import java.util.Arrays;

/** An immutable copy of some bytes. */
public class NSData implements Serializable {
	private final byte[] bytes;

	public NSData(byte[] bytes, int offset, int length) {
		this.bytes = Arrays.copyOfRange(bytes, offset, offset + length);
	}

	public static NSData dataWithBytes(byte[] bytes, int offset, long length) {
		return new NSData(bytes, offset, (int) length);
	}

	/** A copy of exactly length() bytes. */
	public byte[] bytes() {
		return bytes.clone();
	}

	public int length() {
		return bytes.length;
	}
}
