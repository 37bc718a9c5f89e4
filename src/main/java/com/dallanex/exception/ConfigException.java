/*
 * Checked configuration failure, built from a message or wrapping another throwable as cause.
 */
package com.dallanex.exception;

public class ConfigException extends Exception {
	private static final long serialVersionUID = 8741935301816678161L;

	public ConfigException(String msg) {
		super(msg);
	}
	public ConfigException(Throwable t) {
		super(t);
	}
}
