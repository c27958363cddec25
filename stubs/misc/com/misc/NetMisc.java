// Stand-in replacement for the outside com.misc library (not available): only what the app calls.
package com.misc;

public class NetMisc {
	/** Swaps the two bytes. */
	public static short ntohs(short value) {
		return Short.reverseBytes(value);
	}
}
