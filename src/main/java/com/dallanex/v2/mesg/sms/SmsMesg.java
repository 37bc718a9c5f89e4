package com.dallanex.v2.mesg.sms;

import com.dallanex.v2.Message;

/** 短信支付类消息接口 */
public interface SmsMesg  extends Message {
	
	/**
	 * Shared header fields common to every SMS request and response.
	 */
	void setTrace(String trace);
	
	void setDT(String dt);
	
	void setTM(String tm);
	
	void setMobile(String mobile);
	
	String getTrace();
	
	String getDT();
	
	String getTM();
	
	String getMobile();
	
}
