package com.dallanex.v2.mesg.sms;

/** 下发短信应答接口 */
public interface MT_Response extends SmsMesg {
	
	void setRCode(String rcode);
	
	void setMemo(String memo);
	
	void setMsgFrom(String from);
	
	/**
	 * The response, not the request, carries the message ID.
	 */
	void setMsgID(String msgid);
	
	String getRCode();
	
	String getMemo();
	
	String getMsgFrom();
	
	String getMsgID();
	
}
