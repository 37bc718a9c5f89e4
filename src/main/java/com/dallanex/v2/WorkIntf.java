package com.dallanex.v2;

/**
 * 任务的实现接口。
 */
public abstract interface WorkIntf extends Runnable {
	
	public abstract String getWorkName();
}
