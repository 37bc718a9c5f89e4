/*
 * Configuration error with a fixed message saying no Handler was specified.
 */
package com.dallanex.exception;

public class HandlerAttrException extends ConfigException {
	private static final long serialVersionUID = 4799192336972426442L;
	public HandlerAttrException() {
		super("没有指定Handler");
	}
}
