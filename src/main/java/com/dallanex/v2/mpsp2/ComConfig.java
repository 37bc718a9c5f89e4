/*
 * Holds process-wide static settings for the communication layer, starting from built-in defaults.
 * configure overwrites any of them from child elements of an XML node and can install a custom
 * session-ID generator. ComClientNode and ComUnit read these fields directly each time they need
 * them, so later changes take effect on the next use.
 */
package com.dallanex.v2.mpsp2;

import com.dallanex.util.Log4j;
import com.dallanex.util.SequenceIntf;
import com.dallanex.util.XmlNode;
import com.dallanex.v2.CachedClassLoader;

/**
 * 读取配置文件，设定通讯中间件的配置参数。<p>
 * 
 */
public class ComConfig {
	private static final Log4j log = new Log4j();
	/** 
	 * 发送请求/响应超时时间(MS)
	 */
	public static long SEND_TIMEOUT = 1000L;
	/** 
	 * 最大发送窗口，等待通讯服务器返回应答的请求数
	 */
	public static int MAX_WINDOW_SIZE = 16;
	/** 
	 * 当链路上没有流量时，发送心跳包的间隔（秒）
	 */
	public static int ACTIVE_INTERVAL = 5;
	/** 
	 * 业务交易超时时间（秒）
	 */
	public static int TXN_TIMEOUT = 60;
	/** 
	 * 单用户请求线程数
	 */
	public static int MAX_REQUEST_PU = 0;

	/**
	 * 读取XML配置并初始化各个参数
	 * @param node XmlNode
	 */
	public static void configure(XmlNode node) {
		// Each child element is optional, and an absent one keeps the current value. A non-numeric
		// value throws NumberFormatException, and the settings after it are not applied.
		if (node.hasChildNode("SendTimeout"))
			SEND_TIMEOUT = Long.parseLong(node.getChildNode("SendTimeout")
					.getString());
		// A MaxWindowSize of 0 or less turns off the send window, the ack wait and the duplicate
		// check in ComUnit.
		if (node.hasChildNode("MaxWindowSize"))
			MAX_WINDOW_SIZE = Integer.parseInt(node.getChildNode(
					"MaxWindowSize").getString());
		if (node.hasChildNode("ActiveInterval"))
			ACTIVE_INTERVAL = Integer.parseInt(node.getChildNode(
					"ActiveInterval").getString());
		if (node.hasChildNode("TranTimeout"))
			TXN_TIMEOUT = Integer.parseInt(node.getChildNode("TranTimeout")
					.getString());
		if (node.hasChildNode("MaxRequestPerUser"))
			MAX_REQUEST_PU = Integer.parseInt(node.getChildNode(
					"MaxRequestPerUser").getString());
		// The class must produce a SequenceIntf. If loading fails, the warning is logged and the
		// previous generator stays, which is the built-in counter if none was set.
		if (node.hasChildNode("SequenceFactory")) {
			String cls = node.getChildNode("SequenceFactory").getString();
			try {
				SequenceIntf seq = (SequenceIntf) CachedClassLoader
						.newInstance(cls);
				ComSession.setSeqFactory(seq);
			} catch (Exception e) {
				log.warn("初始化[", cls, "]出错：", e, "。使用默认算法生成流水。");
			}
		}
	}

	/** 
	 * 客户端配置文件名
	 */
	public static String CLIENT_CONFIG_FILE = "comclient.xml";
	/** 
	 * 是否同步打开连接
	 */
	public static boolean SYNC_OPEN = false;
}
