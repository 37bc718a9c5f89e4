/*
 * Collects test statistics in static fields: a message count, the first and last message with
 * their times, and a running minimum, maximum and total for each of the transfer, reqNres and
 * handle measurements. The writers are synchronized on the class and the readers are not. reset
 * restores every field to its starting value, and testCount is left for subclasses to supply.
 */
package com.dallanex.v2.mpsp2;

/**
 * 仅供测试使用
 */
public abstract class TestSupport {

	public abstract int testCount();

	/**
	 * Minimum fields start at Long.MAX_VALUE and maximum fields at Long.MIN_VALUE, so the first
	 * sample replaces both: sample 12 sets the minimum and the maximum to 12.
	 */
	public static void reset() {
		count = 0;
		firstTime = 0;
		lastTime = 0;
		first = null;
		last = null;
		transferMin = Long.MAX_VALUE;
		transferMax = Long.MIN_VALUE;
		transferAll = 0;
		reqNresMin = Long.MAX_VALUE;
		reqNresMax = Long.MIN_VALUE;
		reqNresAll = 0;
		handleMin = Long.MAX_VALUE;
		handleMax = Long.MIN_VALUE;
		handleAll = 0;
	}

	/**
	 * These start at 0; setLastTime overwrites lastTime on every call, with no comparison.
	 */
	private static long count = 0, firstTime = 0, lastTime = 0;

	private static UmopMessage first = null, last = null;

	private static long transferMin = Long.MAX_VALUE;

	private static long transferMax = Long.MIN_VALUE;

	private static long transferAll = 0;

	private static long reqNresMin = Long.MAX_VALUE;

	private static long reqNresMax = Long.MIN_VALUE;

	private static long reqNresAll = 0;

	private static long handleMin = Long.MAX_VALUE;

	private static long handleMax = Long.MIN_VALUE;

	private static long handleAll = 0;

	public static long getCount() {
		return count;
	}

	public static synchronized void addCount() {
		count++;
	}

	public static long getFirstTime() {
		return firstTime;
	}

	public static long getLastTime() {
		return lastTime;
	}

	public static synchronized void setLastTime(long lastTime) {
		TestSupport.lastTime = lastTime;
	}

	public static UmopMessage getFirst() {
		return first;
	}

	public static synchronized boolean setFirst(UmopMessage first,
			long firstTime) {
		// A firstTime of 0 means unset, so only the first call after reset records. A call that
		// passes 0 records its message but leaves the slot open for the next call.
		if (TestSupport.firstTime == 0) {
			TestSupport.firstTime = firstTime;
			TestSupport.first = first;
			return true;
		}
		return false;
	}

	public static UmopMessage getLast() {
		return last;
	}

	public static synchronized void setLast(UmopMessage last) {
		TestSupport.last = last;
	}

	public static long getTransferMin() {
		return transferMin;
	}

	public static synchronized void setTransferMin(long transferMin) {
		// Only lowers the stored minimum; the reqNres and handle minimum setters follow the same
		// rule, and the maximum setters only raise.
		if (TestSupport.transferMin > transferMin)
			TestSupport.transferMin = transferMin;
	}

	public static long getTransferMax() {
		return transferMax;
	}

	public static synchronized void setTransferMax(long transferMax) {
		if (TestSupport.transferMax < transferMax)
			TestSupport.transferMax = transferMax;
	}

	public static long getTransferAll() {
		return transferAll;
	}

	/**
	 * Adds the sample to a running total that only reset clears; the reqNres and handle totals
	 * work the same way.
	 */
	public static synchronized void addTransferAll(long transferAll) {
		TestSupport.transferAll += transferAll;
	}

	public static long getReqNresMin() {
		return reqNresMin;
	}

	public static synchronized void setReqNresMin(long reqNresMin) {
		if (TestSupport.reqNresMin > reqNresMin)
			TestSupport.reqNresMin = reqNresMin;
	}

	public static long getReqNresMax() {
		return reqNresMax;
	}

	public static synchronized void setReqNresMax(long reqNresMax) {
		if (TestSupport.reqNresMax < reqNresMax)
			TestSupport.reqNresMax = reqNresMax;
	}

	public static long getReqNresAll() {
		return reqNresAll;
	}

	public static synchronized void addReqNresAll(long reqNresAll) {
		TestSupport.reqNresAll += reqNresAll;
	}

	public static long getHandleMin() {
		return handleMin;
	}

	public static synchronized void setHandleMin(long handleMin) {
		if (TestSupport.handleMin > handleMin)
			TestSupport.handleMin = handleMin;
	}

	public static long getHandleMax() {
		return handleMax;
	}

	public static synchronized void setHandleMax(long handleMax) {
		if (TestSupport.handleMax < handleMax)
			TestSupport.handleMax = handleMax;
	}

	public static long getHandleAll() {
		return handleAll;
	}

	public static synchronized void addHandleAll(long handleAll) {
		TestSupport.handleAll += handleAll;
	}

}
