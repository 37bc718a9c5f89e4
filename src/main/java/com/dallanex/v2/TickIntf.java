/*
 * Declares onTick, the callback for timed processing, along with four type constants numbered 0
 * through 3.
 */
package com.dallanex.v2;

/**
 * <pre>
 * 定时处理接口
 * </pre>
 */
public interface TickIntf {
  public static final int TYPE_0 = 0;

  public static final int TYPE_1 = 1;

  public static final int TYPE_2 = 2;

  public static final int TYPE_CRON = 3;

  /**
   * 用户自定义的时钟处理过程
   */
  public void onTick();
}
