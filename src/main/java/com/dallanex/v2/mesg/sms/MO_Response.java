package com.dallanex.v2.mesg.sms;

/** 上行消息应答接口 - 短信 */
public interface MO_Response extends SmsMesg {

	/**
	 * Only the response side carries a result code and memo.
	 */
	void setRCode(String rcode);
	
	void setMemo(String memo);
	
	void setMsgID(String msgid);

	void setMsgTo(String to);

	String getRCode();
	
	String getMemo();
	
	String getMsgID();
	
	String getMsgTo();
	
}
