// Stand-in replacement for the outside com.misc library (not available): only what the app calls.
package com.misc.objc;

import java.io.Serializable;

public class NSRange implements Serializable {
	public final int location;
	public final int length;

	public NSRange(int location, int length) {
		this.location = location;
		this.length = length;
	}

	public static NSRange MakeNsRange(int location, int length) {
		return new NSRange(location, length);
	}
}
