// Stand-in replacement for the outside com.misc library (not available): only what the app calls.
package com.misc;

import java.util.Arrays;

/** Little-endian byte helpers in the style of libc. */
public class LibcMisc {
	public static short get_short(byte[] b, int off) {
		return (short) ((b[off] & 0xff) | (b[off + 1] << 8));
	}

	public static int get_int(byte[] b, int off) {
		return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8) | ((b[off + 2] & 0xff) << 16) | (b[off + 3] << 24);
	}

	/** All the little-endian shorts from off to the end of b. */
	public static short[] get_short_array(byte[] b, int off) {
		short[] result = new short[(b.length - off) / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = get_short(b, off + 2 * i);
		}
		return result;
	}

	public static void memset(byte[] b, int value, int len) {
		Arrays.fill(b, 0, len, (byte) value);
	}

	/** Writes value little-endian in len bytes at offset 0. */
	public static void memcpy(byte[] dst, int value, int len) {
		memcpy(dst, 0, value, len);
	}

	/** Writes value little-endian in len bytes at dstOff (bytes past the fourth repeat the sign). */
	public static void memcpy(byte[] dst, int dstOff, int value, int len) {
		for (int i = 0; i < len; i++) {
			dst[dstOff + i] = (byte) (i < 4 ? value >> (8 * i) : value >> 31);
		}
	}

	public static void memcpy(byte[] dst, int dstOff, byte[] src, int srcOff, int len) {
		System.arraycopy(src, srcOff, dst, dstOff, len);
	}

	/** 0 when equal, else negative or positive like the first differing (unsigned) bytes. */
	public static int memcmp(byte[] a, int aOff, byte[] b, int bOff, int len) {
		for (int i = 0; i < len; i++) {
			int d = (a[aOff + i] & 0xff) - (b[bOff + i] & 0xff);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	/** The four bytes at off as a dotted IPv4 address. */
	public static String get_string(byte[] b, int off) {
		return (b[off] & 0xff) + "." + (b[off + 1] & 0xff) + "." + (b[off + 2] & 0xff) + "." + (b[off + 3] & 0xff);
	}
}
