// Stand-in replacement for the outside com.misc library (not available): only what the app calls.
package com.misc.objc;

import java.io.Serializable;

/** Only declared as a field type by the app. */
public class NSMutableArray implements Serializable {
	public NSMutableArray() {
	}
}
