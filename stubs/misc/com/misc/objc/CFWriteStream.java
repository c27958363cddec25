// Stand-in replacement for the outside com.misc library (not available): only what the app calls.
package com.misc.objc;

/** The writing half of a stream pair; see CFStream. */
public class CFWriteStream extends CFStream {
	public CFWriteStream() {
	}
}
