package com.dallanex.v2;

/**
 * 发送超时处理逻辑
 */
public interface TimeoutHandler {
	/**
	 * 超时处理
	 * @param session 报文对象
	 * @param user 用户对象
	 */
	public void handler(Object session, Object user);
}
