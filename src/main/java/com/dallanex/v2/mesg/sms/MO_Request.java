package com.dallanex.v2.mesg.sms;

/** 上行消息请求接口 - 短信 */
public interface MO_Request extends SmsMesg {
	
	/**
	 * Declared alongside the inherited setMobile; nothing here links the two.
	 */
	void setMsgTo(String mobile);
	
	void setMsgID(String mesgid);
	
	void setMsgFmt(String msgfmt);
	
	void setMsgCon(String msgcon);
	
	String getMsgTo();
	
	String getMsgID();
	
	String getMsgFmt();
	
	String getMsgCon();
	
}
