package com.dallanex.v2;

import java.io.IOException;
import java.io.Serializable;

/**
 * 消息定义<br />
 * 消息对象内容可通过getBytes()方法获取。<br />
 * <b>注意：</b>如果使用的不是二进制流(字节编码)，可以只实现序列化接口<br />
 * 
 */
@SuppressWarnings("serial")
public interface Message extends Serializable {
	/**
	 * 返回消息内容(不包括消息头)
	 * @return 消息内容
	 * @throws IOException
	 * 没有填充的消息内容错误
	 */
	public byte[] getBytes() throws IOException;
}
