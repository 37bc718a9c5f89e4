/*
 * Callback interface that takes the Request passed to onTimeout.
 */
package com.dallanex.v2.mpsp2;

public interface ResponseTimeoutHandler {
	void onTimeout(Request req);
}
