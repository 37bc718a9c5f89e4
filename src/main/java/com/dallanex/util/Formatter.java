/*
 * Pads or cuts strings to a fixed column width using String.format.
 */
package com.dallanex.util;

/**
 * 定宽格式化工具
 */
public class Formatter {
	/**
	 * 左对齐,不足宽度以空格补齐
	 */
	public static String fmtStrL(String s, int width) {
		return lalign(s, width);
	}

	/**
	 * 数字右对齐,占8列
	 */
	public static String fmtNumR(long n) {
		return ralign(String.valueOf(n), 8);
	}

	/**
	 * 左对齐,以空格补齐或截为定宽
	 */
	public static String lalign(String s, int width) {
		// The string is padded on the right and then cut from the left end; for example, ("ab", 4)
		// gives "ab  " and ("abcdef", 4) gives "abcd".
		String f = String.format("%-" + width + "s", s);
		return f.substring(0, width);
	}

	/**
	 * 右对齐,以空格补齐或截为定宽
	 */
	public static String ralign(String s, int width) {
		// The string is padded on the left and the rightmost width characters are kept; for
		// example, ("abcdef", 4) gives "cdef".
		String f = String.format("%" + width + "s", s);
		return f.substring(f.length() - width);
	}
}
