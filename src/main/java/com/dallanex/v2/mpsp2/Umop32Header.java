/*
 * Umop32Header encodes and decodes the fixed 32-byte header of the "UM10" protocol and carries its
 * fields between messages. fill writes the fields plus a body into one frame and records the total
 * length. recvBody does the reverse: it reads a header from a Link, overwrites every field, then
 * reads the body the length announces. The offsets written in fill must match those read in
 * recvBody: magic 0-3, length 4-7, session 8-11, flags 12, algorithms 13, custData 14-19, source
 * 20-22, destination 24-26, MAC 28-31.
 */
package com.dallanex.v2.mpsp2;

import com.dallanex.exception.CodedException;
import com.dallanex.util.ToolBox;
import com.dallanex.v2.Link;
import com.dallanex.v2.MesgHeader;

import java.io.IOException;

public class Umop32Header implements MesgHeader, Cloneable {
	private static final long serialVersionUID = -6818824309017285733L;
	public static final int HLEN = 32;
	/**
	 * Caps the total frame length including the 32 header bytes, so a body may hold at most 10208
	 * bytes.
	 */
	public static final int MAX_BLEN = 1024 * 10;
	public static final String UMOP = "UM10";
	private static final byte[] UMOP_BS = UMOP.getBytes();
	private int length;
	private int sessid;
	private boolean isAck;
	private boolean isRequest;
	private MsgType msgType = MsgType.Business;
	private byte encAlg;
	/** 不加密 */
	public static final byte ENC_NONE = 0x00;
	private byte macAlg;
	/** 不使用MAC */
	public static final byte MAC_NONE = 0x00;
	/**
	 * fill keeps the later fields at their fixed offsets only while this stays 6 bytes and mac
	 * stays 4 bytes.
	 */
	private byte[] custData = new byte[6];
	private short srcUserID;
	private byte srcTermID;
	private short destUserID;
	private byte destTermID = -1;
	private byte[] mac = new byte[4];

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\nsessid=").append(sessid);
		sb.append("\nisAck=").append(isAck);
		sb.append("\nisRequest=").append(isRequest);
		sb.append("\nmsgType=").append(msgType);
		sb.append("\ncustData=").append(ToolBox.b2HEX(custData));
		sb.append("\nsrcUserID=").append(srcUserID);
		sb.append("\nsrcTermID=").append(srcTermID);
		sb.append("\ndestUserID=").append(destUserID);
		sb.append("\ndestTermID=").append(destTermID);
		sb.append("\nmac=").append(ToolBox.b2HEX(mac));
		return sb.toString();
	}

	public byte[] fill(byte[] body) throws CodedException {
		if (body == null)
			body = new byte[0];
		// The length covers header plus body, so a 100-byte body gives 132. The value is also kept
		// in the field and written at offset 4.
		length = HLEN + body.length;
		byte[] bs = new byte[length];
		int offset = arraycopy(UMOP_BS, bs, 0);
		offset = arraycopy(ToolBox.int2b(length), bs, offset);
		offset = arraycopy(ToolBox.int2b(sessid), bs, offset);
		// Byte 12 packs the flags: bit 0 marks an ack, bit 1 marks a response rather than a
		// request, and msgType's byte is ORed in. recvBody reads the type back from the high
		// nibble. The |= relies on the new array starting zeroed.
		if (isAck)
			bs[offset] |= 0x01;
		if (!isRequest)
			bs[offset] |= 0x02;
		bs[offset++] |= msgType.getByte();
		// Both algorithms share byte 13 by OR, matching recvBody's masks: encAlg in the low
		// nibble, macAlg in the high nibble.
		bs[offset++] = (byte) (macAlg | encAlg);
		offset = arraycopy(custData, bs, offset);
		offset = arraycopy(ToolBox.short2b(srcUserID), bs, offset);
		bs[offset++] = srcTermID;
		// Bytes 23 and 27 are zero padding after each terminal ID, and recvBody skips them.
		bs[offset++] = 0;
		offset = arraycopy(ToolBox.short2b(destUserID), bs, offset);
		bs[offset++] = destTermID;
		bs[offset++] = 0;
		offset = arraycopy(mac, bs, offset);
		arraycopy(body, bs, offset);
		return bs;
	}

	/**
	 * 方便填充byte数组
	 * 
	 * @param src
	 * @param dest
	 * @param destOffset
	 * @return 返回下次填充下标
	 */
	private int arraycopy(byte[] src, byte[] dest, int destOffset) {
		System.arraycopy(src, 0, dest, destOffset, src.length);
		return destOffset + src.length;
	}

	/**
	 * 功能：接收业务平台发过来的请求，解析头部 返回值：包体 参数：Link对象
	 */
	public byte[] recvBody(Link link) throws IOException {
		byte[] head = link.recv(HLEN);
		// If the first four bytes are not "UM10", an IOException is raised before any field is
		// changed.
		for (int i = 0; i < 4; i++) {
			if (UMOP_BS[i] != head[i])
				throw new IOException("未知协议: " + new String(head, 0, 4));
		}

		length = ToolBox.b2int(head, 4);
		sessid = ToolBox.b2int(head, 8);
		// Example: a flags byte of 0x23 sets isAck (bit 0), clears isRequest (bit 1) and looks up
		// the message type for 0x20.
		if ((head[12] & 0x01) == 1)
			isAck = true;
		else
			isAck = false;
		if ((head[12] & 0x02) == 2)
			isRequest = false;
		else
			isRequest = true;
		msgType = MsgType.valueOf(head[12] & 0xf0);
		encAlg = (byte) (head[13] & 0x0f);
		macAlg = (byte) (head[13] & 0xf0);
		System.arraycopy(head, 14, custData, 0, 6);
		srcUserID = ToolBox.b2short(head, 20);
		srcTermID = head[22];
		destUserID = ToolBox.b2short(head, 24);
		destTermID = head[26];
		System.arraycopy(head, 28, mac, 0, 4);
		// A length up to HLEN, including zero or negative, means a header-only frame and yields an
		// empty body. Above MAX_BLEN the frame is refused without reading the body.
		if (HLEN < length && length <= MAX_BLEN) {
			return link.recv(length - HLEN);
		} else if (length > MAX_BLEN) {
			throw new IOException("包体过长 - " + length);
		} else {
			return new byte[0];
		}
	}

	public Umop32Header cloneIt() {
		try {
			// Object.clone is shallow, so the clone shares the custData and mac arrays with this
			// header.
			return (Umop32Header) clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	public byte getDestTermID() {
		return destTermID;
	}

	public void setDestTermID(byte destTermID) {
		this.destTermID = destTermID;
	}

	public short getDestUserID() {
		return destUserID;
	}

	public void setDestUserID(short destUserID) {
		this.destUserID = destUserID;
	}

	public byte getEncAlg() {
		return encAlg;
	}

	public void setEncAlg(byte encAlg) {
		this.encAlg = encAlg;
	}

	public boolean isRequest() {
		return isRequest;
	}

	public void setRequest(boolean isRequest) {
		this.isRequest = isRequest;
	}

	/**
	 * Returns the live array, so writing to it changes what fill will send.
	 */
	public byte[] getMac() {
		return mac;
	}

	public void setMac(byte[] mac) {
		this.mac = mac;
	}

	public byte getMacAlg() {
		return macAlg;
	}

	public void setMacAlg(byte macAlg) {
		this.macAlg = macAlg;
	}

	public MsgType getMsgType() {
		return msgType;
	}

	public void setMsgType(MsgType msgType) {
		this.msgType = msgType;
	}

	public int getSessid() {
		return sessid;
	}

	public void setSessid(int sessid) {
		this.sessid = sessid;
	}

	public byte getSrcTermID() {
		return srcTermID;
	}

	public void setSrcTermID(byte srcTermID) {
		this.srcTermID = srcTermID;
	}

	public short getSrcUserID() {
		return srcUserID;
	}

	public void setSrcUserID(short srcUserID) {
		this.srcUserID = srcUserID;
	}

	public byte[] getCustData() {
		return custData;
	}

	public void setCustData(byte[] custData) {
		this.custData = custData;
	}

	public boolean isAck() {
		return isAck;
	}

	public void setAck(boolean isAck) {
		this.isAck = isAck;
	}

	/**
	 * Packs srcUserID into bits 41-56, srcTermID into bits 33-40, sessid into bits 1-32 and a
	 * response flag into bit 0, so a request and its response differ only in the lowest bit. The
	 * masks stop sign extension, so sessid -1 adds only 32 set bits. Example: user 1, terminal 2,
	 * session 3 as a response gives 2199023255552 + 17179869184 + 6 + 1 = 2216203124743.
	 */
	public Long getMsgID() {
		long mid = (getSrcUserID() & 0xFFFFL) << 41;
		mid |= (getSrcTermID() & 0xFFL) << 33;
		mid |= (getSessid() & 0xFFFFFFFFL) << 1;
		if (!isRequest()) {
			mid |= 1;
		}
		return mid;
	}
}
