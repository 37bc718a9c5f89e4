/*
 * A test timed task that prints "tick" and its name each time it runs.
 */
package com.dallanex.test;

import com.dallanex.v2.TickIntf;

/**
 * 测试用的定时任务: 打印"tick 名称"
 */
public class TestTick implements TickIntf {
	private String name;

	public void onTick() {
		System.out.println("tick " + name);
	}
}
