/*
 * Round-trips each message format over a real local socket: the client Link sends the encoded
 * bytes, and the server Link decodes them with the matching parser. The Xml32 and Flat32 tests
 * first send a bare header and then read the parser's 32-byte answer from the client side, which
 * shows that parse answers such messages and continues with the next one.
 */
package com.dallanex.v2;

import static org.junit.Assert.assertEquals;

import com.dallanex.v2.mesg.Flat32Mesg;
import com.dallanex.v2.mesg.LineMesg;
import com.dallanex.v2.mesg.UH32Header;
import com.dallanex.v2.mesg.Xml16Mesg;
import com.dallanex.v2.mesg.Xml16Tag;
import com.dallanex.v2.mesg.Xml32Mesg;
import com.dallanex.v2.mesg.sms.x16.InnerX16_MTReq;
import com.dallanex.v2.parser.Flat32Parser;
import com.dallanex.v2.parser.LineReader;
import com.dallanex.v2.parser.Xml16Parser;
import com.dallanex.v2.parser.Xml32Parser;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 报文格式: 由getBytes()编码, 经真实的Link由各解析器解码
 */
public class FormatsIT {
	private ServerSocket ss;
	private Link client, server;

	@Before
	public void connect() throws IOException {
		// The server Link is built only after the client has connected, so accept returns at once.
		ss = new ServerSocket(0);
		client = new Link("127.0.0.1", ss.getLocalPort());
		server = new Link(ss.accept());
		client.setTimeout(5);
		server.setTimeout(5);
	}

	@After
	public void close() throws IOException {
		client.close();
		server.close();
		ss.close();
	}

	@Test
	public void xml16WithRepeatedDetailThroughXml16Parser() throws IOException {
		Xml16Mesg m = new Xml16Mesg();
		m.put(Xml16Tag.FUNCODE, "0951");
		m.put(Xml16Tag.MSGDETAIL, 0, Xml16Tag.MSGTO, "a");
		// The text b<&> checks that markup characters survive escaping and parsing.
		m.put(Xml16Tag.MSGDETAIL, 1, Xml16Tag.MSGTO, "b<&>");
		client.send(m);
		Xml16Mesg got = (Xml16Mesg) new Xml16Parser().parse(server);
		assertEquals("0951", got.get(Xml16Tag.FUNCODE));
		assertEquals(2, got.count(Xml16Tag.MSGDETAIL));
		// MSGNUM is never set by the test, so the encoder must have filled it with the number of
		// MSGDETAIL entries, which is 2.
		assertEquals("2", got.get(Xml16Tag.MSGNUM));
		assertEquals("b<&>", got.get(Xml16Tag.MSGDETAIL, 1, Xml16Tag.MSGTO));
	}

	@Test
	public void xml32InBothLengthFormsAnswersActiveRequests() throws IOException {
		client.send(new UH32Header("0999").fill(null));
		Xml32Mesg m = new Xml32Mesg("0100");
		m.put(Xml32Mesg.MOBILE, "13800000000");
		client.send(m);
		Xml32Mesg got = (Xml32Mesg) new Xml32Parser().parse(server);
		assertEquals("0100", got.getFunCode());
		assertEquals("13800000000", got.get(Xml32Mesg.MOBILE));
		// The parser's answer to the header is read back on the client, and its four characters at
		// offset 8 must equal the asserted code.
		assertEquals("1999", new String(client.recv(32), 8, 4));

		Xml32Parser strLen = new Xml32Parser();
		// The field is set by reflection to switch the parser to reading the body length as text.
		CachedClassLoader.setField(strLen, "_LenType", "String");
		Xml32Mesg s = new Xml32Mesg(new UH32Header(true, "0200"));
		s.put(Xml32Mesg.MSGCON, "text");
		byte[] bs = s.getBytes();
		// In this form, bytes 4 to 7 hold the body length, which is the total minus the 32-byte
		// header, right-aligned in four characters; for example, a 57-byte body is written as "
		// 57".
		assertEquals(String.format("%4d", bs.length - 32), new String(bs, 4, 4));
		client.send(bs);
		got = (Xml32Mesg) strLen.parse(server);
		assertEquals("0200", got.getFunCode());
		assertEquals("text", got.get(Xml32Mesg.MSGCON));
	}

	/** 测试自己的定长报文: 10位名称, 8位金额 */
	static class Account extends Flat32Mesg {
		private static final long serialVersionUID = 1L;
		String name;
		long balance;

		Account(UH32Header header) {
			super(header);
		}

		protected byte[] getBody() {
			reset();
			append(name, 10).append(balance, 8);
			return toByteArray();
		}
	}

	@Test
	public void flat32RoundTripAnswersActiveRequests() throws IOException {
		client.send(new UH32Header("9997").fill(null));
		Account a = new Account(new UH32Header("0300"));
		a.name = "alice";
		a.balance = 1234;
		client.send(a);
		Account got = (Account) new Flat32Parser() {
			protected Flat32Mesg compose(UH32Header head) throws IOException {
				Account m = new Account(head);
				// compose reads the fields in the same order and with the same widths that getBody
				// writes them.
				m.name = getString(10);
				m.balance = getLong(8);
				return m;
			}
		}.parse(server);
		assertEquals("0300", got.getFunCode());
		assertEquals("alice", got.name);
		assertEquals(1234, got.balance);
		assertEquals("9999", new String(client.recv(32), 8, 4));
	}

	@Test
	public void linesThroughLineReader() throws IOException {
		// "\r\n" and "\n" both end a line, and the carriage return is not part of the line
		// returned.
		client.send("one\r\ntwo\n".getBytes());
		assertEquals("one", ((LineMesg) new LineReader().parse(server)).getLine());
		// A new LineReader reads the second line from the same Link, so the first parse did not
		// use up bytes beyond its own line.
		assertEquals("two", ((LineMesg) new LineReader().parse(server)).getLine());
	}

	@Test
	public void xmlMesgListsAndMapsRoundTrip() throws IOException {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("k", "v");
		row.put("n", Arrays.asList("1", "2"));
		Map<String, String> flat = new LinkedHashMap<String, String>();
		flat.put("ret1", "1");
		flat.put("ret2", "3");
		Xml16Mesg m = new Xml16Mesg();
		m.putList("item", Arrays.asList("a", "b")).putList("row", Arrays.asList(row));
		m.putMap(flat);
		client.send(m);
		Xml16Mesg got = (Xml16Mesg) new Xml16Parser().parse(server);
		assertEquals(Arrays.asList("a", "b"), got.getList("item"));
		assertEquals(Arrays.asList(row), got.getList("row"));
		// A single value read with getList comes back as a one-element list.
		assertEquals(Arrays.asList("1"), got.getList("ret1"));
		Map<String, String> map = got.getMap();
		assertEquals("3", map.get("ret2"));
		// getMap flattens repeated or nested values into keys with a "#index" suffix; for example,
		// the second item becomes "item#1" and the row's k becomes "k#0", while the single ret2
		// keeps its plain key.
		assertEquals("b", map.get("item#1"));
		assertEquals("v", map.get("k#0"));
	}

	@Test
	public void mtRequestPutsItsFieldsUnderMsgDetail() throws IOException {
		InnerX16_MTReq mt = new InnerX16_MTReq();
		mt.setTrace("00000042");
		mt.setMobile("13800000000");
		mt.setMsgFmt("0");
		mt.setMsgCon("aGk=");
		client.send(mt);
		Xml16Mesg got = (Xml16Mesg) new Xml16Parser().parse(server);
		assertEquals("0951", got.get(Xml16Tag.FUNCODE));
		// The trace set on the request is sent as RPID, and the mobile and content fields go under
		// the first MSGDETAIL.
		assertEquals("00000042", got.get(Xml16Tag.RPID));
		assertEquals("1", got.get(Xml16Tag.MSGNUM));
		assertEquals("13800000000", got.get(Xml16Tag.MSGDETAIL, 0, Xml16Tag.MSGTO));
		assertEquals("aGk=", got.get(Xml16Tag.MSGDETAIL, 0, Xml16Tag.MSGCON));
	}
}
