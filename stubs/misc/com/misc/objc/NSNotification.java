// Stand-in replacement for the outside com.misc library (not available): only what the app calls.
package com.misc.objc;

public class NSNotification {
	private final String name;
	private final Object object;
	private final NSDictionary userInfo;

	public NSNotification(String name, Object object, NSDictionary userInfo) {
		this.name = name;
		this.object = object;
		this.userInfo = userInfo;
	}

	public String name() {
		return name;
	}

	public Object object() {
		return object;
	}

	/** null when the notification was posted without a map. */
	public NSDictionary userInfo() {
		return userInfo;
	}
}
