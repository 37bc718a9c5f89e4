/*
 * Checks that SmsUtil sends message requests to a local fake gateway and encodes them correctly.
 * Each test opens a listener on a free port and starts a one-thread gateway that accepts one
 * connection, parses a set number of Xml16 requests, and answers each one with the request's RPID
 * and a fixed RETCODE. The test then decodes what the gateway received.
 */
package com.dallanex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dallanex.v2.Link;
import com.dallanex.v2.mesg.Xml16Mesg;
import com.dallanex.v2.mesg.Xml16Tag;
import com.dallanex.v2.parser.Xml16Parser;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * SmsUtil经测试自己的网关(本机端口)发送短信
 */
public class SmsUtilIT {
	private ServerSocket ss;
	private final ExecutorService pool = Executors.newSingleThreadExecutor();

	@Before
	public void listen() throws IOException {
		// Port 0 lets the operating system pick a free port, and the tests read it back with
		// getLocalPort.
		ss = new ServerSocket(0);
	}

	@After
	public void close() throws IOException {
		ss.close();
		// shutdownNow interrupts a gateway that is still waiting for its connection.
		pool.shutdownNow();
	}

	/**
	 * 网关: 用Xml16Parser读一个连接上的requests个请求, 每个以带rpid和retCode的Xml16Mesg应答
	 */
	private Future<List<Xml16Mesg>> gateway(int requests) {
		// The gateway handles a single accepted socket, so every request counted here must arrive
		// on that one connection.
		return pool.submit(() -> {
			List<Xml16Mesg> got = new ArrayList<Xml16Mesg>();
			try (Socket sock = ss.accept()) {
				Link link = new Link(sock);
				for (int i = 0; i < requests; i++) {
					Xml16Mesg req = (Xml16Mesg) new Xml16Parser().parse(link);
					got.add(req);
					Xml16Mesg res = new Xml16Mesg();
					res.put(Xml16Tag.RPID, req.get(Xml16Tag.RPID));
					res.put(Xml16Tag.RETCODE, "0000");
					link.send(res);
				}
			}
			return got;
		});
	}

	private static void assertMT(String mobile, String fmt, String text, Xml16Mesg req) throws IOException {
		assertEquals("0951", req.get(Xml16Tag.FUNCODE));
		assertEquals(mobile, req.get(Xml16Tag.MSGDETAIL, 0, Xml16Tag.MSGTO));
		assertEquals(fmt, req.get(Xml16Tag.MSGDETAIL, 0, Xml16Tag.MSGFORMAT));
		String con = req.get(Xml16Tag.MSGDETAIL, 0, Xml16Tag.MSGCON);
		// The content is checked by Base64-decoding it and reading the bytes as GBK, which proves
		// both encoding steps in one comparison.
		assertEquals(text, new String(java.util.Base64.getDecoder().decode(con), "GBK"));
	}

	@Test
	public void plainTextGoesOutWithFormat0AndChineseWithFormat15() throws Exception {
		Future<List<Xml16Mesg>> gw = gateway(1);
		// The main entry point takes its gateway address from these system properties, while the
		// second send passes the address to the constructor.
		System.setProperty("sms.ip", "127.0.0.1");
		System.setProperty("sms.port", String.valueOf(ss.getLocalPort()));
		SmsUtil.main(new String[] { "13800000000", "hello" });
		assertMT("13800000000", "0", "hello", gw.get(5, TimeUnit.SECONDS).get(0));

		gw = gateway(1);
		new SmsUtil("127.0.0.1", ss.getLocalPort()).sendSms("13900000000", "你好");
		// The plain ASCII text is expected with format "0" and the Chinese text with format "15".
		assertMT("13900000000", "15", "你好", gw.get(5, TimeUnit.SECONDS).get(0));
	}

	@Test
	public void batchFormSendsEachAndRefusesArraysOfDifferentLengths() throws Exception {
		Future<List<Xml16Mesg>> gw = gateway(2);
		SmsUtil sms = new SmsUtil("127.0.0.1", ss.getLocalPort());
		sms.sendSms(new String[] { "13800000001", "13800000002" }, new String[] { "one", "二" });
		List<Xml16Mesg> got = gw.get(5, TimeUnit.SECONDS);
		assertMT("13800000001", "0", "one", got.get(0));
		assertMT("13800000002", "15", "二", got.get(1));

		// With the listener closed, the exact message asserted below shows that the length check
		// raised the IOException.
		ss.close();
		try {
			sms.sendSms(new String[] { "13800000001" }, new String[0]);
			fail("没有抛出IOException");
		} catch (IOException e) {
			assertEquals("手机号个数与短信内容个数不匹配", e.getMessage());
		}
	}
}
