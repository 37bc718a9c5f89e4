/*
 * Xml32Parser loops over 32-bit-header frames until one has a body. It replies to keep-alive
 * requests and ignores keep-alive responses, then stores and optionally decodes that body as XML.
 * An empty frame with any other function code returns the message at once, with no XML bytes and
 * no decoding.
 */
package com.dallanex.v2.parser;

import com.dallanex.util.Log4j;
import com.dallanex.v2.Link;
import com.dallanex.v2.MesgParser;
import com.dallanex.v2.Message;
import com.dallanex.v2.mesg.UH32Header;
import com.dallanex.v2.mesg.Xml32Mesg;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * 功能： Xml32Parser
 */
public class Xml32Parser implements MesgParser {
	private static final Log4j log = new Log4j();

	private boolean _DecXml = true;
	private String _LenType = "Integer";

	/**
	 * Returns true only when _LenType is "String". As set here it is "Integer", so the header uses
	 * the integer length form unless a subclass overrides this.
	 */
	protected boolean getLenType() {
		if (_LenType.equals("String"))
			return true;
		else
			return false;
	}

	protected boolean isDecXml() {
		return _DecXml;
	}

	/**
	 * 功能：解析报文 参数：Link对象
	 */
	public Message parse(Link link) throws IOException {
		UH32Header uh32 = new UH32Header(getLenType());
		Xml32Mesg x32 = new Xml32Mesg(uh32);
		try {
			while (true) {
				byte[] body = uh32.recvBody(link);
				if (body.length != 0) {
					x32.setXmlBytes(body);
					break;
				}
				String fcode = uh32.getFunCode();
				if (fcode.equals(Xml32Mesg.FC_ACTIVE_REQ)) {
					log.all("recv active_req");
					// The reply reuses the received header, so its other fields are echoed back
					// and only the function code changes.
					uh32.setFunCode(Xml32Mesg.FC_ACTIVE_RES);
					link.send(uh32.fill(null));
					log.all("send active_res");
				} else if (fcode.equals(Xml32Mesg.FC_ACTIVE_RES)) {
					log.all("recv active_res");
				} else {
					return x32;
				}
			}
			if (isDecXml())
				x32.decXml();
			return x32;
		} catch (SAXException e) {
			log.error(e);
			throw new IOException(e.toString());
		} catch (ParserConfigurationException e) {
			log.error(e);
			throw new IOException(e.toString());
		}
	}
}
