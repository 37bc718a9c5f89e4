/*
 * UmopMessage is an XML message bound to one Umop32Header and exposes that header's fields through
 * delegating accessors. Changes made here go straight into the shared header object. It also
 * derives the transaction and message counts from the XML itself, and converts the 6-byte custom
 * data to and from a long.
 */
package com.dallanex.v2.mpsp2;

import com.dallanex.util.ToolBox;
import com.dallanex.v2.MesgHeader;
import com.dallanex.v2.mesg.Xml16Tag;
import com.dallanex.v2.mesg.XmlMesg;
import com.dallanex.v2.mesg.XmlTag;
import com.dallanex.v2.mesg.XmlTopTag;

/**
 * UmopMesg
 */
public abstract class UmopMessage extends XmlMesg {
	/**
	 * A local delivery flag, separate from the ack bit inside the header.
	 */
	private boolean isAcked = false;

	protected final Umop32Header header;

	protected UmopMessage(Umop32Header header) {
		// The encoding starts from ComClientManager's setting, and setEncoding can replace it for
		// a single message.
		super(XmlTopTag.XMOP, ComClientManager.getXmlEncoding());
		this.header = header;
	}

	public void setEncoding(String encoding) {
		this.xmlTopNode.setEncoding(encoding);
	}

	/**
	 * 获取 Umop32Header
	 */
	protected MesgHeader getMesgHeader() {
		return header;
	}

	public String get(XmlTag tag) {
		// The two count tags are not read from stored text. They are computed by counting
		// TRANSDETAIL or MSGDETAIL elements, so they follow the body's detail entries.
		if (tag == Xml16Tag.TRANSNUM) {
			return String.valueOf(count(Xml16Tag.TRANSDETAIL));
		} else if (tag == Xml16Tag.MSGNUM) {
			return String.valueOf(count(Xml16Tag.MSGDETAIL));
		} else {
			return super.get(tag);
		}
	}

	@Deprecated
	public String get(String tag) {
		if (tag.equals("transNum"))
			return String.valueOf(count("transDetail"));
		else if (tag.equals("msgNum"))
			return String.valueOf(count("msgDetail"));
		return super.get(tag);
	}

	/**
	 * 默认返回的CustData为6字节
	 */
	public byte[] getCustData() {
		return header.getCustData();
	}

	/**
	 * 取6字节的数据，并转化为整形
	 */
	public long getCustDataAsLong() {
		// The 6 bytes go into positions 2-7 of an 8-byte array whose first two bytes stay zero.
		// This forms the value of the low 6 bytes described above.
		byte[] bs = new byte[8];
		System.arraycopy(header.getCustData(), 0, bs, 2, 6);
		return ToolBox.b2long(bs);
	}

	/**
	 * 设置CustData字节数组
	 * 
	 * @param custData
	 */
	public void setCustData(byte[] custData) {
		header.setCustData(custData);
	}

	/**
	 * 取低6字节的数据
	 */
	public void setCustData(long custData) {
		byte[] bs = new byte[6];
		// Bytes 0-1 of long2b's output are dropped, so any bits above the low 48 are lost. Values
		// below 2^48 come back unchanged from getCustDataAsLong.
		System.arraycopy(ToolBox.long2b(custData), 2, bs, 0, 6);
		header.setCustData(bs);
	}

	public final int getSessID() {
		return header.getSessid();
	}

	public final void setSessID(int sessid) {
		header.setSessid(sessid);
	}

	final void setSrcUserID(short uid) {
		header.setSrcUserID(uid);
	}

	final void setSrcTermID(byte tid) {
		header.setSrcTermID(tid);
	}

	final void setDestTermID(byte tid) {
		header.setDestTermID(tid);
	}

	public final short getDestUserID() {
		return header.getDestUserID();
	}

	public final byte getDestTermID() {
		return header.getDestTermID();
	}

	public final short getSrcUserID() {
		return header.getSrcUserID();
	}

	public final byte getSrcTermID() {
		return header.getSrcTermID();
	}

	/** 消息已经被确认 */
	final void setAcked() {
		isAcked = true;
	}

	/** 消息已经被确认 */
	final boolean isAcked() {
		return isAcked;
	}

	final MsgType getMsgType() {
		return header.getMsgType();
	}

	final Long getMsgID() {
		return header.getMsgID();
	}
}
