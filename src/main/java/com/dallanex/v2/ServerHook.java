package com.dallanex.v2;

/**
 * <pre>
 * 用于Server在启动时完成对一些对象的初始化, 在关闭时完成对一些对象的清理工作.
 * </pre>
 */
public interface ServerHook 
{
  /**
   * Declares no checked exceptions, so implementations may throw only unchecked ones.
   */
  public void onStartup();
  
  public void onShutdown();
}
