package com.dallanex.v2.mpsp2;

import com.dallanex.v2.TimeoutHandler;

/**
 * 超时处理监视类。当发现会话超时后，设置会话中的请求超时标志
 * 已被将来到达的响应使用。        <p>
 * 
 */
class ComSessionTimeoutHandler implements TimeoutHandler {
	/**
	 * Called with a session as the value, and marks that session as timed out.
	 */
	public void handler(Object key, Object value) {
		ComSession sess = (ComSession) value;
		sess.setResponseTimeout();
	}
}
