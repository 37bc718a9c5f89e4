package com.dallanex.v2;

import java.io.IOException;

/**
 * Callers must hold the link's monitor; on success implementations call link.setActState().
 */
public interface LinkActivator {
	/**
	 * 在链接发生不可用时 通知激活连接运行 --- 然后开始等待激活 <b>注意:</b> 此方法的调用必须是synchronized(link) {link.isWaitActive()}块 <br />
	 * 激活成功时激活程序必须执行 link.setActState();
	 * 
	 * @param link
	 *            : 不可用的连接
	 */
	public void active(Link link) throws IOException;
}
