package com.dallanex.v2;

/**
 * 系统操作动态方式定义<br />
 * 建议:对通道组中的连接关闭/发送触发可设置为： CloseFirst/CloseLast
 * 
 */
public enum Operator {
	/**
	 * 先关闭/发送通道组中寿命最长的连接
	 */
	CloseFirst,
	/**
	 * 先关闭/发送通道组中寿命最短的连接
	 */
	CloseLast
}
