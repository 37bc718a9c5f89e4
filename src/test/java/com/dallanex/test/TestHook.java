/*
 * A test server hook that prints a line on startup and on shutdown.
 */
package com.dallanex.test;

import com.dallanex.v2.ServerHook;

/**
 * 测试用的服务器钩子
 */
public class TestHook implements ServerHook {
	public void onStartup() {
		System.out.println("hook onStartup");
	}

	public void onShutdown() {
		System.out.println("hook onShutdown");
	}
}
