/*
 * Xml16Parser reads one frame with a 16-bit header, stores its body as XML bytes and, when
 * isDecXml allows, decodes them. XML parsing and configuration errors are logged and rethrown as
 * an IOException built from their toString. Unlike the 32-bit parsers, it does no keep-alive
 * handling.
 */
package com.dallanex.v2.parser;

import com.dallanex.util.Log4j;
import com.dallanex.v2.Link;
import com.dallanex.v2.MesgParser;
import com.dallanex.v2.Message;
import com.dallanex.v2.mesg.UH16Header;
import com.dallanex.v2.mesg.Xml16Mesg;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * 功能： Xml16Parser
 */
public class Xml16Parser implements MesgParser {
	private static final Log4j log = new Log4j();

	private boolean _DecXml = true;

	/**
	 * Subclasses can override this to keep the raw bytes undecoded.
	 */
	protected boolean isDecXml() {
		return _DecXml;
	}

	/**
	 * 功能：解析报文 参数：Link对象
	 */
	public Message parse(Link link) throws IOException {
		try {
			UH16Header uh16 = new UH16Header();
			Xml16Mesg x16 = new Xml16Mesg(uh16);
			x16.setXmlBytes(uh16.recvBody(link));
			if (isDecXml())
				x16.decXml();
			return x16;
		} catch (SAXException e) {
			log.error(e);
			throw new IOException(e.toString());
		} catch (ParserConfigurationException e) {
			log.error(e);
			throw new IOException(e.toString());
		}
	}
}
