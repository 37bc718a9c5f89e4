package com.dallanex.v2.mesg.sms;

/** 下发短信请求接口 */
public interface MT_Request extends SmsMesg {
	
	/**
	 * No recipient setter here; the inherited setMobile supplies the target number.
	 */
	void setMsgFrom(String from);
	
	void setMsgFmt(String msgfmt);
	
	void setMsgCon(String msgcon);
	
	String getMsgFrom();
	
	String getMsgFmt();
	
	String getMsgCon();
	
}
