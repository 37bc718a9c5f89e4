/*
 * Reply message built from a header, as Request.getResponse does.
 */
package com.dallanex.v2.mpsp2;

public class Response extends UmopMessage {

	private static final long serialVersionUID = -2207706249580768748L;

	protected Response(Umop32Header header) {
		super(header);
	}

}
