package com.dallanex.v2.mesg.sms;

/** 状态报告请求接口 - 短信 */
public interface RPT_Request extends SmsMesg {
	
	void setMsgFrom(String from);
	
	void setMsgID(String msgid);
	
	/**
	 * Request and processing times are plain strings, not parsed here.
	 */
	void setReqTime(String reqtime);
	
	void setDoTime(String dotime);
	
	void setSmStat(String smstat);
	
	String getMsgFrom();
	
	String getMsgID();
	
	String getReqTime();
	
	String getDoTime();
	
	String getSmStat();
	
}
