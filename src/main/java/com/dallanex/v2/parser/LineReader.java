/*
 * LineReader turns each text line read from the Link into one LineMesg, with no header or length
 * framing.
 */
package com.dallanex.v2.parser;

import com.dallanex.v2.Link;
import com.dallanex.v2.MesgParser;
import com.dallanex.v2.Message;
import com.dallanex.v2.mesg.LineMesg;

import java.io.IOException;

/**
 * 功能：普通可读报文，以明文方式按行传送
 */
public class LineReader implements MesgParser {
	/**
	 * 功能：解析报文 参数：Link对象
	 */
	public Message parse(Link link) throws IOException {
		String line = link.readLine();
		return new LineMesg(line);
	}
}
