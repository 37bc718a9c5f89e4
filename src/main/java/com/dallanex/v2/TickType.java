/*
 * Scheduling modes: fixed delay, fixed rate, rate with overlap skipping, cron.
 */
package com.dallanex.v2;

/**
 * Tick类型
 */
public enum TickType {
	Timer_WithFixedDelay /* java.util.Timer_方式1 */, Timer_AtFixedRate /* java.util.Timer_方式2 */, 
	Timer_AtFixedRate_OnDoing_Skip, Cron;
}
