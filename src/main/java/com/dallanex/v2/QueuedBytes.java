package com.dallanex.v2;

import java.io.Serializable;

/**
 * 队列报文数据<br />
 * 用于保存从队列取出的原始报文数据及发送过程中使用的临时状态信息
 * 
 */
public class QueuedBytes implements Serializable {
	private static final long serialVersionUID = -8908980668339718262L;

	/**
	 * 发送原始报文字节
	 */
	private byte[] bs;
	
	/**
	 * 过期时间
	 */
	private long timeout;
	
	/**
	 * 是否已经发送过
	 */
	private boolean sended = false;
	
	/**
	 * 发送到目标连接的序号
	 */
	private int targetLink = -1;

	public QueuedBytes(byte[] bs, long timeout) {
		// The array is stored as given, so later changes by the caller show through getBs().
		this.bs = bs;
		this.timeout = timeout;
	}

	/**
	 * 是否发送过
	 * @return true 已经发送过
	 */
	public boolean sended() {
		return sended;
	}

	/**
	 * 设置已发送过
	 */
	public void setSended() {
		// One-way flag; nothing in this class resets it to false.
		sended = true;
	}

	/**
	 * 获得原始报文
	 * @return 原始报文数据
	 */
	public byte[] getBs() {
		return bs;
	}

	/**
	 * 获得超时时间
	 * @return 超时时间
	 */
	public long getTimeout() {
		return timeout;
	}

	/**
	 * 获得发送目标连接的序号
	 * @return 连接的序号，为负数表示没有发送或没有指定
	 */
	public int getTargetLink() {
		return targetLink;
	}

	/**
	 * 设置目标连接的序号
	 * @param targetLink - 序号
	 */
	public void setTargetLink(int targetLink) {
		// Negative values, like the initial -1, mean no target link is chosen.
		this.targetLink = targetLink;
	}
}
