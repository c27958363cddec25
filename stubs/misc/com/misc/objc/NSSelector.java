// Stand-in replacement for the outside com.misc library (not available): only what the app calls.
package com.misc.objc;

/** Names a public method taking one NSNotification. */
public class NSSelector {
	private final String name;

	public NSSelector(String name) {
		this.name = name;
	}

	public String name() {
		return name;
	}
}
