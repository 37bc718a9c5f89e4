package com.dallanex.v2.mesg.sms;

/** 状态报告请求应答接口 - 短信 */
public interface RPT_Response extends SmsMesg {
	
	/**
	 * Unlike the other responses, this carries no message ID.
	 */
	void setRCode(String rcode);
	
	void setMemo(String memo);
	
	void setMsgFrom(String from);
	
	String getRCode();
	
	String getMemo();
	
	String getMsgFrom();
	
}
