// Stand-in replacement for the outside com.misc library (not available): only what the app calls.
package com.misc.objc;

import java.util.HashMap;
import java.util.Map;

public class NSDictionary extends HashMap<Object, Object> {
	public NSDictionary() {
	}

	public NSDictionary(Object key, Object value) {
		put(key, value);
	}

	public NSDictionary(Map<?, ?> map) {
		super(map);
	}

	public Object objectForKey(Object key) {
		return get(key);
	}
}
