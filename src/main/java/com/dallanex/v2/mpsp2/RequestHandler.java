/*
 * Callback interface that takes one Request through doRequest.
 */
package com.dallanex.v2.mpsp2;

public interface RequestHandler {
	void doRequest(Request req);
}
