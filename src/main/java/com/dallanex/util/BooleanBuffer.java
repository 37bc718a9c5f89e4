/*
 * Holds one mutable boolean in a volatile field, so a value set by one thread is seen by readers
 * on other threads.
 */
package com.dallanex.util;

/**
 * 可变的布尔值,可作为锁对象等待和通知
 */
public class BooleanBuffer {
	private volatile boolean value;

	public BooleanBuffer(boolean value) {
		this.value = value;
	}

	public boolean isTrue() {
		return value;
	}

	public boolean isFalse() {
		return !value;
	}

	public void setTrue() {
		value = true;
	}

	public void setFalse() {
		value = false;
	}
}
