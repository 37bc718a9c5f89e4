/*
 * Configuration error with a fixed message saying no Message was specified.
 */
package com.dallanex.exception;

public class MessageAttrException extends ConfigException {
	private static final long serialVersionUID = 3986580184206830209L;
	public MessageAttrException() {
		super("没有指定Message");
	}
}
