/*
 * Converts between big-endian byte arrays and short, int and long values, and renders bytes as
 * hexadecimal text.
 */
package com.dallanex.util;

/**
 * 字节工具,整数按网络字节序(高位在前)
 */
public class ToolBox {
	public static short b2short(byte[] bs, int off) {
		// Each byte is masked with 0xFF before shifting so a negative byte does not sign-extend
		// into the higher bits.
		return (short) (((bs[off] & 0xFF) << 8) | (bs[off + 1] & 0xFF));
	}

	public static int b2int(byte[] bs, int off) {
		return ((bs[off] & 0xFF) << 24) | ((bs[off + 1] & 0xFF) << 16) | ((bs[off + 2] & 0xFF) << 8) | (bs[off + 3] & 0xFF);
	}

	public static long b2long(byte[] bs) {
		// The low half is masked to 32 unsigned bits; otherwise a negative low int would set every
		// bit of the high half.
		return ((long) b2int(bs, 0) << 32) | (b2int(bs, 4) & 0xFFFFFFFFL);
	}

	public static byte[] short2b(short s) {
		return new byte[] { (byte) (s >> 8), (byte) s };
	}

	public static byte[] int2b(int i) {
		return new byte[] { (byte) (i >> 24), (byte) (i >> 16), (byte) (i >> 8), (byte) i };
	}

	public static byte[] long2b(long l) {
		byte[] bs = new byte[8];
		System.arraycopy(int2b((int) (l >> 32)), 0, bs, 0, 4);
		System.arraycopy(int2b((int) l), 0, bs, 4, 4);
		return bs;
	}

	/** 大写十六进制 */
	public static String b2HEX(byte[] bs) {
		return b2hex(bs).toUpperCase();
	}

	/** 小写十六进制 */
	public static String b2hex(byte[] bs) {
		StringBuilder sb = new StringBuilder(bs.length * 2);
		for (byte b : bs) {
			// The high and low four bits each become one digit; for example, (byte) 0xAB is -85,
			// (-85 >> 4) & 0xF is 0xA, and the byte is written as "ab".
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}
}
