package com.dallanex.v2.mesg.sms.x16;

import com.dallanex.v2.mesg.Xml16Tag;

/**
 * Variant of InnerX16_MTReq that sends under function code 8001 instead of 0951.
 */
public class InnerX16_FMTReq extends InnerX16_MTReq {
	
	private static final long serialVersionUID = 6158226892139174583L;
	
	// 下行内容格式化
	private final String fcode	= "8001";
	
	public void onBeforeEncode() {
		this.reset();
		this.put(Xml16Tag.RPID, rpid);
		this.put(Xml16Tag.FUNCODE, fcode);
		this.put(Xml16Tag.REQDATE, reqdate);
		this.put(Xml16Tag.REQTIME, reqtime);
		this.put(Xml16Tag.MSGNUM, "1");
		// Function code appended to sender, e.g. "1066" becomes "10668001".
		this.put(Xml16Tag.MSGDETAIL,0,Xml16Tag.MSGFROM, msgfrom + fcode);
		this.put(Xml16Tag.MSGDETAIL,0,Xml16Tag.MSGTO, msgto);
		// Fixed format and content; setMsgFmt and setMsgCon values never reach this encoding.
		this.put(Xml16Tag.MSGDETAIL,0,Xml16Tag.MSGFORMAT, "15");
		this.put(Xml16Tag.MSGDETAIL,0,Xml16Tag.MSGCON, "1tC5+tLGtq/K1rv6x66w/M6q08O7p8zhuamx473dsLLIq7XEyta7+tLGtq/Wp7i2t/7O8SzP6sfptcfCvMrWu/rHrrD8w8W7p3d3dy51bXBheS5jb20vcGF5o6y/zbf+tee7sDAxMDYzNjkxNjY2");
		this.put(Xml16Tag.MSGDETAIL,0,Xml16Tag.MSGFEETYPE, feetype);
		this.put(Xml16Tag.MSGDETAIL,0,Xml16Tag.MSGFEECODE, feecode);
		this.put(Xml16Tag.MSGDETAIL,0,Xml16Tag.MSGSERVICEID, serviceid);
	}
	
}
