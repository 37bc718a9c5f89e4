/*
 * Sends text messages as X16 MT requests over a Link: one new connection per single message, one
 * shared connection for a batch. Each request is stamped with date, time and a trace serial, gets
 * format 15 or 0 from hasChineseChar, and carries Base64 of the text's GBK bytes; each response is
 * read by length and only logged.
 */
package com.dallanex.util;

import com.dallanex.v2.Link;
import com.dallanex.v2.mesg.UH16Header;
import com.dallanex.v2.mesg.sms.x16.InnerX16_MTReq;

import java.io.IOException;

public class SmsUtil implements ISmsUtil {
	private static final Log4j log=new Log4j();
	private String ip="10.10.1.71";
	private int port=8901;
	public SmsUtil(){
		// System properties sms.ip and sms.port override the defaults; a non-numeric sms.port
		// throws NumberFormatException here.
		ip=System.getProperty("sms.ip",ip);
		port=Integer.parseInt(System.getProperty("sms.port",String.valueOf(port)));
	}
	public SmsUtil(String ip,int port){
		this.ip=ip;
		this.port=port;
	}
	@Override
	public void sendSms(String dstid,String msgcon) throws IOException{
		InnerX16_MTReq inner_mt=new InnerX16_MTReq();
		inner_mt.setDT(TimeUtil.date8());
		inner_mt.setTM(TimeUtil.time6());
		inner_mt.setTrace(Serial.next8());
		inner_mt.setMobile(dstid);
		if(hasChineseChar(msgcon)){
			inner_mt.setMsgFmt("15");
		}else{
			inner_mt.setMsgFmt("0");
		}
		inner_mt.setMsgCon(Base64.encode(msgcon.getBytes("GBK")));
		Link lnk=new Link(ip,port);
		try{
			lnk.send(inner_mt);
			log.debug("request: ",inner_mt);
			// The timeout is set after sending, before the response reads.
			lnk.setTimeout(5);
			// 16字节应答头的第8字节起为包长(消息头+包体)
			int len=ToolBox.b2int(lnk.recv(UH16Header.HLEN),8)-UH16Header.HLEN;
			byte[] body=lnk.recv(len);
			log.debug("response: ",new String(body));
		}finally{
			lnk.close();
		}
	}
	@Override
	public void sendSms(String[] dstid,String[] msgcon) throws IOException{
		// Checked before any connection is opened, so a mismatch sends nothing.
		if(dstid.length!=msgcon.length){
			throw new IOException("手机号个数与短信内容个数不匹配");
		}
		Link lnk=new Link(ip,port);
		try{
			// Messages go one at a time, each waiting for its response; an exception stops the
			// loop, and earlier messages stay sent.
			for(int i=0;i<dstid.length;i++){
				InnerX16_MTReq inner_mt=new InnerX16_MTReq();
				inner_mt.setDT(TimeUtil.date8());
				inner_mt.setTM(TimeUtil.time6());
				inner_mt.setTrace(Serial.next8());
				inner_mt.setMobile(dstid[i]);
				if(hasChineseChar(msgcon[i])){
					inner_mt.setMsgFmt("15");
				}else{
					inner_mt.setMsgFmt("0");
				}
				inner_mt.setMsgCon(Base64.encode(msgcon[i].getBytes("GBK")));
				lnk.send(inner_mt);
				log.debug("request: ",inner_mt);
				lnk.setTimeout(5);
				// 16字节应答头的第8字节起为包长(消息头+包体)
				int len=ToolBox.b2int(lnk.recv(UH16Header.HLEN),8)-UH16Header.HLEN;
				byte[] body=lnk.recv(len);
				log.debug("response: ",new String(body));
			}
		}finally{
			lnk.close();
		}
	}
	public static boolean hasChineseChar(String str) {
		// Uses the default charset, so the result depends on the platform encoding.
		byte bb[] = str.getBytes();
		int i;
		ctfor: for (i = 0; i < bb.length; i++) {
			// A high-bit byte followed by another high-bit byte breaks out with i short of the
			// length, giving true; a high byte followed by ASCII skips that next byte, and a lone
			// trailing high byte ends the loop with false.
			if ((byte) (bb[i] & 0x80) == (byte) 0x80) {
				if (i + 1 < bb.length) {
					i++;
					if ((byte) (bb[i] & 0x80) == (byte) 0x80) {
						break ctfor;
					}
				}
			}
		}
		return i != bb.length;
	}
	public static void main(String[] args) throws IOException{
		SmsUtil sms=new SmsUtil();
		sms.sendSms(args[0],args[1]);
	}
}
