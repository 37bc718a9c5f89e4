package com.dallanex.v2.mpsp2;

import com.dallanex.util.Log4j;
import com.dallanex.util.SequenceIntf;
import com.dallanex.util.XmlNode;
import com.dallanex.v2.CachedClassLoader;

public class ComConfig {
	private static final Log4j log = new Log4j();
	private long sendTimeout = 1000;	// 单位：ms
	private int maxWindowSize = 16;
	private int activeInterval = 5;		// 单位：s
	private int txnTimeOut = 60;			// 单位：s

	private ComConfig() {
	}

	private String encoding = null;
	String getEncoding() {
		return encoding;
	}

	void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public static ComConfig configure(XmlNode node) {
		ComConfig config = new ComConfig();
		if (node == null) {
			return config;
		}
		if (node.hasChildNode("SendTimeout")) {
			config.sendTimeout = Long.parseLong(node.getChildNode("SendTimeout").getString());
		}
		if (node.hasChildNode("MaxWindowSize")) {
			config.maxWindowSize = Integer.parseInt(node.getChildNode("MaxWindowSize").getString());
		}
		if (node.hasChildNode("ActiveInterval")) {
			config.activeInterval = Integer.parseInt(node.getChildNode("ActiveInterval").getString());
		}
		if (node.hasChildNode("TranTimeout")) {
			config.txnTimeOut = Integer.parseInt(node.getChildNode("TranTimeout").getString());
		}
		if (node.hasChildNode("SequenceFactory")) {
			String cls = node.getChildNode("SequenceFactory").getString();
			try {
				SequenceIntf seq = (SequenceIntf) CachedClassLoader.newInstance(cls);
				ComSession.setSeqFactory(seq);
			} catch (Exception e) {
				log.warn("初始化[", cls, "]出错：", e,	"。使用默认算法生成流水。");
			}
		}
		return config;
	}
	// system config file
	public static String CLIENT_CONFIG_FILE = "comclient.xml";
	public static boolean SYNC_OPEN = false;

	long getSendTimeout() {
		return sendTimeout;
	}

	void setSendTimeout(long sendTimeout) {
		this.sendTimeout = sendTimeout;
	}

	int getMaxWindowSize() {
		return maxWindowSize;
	}

	void setMaxWindowSize(int maxWindowSize) {
		this.maxWindowSize = maxWindowSize;
	}

	int getActiveInterval() {
		return activeInterval;
	}

	void setActiveInterval(int activeInterval) {
		this.activeInterval = activeInterval;
	}

	int getTxnTimeOut() {
		return txnTimeOut;
	}

	void setTxnTimeOut(int txnTimeOut) {
		this.txnTimeOut = txnTimeOut;
	}
}
