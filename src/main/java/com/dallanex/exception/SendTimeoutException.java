/*
 * IOException for a send that timed out, with a fixed default message or a caller-supplied one.
 */
package com.dallanex.exception;

import java.io.IOException;

public class SendTimeoutException extends IOException {
	private static final long serialVersionUID = -5207197260679734068L;
	public SendTimeoutException() {
		super("发送超时");
	}
	public SendTimeoutException(String msg) {
		super(msg);
	}
}
