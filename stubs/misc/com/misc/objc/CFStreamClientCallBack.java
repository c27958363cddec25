// Stand-in replacement for the outside com.misc library (not available): only what the app calls.
package com.misc.objc;

/** Receives stream events on the run loop thread. */
public interface CFStreamClientCallBack {
	void excute(CFStream stream, int eventType, Object clientCallBackInfo);
}
