/*
 * Reads and writes a 32-byte header that frames a body. The header holds a 4-character flag, the
 * body length at bytes 4-7, a 4-character function code at 8-11, a 2-character version, a
 * 2-character encryption flag and a 16-byte MAC. The length field is either a binary int or, when
 * isStrLenType is set, decimal text, and that choice is fixed at construction. recvBody parses
 * these fields into the instance before reading the body, and fill writes the current fields, so a
 * function code or flag that was received stays in effect for a later fill.
 */
package com.dallanex.v2.mesg;

import com.dallanex.exception.CodedException;
import com.dallanex.util.Formatter;
import com.dallanex.util.ToolBox;
import com.dallanex.v2.Link;
import com.dallanex.v2.MesgHeader;

import java.io.IOException;

/**
 * 标准32位消息头
 * 
 */
public class UH32Header implements MesgHeader {
	private static final long serialVersionUID = -4150843618726780784L;
	// ENC - encrypt type
	public static final int ENC_NONE = 0; // 不加密
	public static final int ENC_SESS = 1; // 会话密钥加密
	public static final int ENC_MAST = 2; // 主密钥加密
	public static final int HLEN = 32;
	public final static String FLAG = "<<<<"; // 四个ASCII字符标识程序类型
	private String fcode4 = "0000"; // 功能码
	private int blen4 = 0x00000000; // 包长(仅包体长度)
	private String version2 = "10"; // 版本号
	private short enc2 = ENC_NONE; // 加密标志
	/**
	 * Holds 16 spaces until a receive copies the received MAC into this same array.
	 */
	private byte[] mac16 = "                ".getBytes(); // 消息验证码
	private final boolean isStrLenType; // 长度域为4位数字字符串

	/** length field is 4 digits string */
	public UH32Header(boolean strLen) {
		this.isStrLenType = strLen;
	}

	public UH32Header(String fcode) {
		this(false, fcode);
	}

	/** length field is 4 digits string */
	public UH32Header(boolean strLen, String fcode) {
		this.isStrLenType = strLen;
		this.fcode4 = fcode;
	}

	public byte[] recvBody(Link link) throws IOException {
		byte[] head = link.recv(HLEN);
		String flag = new String(head, 0, 4);
		if (!flag.equals(FLAG)) {
			throw new IOException("未知协议: " + flag);
		}
		if (isStrLenType) {
			// A non-numeric text length propagates as NumberFormatException, whereas a bad
			// encryption flag below is turned into an IOException.
			blen4 = Integer.parseInt((new String(head, 0x04, 0x04)).trim());
		} else {
			blen4 = ToolBox.b2int(head, 0x04);
		}
		fcode4 = new String(head, 0x08, 4);
		version2 = new String(head, 0x0c, 2);
		try {
			enc2 = Short.parseShort((new String(head, 0x0e, 2)).trim());
		} catch (NumberFormatException e) {
			throw new IOException(e.toString());
		}
		System.arraycopy(head, 0x10, mac16, 0, 16);

		byte[] body;
		// Unlike UH16Header, blen4 counts only the body and is capped at 8192 bytes; a zero or
		// negative length gives an empty body.
		if (0 < blen4 && blen4 <= 8 * 1024) {
			body = link.recv(blen4);
		} else if (blen4 > 8 * 1024) {
			throw new IOException("包体过长 - " + blen4);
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
		blen4 = enBody.length;
		byte[] bs = new byte[HLEN + blen4];
		System.arraycopy(FLAG.getBytes(), 0, bs, 0, 4);
		if (isStrLenType) {
			System.arraycopy(Formatter.ralign(String.valueOf(blen4), 4)
					.getBytes(), 0, bs, 4, 4);
		} else {
			System.arraycopy(ToolBox.int2b(blen4), 0, bs, 4, 4);
		}

		// fcode4 must encode to at least 4 bytes and version2 to at least 2, or arraycopy throws;
		// longer values are cut to those widths.
		System.arraycopy(fcode4.getBytes(), 0, bs, 8, 4);
		System.arraycopy(version2.getBytes(), 0, bs, 12, 2);
		System.arraycopy(Formatter.ralign(String.valueOf(enc2), 2).getBytes(),
				0, bs, 14, 2);
		System.arraycopy(mac16, 0, bs, 16, 16);
		System.arraycopy(enBody, 0, bs, HLEN, blen4);
		return bs;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("[").append(FLAG);
		sb.append("|L").append(blen4);
		sb.append("|F").append(fcode4);
		sb.append("|V").append(version2);
		sb.append("|E").append(enc2);
		sb.append("|M").append(ToolBox.b2HEX(mac16)).append("]");
		return sb.toString();
	}

	public String getFunCode() {
		return fcode4;
	}

	public void setFunCode(String fc) {
		fcode4 = fc;
	}

	private byte[] decBody(byte[] body) throws CodedException {
		byte[] result;
		// Only ENC_NONE, ENC_SESS and ENC_MAST are accepted; any other flag, such as one parsed by
		// recvBody, makes this throw CodedException.
		if (enc2 == ENC_NONE) {
			result = body;
		} else if (enc2 == ENC_SESS) {
			result = body;
		} else if (enc2 == ENC_MAST) {
			result = body;
		} else {
			throw new CodedException("unknow enc flag: " + enc2);
		}
		return result;
	}

	private byte[] encBody(byte[] body) throws CodedException {
		byte[] result;
		if (enc2 == ENC_NONE) {
			result = body;
		} else if (enc2 == ENC_SESS) {
			result = body;
		} else if (enc2 == ENC_MAST) {
			result = body;
		} else {
			throw new CodedException("unknow enc flag: " + enc2);
		}
		return result;
	}

}
