package com.dallanex.v2;

import com.dallanex.exception.CodedException;

import java.io.IOException;
import java.io.Serializable;

/**
 * 报文头定义<br />
 * 从连接上收取报文包体时，先读取报文头，必须实现：<br /> 
 * 1、将报文头“序列化”传输，确保在不同机器间即使采用不同的字节顺序，也能被正确解释；<br />
 * 2、在同系统中传输，可以不序列化时，可以不实现；<br />
 * 
 */
public interface MesgHeader extends Serializable {
	/**
	 * 从连接上一次读取一个完整的报文
	 * @param link - 连接
	 * @return 报文数据序列
	 * @throws IOException
	 * 发生网络错误
	 */
	public byte[] recvBody(Link link) throws IOException;
	
	/**
	 * 在报文头中填充报文包体长度信息，用于组包
	 * @param b - 报文数据序列
	 * @return 组好的报文
	 * @throws CodedException
	 * 没有正确填充长度信息的异常
	 */
	public byte[] fill(byte[] b) throws CodedException;
}
