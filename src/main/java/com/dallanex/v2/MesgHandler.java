package com.dallanex.v2;

/**
 * 消息处理回调接口
 * 
 */
public interface MesgHandler {
	/**
	 * 处理消息，应返回是否2段式回应标志<br />
	 * <b>注意:</b>如果是返回true，则handle方法执行完以后将把消息包体交给收报本地线程写入连接下行流
	 * 所以必须保证本类此次实例化不会被复用给其他需要生成body的报文
	 * @param msg 收到消息
	 * @return 是否2段式回应报文
	 */
	public boolean handle(Message msg);
	
	/**
	 * 最先设置所属收报器，可设置属性供handle方法中使用
	 * @param owner - 收报器
	 */
	public void setMesgOwner(LinkWrap owner);
}
