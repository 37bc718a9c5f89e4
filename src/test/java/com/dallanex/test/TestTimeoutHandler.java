/*
 * A test Cache timeout handler that prints each expired key and value.
 */
package com.dallanex.test;

import com.dallanex.v2.TimeoutHandler;

/**
 * 测试用的Cache超时处理器
 */
public class TestTimeoutHandler implements TimeoutHandler {
	public void handler(Object key, Object value) {
		System.out.println("timeout " + key + "=" + value);
	}
}
