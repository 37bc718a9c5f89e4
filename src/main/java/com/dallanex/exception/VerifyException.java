/*
 * Checked validation failure holding a code and a text, returned apart by the getters; the message
 * joins them, so code E01 with text bad gives bad[E01].
 */
package com.dallanex.exception;

/**
 * <p>
 * 校验异常
 */
public class VerifyException extends Exception {
	private static final long serialVersionUID = -700066503385462729L;
	private final String errCode;
	private final String errMsg;

	public VerifyException(String rcode, String memo) {
		super(memo + "[" + rcode + "]");
		this.errCode = rcode;
		this.errMsg = memo;
	}

	public String getErrCode() {
		return errCode;
	}

	public String getErrMesssage() {
		return errMsg;
	}

}
