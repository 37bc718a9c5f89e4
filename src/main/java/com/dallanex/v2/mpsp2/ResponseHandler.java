/*
 * Callback interface that takes one Response through doResponse.
 */
package com.dallanex.v2.mpsp2;

public interface ResponseHandler {
	void doResponse(Response res);
}
