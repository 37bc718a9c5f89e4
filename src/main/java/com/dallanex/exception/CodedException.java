/*
 * IOException subtype; the cause-only constructor leaves the message null and attaches the cause
 * through initCause.
 */
package com.dallanex.exception;

import java.io.IOException;

public class CodedException extends IOException {
	private static final long serialVersionUID = 1111903450594032044L;
	public CodedException(String msg) {
		super(msg);
	}
	public CodedException(Exception cause) {
		initCause(cause);
	}
}
