package com.dallanex.v2.mesg.sms.x16;

import com.dallanex.v2.mesg.Xml16Mesg;
import com.dallanex.v2.mesg.Xml16Tag;
import com.dallanex.v2.mesg.sms.MT_Request;

/** 单独短信: 下发消息请求 */
public class InnerX16_MTReq extends Xml16Mesg implements MT_Request {

	private static final long serialVersionUID = -8798731571733056988L;

	// 下行消息
	private final String fcode					= "0951";

	/**
	 * Protected so subclasses can encode the same fields with their own function code.
	 */
	protected String rpid			= null;

	protected String reqdate			= null;

	protected String reqtime			= null;

	protected String msgfrom			= null;

	protected String msgto			= null;

	protected String msgfmt			= null;

	protected String msgcon			= null;
	
	protected String feetype		= null;
	
	protected String feecode		= null;
	
	protected String serviceid		= null;

	
	/**
	 * Rebuilds all tags from the fields after reset; only one detail entry, index 0, is written.
	 */
	public void onBeforeEncode() {
		this.reset();
		this.put(Xml16Tag.RPID, rpid);
		this.put(Xml16Tag.FUNCODE, fcode);
		this.put(Xml16Tag.REQDATE, reqdate);
		this.put(Xml16Tag.REQTIME, reqtime);
		// Must stay "1" while only detail index 0 is filled.
		this.put(Xml16Tag.MSGNUM, "1");
		this.put(Xml16Tag.MSGDETAIL,0,Xml16Tag.MSGFROM, msgfrom);
		this.put(Xml16Tag.MSGDETAIL,0,Xml16Tag.MSGTO, msgto);
		this.put(Xml16Tag.MSGDETAIL,0,Xml16Tag.MSGFORMAT, msgfmt);
		this.put(Xml16Tag.MSGDETAIL,0,Xml16Tag.MSGCON, msgcon);
		this.put(Xml16Tag.MSGDETAIL,0,Xml16Tag.MSGFEETYPE, feetype);
		this.put(Xml16Tag.MSGDETAIL,0,Xml16Tag.MSGFEECODE, feecode);
		this.put(Xml16Tag.MSGDETAIL,0,Xml16Tag.MSGSERVICEID, serviceid);
	}

	public void setMsgFrom(String msgfrom) {
		this.msgfrom = msgfrom;
	}

	public void setMsgFmt(String msgfmt) {
		this.msgfmt = msgfmt;
	}

	public void setMsgCon(String msgcon) {
		this.msgcon = msgcon;
	}

	public String getMsgFrom() {
		return msgfrom;
	}

	public String getMsgFmt() {
		return msgfmt;
	}

	public String getMsgCon() {
		return msgcon;
	}
	

	/**
	 * Trace, date and time become RPID, REQDATE and REQTIME.
	 */
	public void setTrace(String trace) {
		rpid = trace;
	}

	public void setDT(String dt) {
		reqdate = dt;
	}

	public void setTM(String tm) {
		reqtime = tm;
	}

	/**
	 * Mobile is the recipient (MSGTO), not the sender.
	 */
	public void setMobile(String mobile) {
		msgto = mobile;
	}

	public String getTrace() {
		return rpid;
	}

	public String getDT() {
		return reqdate;
	}

	public String getTM() {
		return reqtime;
	}

	public String getMobile() {
		return msgto;
	}

	/**
	 * Fee and service fields are not part of MT_Request; set them on this class.
	 */
	public String getFeeCode() {
		return feecode;
	}

	public void setFeeCode(String feecode) {
		this.feecode = feecode;
	}

	public String getFeeType() {
		return feetype;
	}

	public void setFeeType(String feetype) {
		this.feetype = feetype;
	}

	public String getServiceID() {
		return serviceid;
	}

	public void setServiceID(String serviceid) {
		this.serviceid = serviceid;
	}

}
