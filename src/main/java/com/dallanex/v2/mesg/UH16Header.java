/*
 * Reads and writes a 16-byte binary header that frames a body: flag at bytes 0-3, version at 4-5,
 * body-type flags at 6-7, total length at 8-11 and a spare field at 12-15. recvBody parses those
 * fields into the instance and then reads the body, while fill writes the current fields around an
 * outgoing body. Both pass the body through a check on the type flags. Because the fields live in
 * the instance, values set by a receive carry into a later fill on the same object.
 */
package com.dallanex.v2.mesg;

import com.dallanex.exception.CodedException;
import com.dallanex.util.ToolBox;
import com.dallanex.v2.Link;
import com.dallanex.v2.MesgHeader;

import java.io.IOException;

/**
 * 标准16位消息头
 */
public class UH16Header implements MesgHeader {
	private static final long serialVersionUID = -7904284733431753828L;
	private static final int MAX_LEN = 100 * 1024; // 包体最大长度
	public static final int MIT_BIN = 0x0001; // 二进制类型包体
	public static final int MIT_XML = 0x0080; // XML类型包体
	public static final int MIT_DES = 0x0100; // DES算法加密
	public static final int MIT_3DES = 0x0300; // 3DES算法加密
	public static final int MIT_IDEA = 0x0400; // IDEA算法加密
	public static final int MIT_RSA = 0x8000; // RSA算法加密

	public static final int HLEN = 16;
	public final static String FLAG = "XMOP"; // 四个ASCII字符标识程序类型
	private short ver2 = 0x0313;
	private short mit2 = MIT_XML;
	private int len4 = 0x00000000; // 包长(消息头+包体)
	private int memo4 = 0x00000000; // 四个字节备用

	public byte[] recvBody(Link link) throws IOException {
		byte[] head = link.recv(HLEN);
		String flag = new String(head, 0, 4);
		if (!flag.equals(FLAG)) {
			throw new IOException("未知协议: " + flag);
		}
		ver2 = ToolBox.b2short(head, 4);
		mit2 = ToolBox.b2short(head, 6);
		len4 = ToolBox.b2int(head, 8);
		memo4 = ToolBox.b2int(head, 12);

		byte[] body;
		// len4 counts the header too, so a value of 116 reads a 100-byte body; a value above
		// MAX_LEN throws, and a value of 16 or less, including a negative one, yields an empty
		// body.
		if (HLEN < len4 && len4 <= MAX_LEN) {
			body = link.recv(len4 - HLEN);
		} else if (len4 > MAX_LEN) {
			throw new IOException("包体过长 - " + len4);
		} else {
			body = new byte[0];
		}
		return decBody(body);
	}

	public byte[] fill(byte[] body) throws CodedException {
		if (body == null) {
			body = new byte[0];
		}
		byte[] enBody = encBody(body);
		len4 = HLEN + enBody.length;
		byte[] bs = new byte[len4];
		System.arraycopy(FLAG.getBytes(), 0, bs, 0, 4);
		System.arraycopy(ToolBox.short2b(ver2), 0, bs, 4, 2);
		System.arraycopy(ToolBox.short2b(mit2), 0, bs, 6, 2);
		System.arraycopy(ToolBox.int2b(len4), 0, bs, 8, 4);
		System.arraycopy(ToolBox.int2b(memo4), 0, bs, 12, 4);
		System.arraycopy(enBody, 0, bs, HLEN, enBody.length);
		return bs;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("[").append(FLAG);
		sb.append("|V").append(ver2);
		sb.append("|M").append(mit2);
		sb.append("|L").append(len4);
		sb.append("|E").append(memo4).append("]");
		return sb.toString();
	}

	private byte[] decBody(byte[] body) throws CodedException {
		byte[] result;
		// Only a zero high byte passes: MIT_BIN and MIT_XML both mask to 0, while MIT_DES (0x0100)
		// or any other bit in the high byte makes this throw.
		switch (mit2 & 0xff00) {
		case 0: // BIN or XML
			result = body;
			break;
		default:
			throw new CodedException("unknow mit flag: " + mit2);
		}
		return result;
	}

	private byte[] encBody(byte[] body) throws CodedException {
		byte[] result;
		switch (mit2 & 0xff00) {
		case 0: // BIN or XML
			result = body;
			break;
		default:
			throw new CodedException("unknow mit flag: " + mit2);
		}
		return result;
	}
}
