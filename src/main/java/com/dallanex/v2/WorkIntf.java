/*
 * A runnable task that also supplies a display name.
 */
package com.dallanex.v2;

/**
 * 任务的实现接口。
 */
public interface WorkIntf extends Runnable {
	
	public String getWorkName();
}
