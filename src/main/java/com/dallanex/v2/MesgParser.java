package com.dallanex.v2;

import java.io.IOException;

/**
 * 连接读取消息对象
 * 
 */
public interface MesgParser {
	/**
	 * 从连接上一次读取一个完整的报文
	 * @param link - 连接
	 * @return 报文对象
	 * @throws IOException
	 * 发生网络错误
	 */	
	public Message parse(Link link) throws IOException;	
}
