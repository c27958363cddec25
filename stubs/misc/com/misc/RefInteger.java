// Stand-in replacement for the outside com.misc library (not available): only what the app calls.
package com.misc;

import java.io.Serializable;

/** A mutable int passed by reference. */
public class RefInteger implements Serializable {
	private int value;

	public RefInteger(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
