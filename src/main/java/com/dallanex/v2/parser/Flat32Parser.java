/*
 * Flat32Parser reads 32-bit-header frames from a Link, answers or skips keep-alive frames, and
 * hands the first other frame to a subclass's compose. compose then reads fixed-width fields from
 * the body through skip, getBytes, getString, getInt and getLong. These helpers share one
 * ByteBuffer cursor, set by the latest parse.
 */
package com.dallanex.v2.parser;

import com.dallanex.util.Log4j;
import com.dallanex.v2.Link;
import com.dallanex.v2.MesgParser;
import com.dallanex.v2.Message;
import com.dallanex.v2.mesg.Flat32Mesg;
import com.dallanex.v2.mesg.UH32Header;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * 功能： Flat32ParserINTEGER长度型
 */
public abstract class Flat32Parser implements MesgParser {
	private static final Log4j log = new Log4j();

	private byte[] body = null;
	private ByteBuffer buf = null;

	/**
	 * 功能：返回最后生成的消息
	 */
	protected abstract Flat32Mesg compose(UH32Header head) throws IOException;

	/**
	 * This value is passed to UH32Header as its length type, and subclasses override it to pick
	 * the other form.
	 */
	protected boolean getLenType() {
		return false;
	}

	/**
	 * 功能：解析报文 参数：Link对象
	 */
	public Message parse(Link link) throws IOException {
		UH32Header uh32 = new UH32Header(getLenType());
		while (true) {
			byte[] bs = uh32.recvBody(link);
			// Empty frames with FC_ACTIVE are only logged, while FC_ACTIVE_GDB gets a header-only
			// FC_ACTIVE reply built from the same header. Any other empty frame goes to compose
			// with body and buf left from the previous parse, which are null on the first.
			if (bs.length == 0) {
				String fcode = uh32.getFunCode();
				if (fcode.equals(Flat32Mesg.FC_ACTIVE)) {
					log.all("recv active_res: ", fcode);
					continue;
				} else if (fcode.equals(Flat32Mesg.FC_ACTIVE_GDB)) {
					log.all("recv active_req: ", fcode);
					// 回复ACK
					uh32.setFunCode(Flat32Mesg.FC_ACTIVE);
					link.send(uh32.fill(null));
					log.all("send active_res: ", fcode);
					continue;
				}
			} else {
				buf = ByteBuffer.wrap(bs);
				body = bs;
			}
			return compose(uh32);
		}
	}

	public byte[] getBody() {
		return body;
	}

	/**
	 * 跳过n个字节
	 */
	public void skip(int len) throws IOException {
		// Moving past the limit or below zero raises an IOException.
		int p = buf.position() + len;
		try {
			buf.position(p);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.toString());
		}
	}

	/**
	 * 取n个字节
	 */
	public byte[] getBytes(int len) throws IOException {
		byte[] bs = new byte[len];
		try {
			// Throws an IOException when fewer than len bytes remain, and the cursor does not move
			// in that case.
			buf.get(bs);
		} catch (BufferUnderflowException e) {
			throw new IOException(e.toString());
		}
		return bs;
	}

	/**
	 * 取n个字节，Trim()后，转为一个String
	 */
	public String getString(int len) throws IOException {
		return new String(getBytes(len)).trim();
	}

	/**
	 * 取n个字节并转换为int
	 */
	public int getInt(int len) throws NumberFormatException, IOException {
		// Fields are space-padded text, so " 42" parses to 42, and an all-blank field throws
		// NumberFormatException.
		return Integer.parseInt(getString(len));
	}

	/**
	 * 取n个字节并转换为long
	 */
	public long getLong(int len) throws NumberFormatException, IOException {
		return Long.parseLong(getString(len));
	}
}
