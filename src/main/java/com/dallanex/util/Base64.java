/*
 * Encodes bytes as standard Base64 text using the JDK encoder.
 */
package com.dallanex.util;

/**
 * Base64编码
 */
public class Base64 {
	public static String encode(byte[] bs) {
		return java.util.Base64.getEncoder().encodeToString(bs);
	}
}
