/*
 * Turns an XML byte stream into an XmlTopNode tree as SAX callbacks arrive. The first element
 * becomes the top node and takes the encoding the parser reports; each later element is attached
 * to the element on top of a stack of open elements. A parallel stack collects each open element's
 * text, and when the element closes, both stacks are popped together. The callbacks share these
 * fields, so each decode runs them in document order on this one instance.
 */
package com.dallanex.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.Locator2;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 基于SAX的XML解码器,将XML文档解析为XmlTopNode<br>
 * 文档声明的编码即顶级节点的编码,元素之间的空白不作为内容
 */
public class SAXmlDecoder extends DefaultHandler {
	/**
	 * This field stays null until the first startElement, and that null check is how the root
	 * element is told apart from the rest.
	 */
	private XmlTopNode topNode = null;

	private Locator locator = null;

	private final LinkedList<XmlNode> nodes = new LinkedList<XmlNode>();

	private final LinkedList<StringBuilder> texts = new LinkedList<StringBuilder>();

	public XmlTopNode decode(InputStream in) throws ParserConfigurationException, SAXException, IOException {
		// The field is cleared before each parse so a decoder can be reused; startElement then
		// treats the next first element as the new root.
		topNode = null;
		SAXParserFactory.newInstance().newSAXParser().parse(in, this);
		return topNode;
	}

	public XmlTopNode decode(byte[] bs) throws ParserConfigurationException, SAXException, IOException {
		return decode(new ByteArrayInputStream(bs));
	}

	public XmlTopNode getTopNode() {
		return topNode;
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		this.locator = locator;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs) {
		XmlNode node;
		if (topNode == null) {
			// Locator2 exposes the encoding the parser detected. Other locators give a null
			// encoding, so no encoding is written back out.
			String encoding = locator instanceof Locator2 ? ((Locator2) locator).getEncoding() : null;
			node = topNode = new XmlTopNode(qName, encoding);
		} else {
			node = new XmlNode(qName);
			nodes.getLast().addChildNode(node);
		}
		for (int i = 0; i < attrs.getLength(); i++) {
			node.setAttribute(attrs.getQName(i), attrs.getValue(i));
		}
		nodes.addLast(node);
		texts.addLast(new StringBuilder());
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may deliver one element's text in several chunks, so each chunk is appended to the
		// builder of the innermost open element.
		texts.getLast().append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		XmlNode node = nodes.removeLast();
		String text = texts.removeLast().toString();
		// A leaf element always keeps its text, so <a></a> gets "". An element with children keeps
		// its text only if it has non-whitespace text, so indentation between child elements is
		// dropped.
		if (node.getChilds() == null || text.trim().length() > 0) {
			node.setString(text);
		}
	}
}
