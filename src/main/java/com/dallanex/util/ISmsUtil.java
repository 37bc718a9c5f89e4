/*
 * Declares sending a text message to one number, or a batch given as two parallel arrays, with
 * failures reported as IOException.
 */
package com.dallanex.util;

import java.io.IOException;

/**
 * 短信发送接口
 */
public interface ISmsUtil {
	void sendSms(String dstid, String msgcon) throws IOException;

	void sendSms(String[] dstid, String[] msgcon) throws IOException;
}
