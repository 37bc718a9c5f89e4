/*
 * Gives process-wide eight-digit, zero-padded serial numbers; the first call returns "00000001",
 * and the counter is reduced modulo 100000000.
 */
package com.dallanex.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 流水号生成器
 */
public class Serial {
	private static final AtomicInteger seq = new AtomicInteger();

	/** 下一个8位流水号 */
	public static String next8() {
		return String.format("%08d", seq.incrementAndGet() % 100000000);
	}
}
