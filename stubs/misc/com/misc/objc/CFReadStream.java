// Stand-in replacement for the outside com.misc library (not available): only what the app calls.
package com.misc.objc;

/** The reading half of a stream pair; see CFStream. */
public class CFReadStream extends CFStream {
	public CFReadStream() {
	}
}
