/*
 * Configuration error with a fixed message saying no Router was specified.
 */
package com.dallanex.exception;

public class RouterAttrException extends ConfigException {
	private static final long serialVersionUID = 6130773816025406779L;
	public RouterAttrException() {
		super("没有指定Router");
	}
}
