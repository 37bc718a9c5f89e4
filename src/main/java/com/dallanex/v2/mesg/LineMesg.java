/*
 * Wraps one line of text: recv fills it with the next line read from a Link, and getBytes returns
 * it encoded for sending.
 */
package com.dallanex.v2.mesg;

import com.dallanex.v2.Link;
import com.dallanex.v2.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * LINE类型消息，消息之间以换行符分隔的简单文本格式消息
 */
public class LineMesg implements Message {
	private static final long serialVersionUID = -5625223670916367123L;

	public LineMesg() {
	}

	public LineMesg(String _line) {
		line = _line;
	}

	public void recv(Link link) throws IOException {
		line = link.readLine();
	}

	public byte[] getBytes() {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintWriter out = new PrintWriter(buf);
		// print adds no line separator, and a null line is written as the four characters null.
		out.print(line);
		out.flush();
		return buf.toByteArray();
	}

	public String getLine() {
		return line;
	}

	public void setLine(String l) {
		line = l;
	}

	private String line = null;
}
