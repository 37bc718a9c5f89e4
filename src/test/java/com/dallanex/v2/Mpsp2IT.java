/*
 * Runs the hub as a separate server process, built from a generated server.xml with user 1 having
 * one terminal and user 2 having two. It then loads three client groups in this process: one as
 * user 1, and two and twoB as user 2 on terminals 1 and 2. Both user-2 groups record every request
 * they receive in one shared queue and answer only requests in "answer" mode. The tests cover
 * blocking, callback and notify sends, timeouts, the per-user request limit, config reloads,
 * restarts and reconnection after the hub drops a user.
 */
package com.dallanex.v2;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dallanex.v2.ServerProcess.LineClient;
import com.dallanex.v2.mpsp2.ComClient;
import com.dallanex.v2.mpsp2.ComClient.QueueOfUserIsFull;
import com.dallanex.v2.mpsp2.ComClientManager;
import com.dallanex.v2.mpsp2.Request;
import com.dallanex.v2.mpsp2.RequestHandler;
import com.dallanex.v2.mpsp2.Response;
import com.dallanex.v2.mpsp2.Umop32Header;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * mpsp2: 子进程中的中心(ComServerNode/ComUser), 本进程中从comclient.xml加载的客户端库
 */
public class Mpsp2IT {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static ServerProcess server;
	private static File conf;
	private static ComClient one, two, twoB;
	/**
	 * This queue is filled by the handlers of both two and twoB, so tests clear it before they
	 * depend on what it holds.
	 */
	private static final BlockingQueue<Request> received = new LinkedBlockingQueue<Request>();

	@BeforeClass
	public static void startHubAndClients() throws Exception {
		int port = ServerProcess.freePort();
		File dir = tmp.getRoot();
		ServerProcess.write(new File(dir, "server.xml"), "<Server name=\"hub\"><Users>"
				+ "<User name=\"hub1\" id=\"1\" class=\"com.dallanex.v2.mpsp2.ComUser\"><Terms><Term id=\"1\"/></Terms></User>"
				+ "<User name=\"hub2\" id=\"2\" class=\"com.dallanex.v2.mpsp2.ComUser\"><Terms><Term id=\"1\"/><Term id=\"2\"/></Terms></User>"
				+ "</Users><Listeners><Listener port=\"" + port + "\" class=\"com.dallanex.v2.mpsp2.ComServerNode\"/></Listeners></Server>");
		server = new ServerProcess(dir, "server");
		// This string also closes the ComServer element, so each group written below ends by
		// appending it.
		String node = "<Nodes><Node>tcp/127.0.0.1:" + port + "/</Node></Nodes></ComServer>";
		conf = new File(dir, "comclient.xml");
		// MaxRequestPerUser is set to 2, which is the limit the refusal test goes over.
		// TranTimeout is what the timeout tests wait for.
		ServerProcess.write(conf, "<?xml version=\"1.0\" encoding=\"GB2312\"?><ComClient name=\"it\"><Config>"
				+ "<SendTimeout>3000</SendTimeout><MaxWindowSize>16</MaxWindowSize><ActiveInterval>30</ActiveInterval>"
				+ "<TranTimeout>2</TranTimeout><MaxRequestPerUser>2</MaxRequestPerUser></Config><ComServers>"
				+ "<ComServer name=\"one\"><Me uid=\"1\" tid=\"1\"/>" + node
				+ "<ComServer name=\"two\"><Me uid=\"2\" tid=\"1\"/>" + node
				+ "<ComServer name=\"twoB\"><Me uid=\"2\" tid=\"2\"/>" + node + "</ComServers></ComClient>");
		loadClients();
	}

	private static void loadClients() throws Exception {
		ComClientManager.loadConfigSync(conf.getPath());
		one = ComClientManager.getComClient("one");
		two = ComClientManager.getComClient("two");
		twoB = ComClientManager.getComClient("twoB");
		// The handlers are set again after every load, because loadClients also runs after a
		// shutdown.
		two.setRequestHandler(answerer(two));
		twoB.setRequestHandler(answerer(twoB));
	}

	@AfterClass
	public static void stop() throws Exception {
		ComClientManager.shutdown();
		server.close();
	}

	/**
	 * 用户2的请求处理: 记下请求, mode为answer时应答, 带回text和收到请求的comServer
	 */
	private static RequestHandler answerer(ComClient client) {
		return req -> {
			received.add(req);
			if ("answer".equals(req.get("mode"))) {
				Response res = req.getResponse();
				res.put("text", req.get("text"));
				// getComServer names the group that received the request, so the caller can tell
				// whether two or twoB answered.
				res.put("by", req.getComServer());
				try {
					client.sendResponse(res);
				} catch (IOException e) {
					// A failed reply is wrapped in UncheckedIOException so the failure leaves the
					// handler as an unchecked exception.
					throw new UncheckedIOException(e);
				}
			}
		};
	}

	private static Request request(String mode, String text) {
		Request req = new Request();
		req.put("mode", mode);
		req.put("text", text);
		return req;
	}

	@Test
	public void syncRequestIsAnsweredByTheOtherUser() throws Exception {
		received.clear();
		Response res = one.request(request("answer", "hello"), "2");
		assertEquals("hello", res.get("text"));
		// Either group of user 2 may answer, and both names, "it.two" and "it.twoB", start with
		// "it.two".
		assertTrue(res.get("by"), res.get("by").startsWith("it.two"));
		assertEquals(res.get("by"), received.poll(5, SECONDS).getComServer());
	}

	@Test
	public void requestHandlerSetInCodeStillAnswersAfterTheConfigIsReloaded() throws Exception {
		// Moving the file's modification time forward makes the config look changed, and the sleep
		// gives the reload time to happen before the request checks that the handler set in code
		// still answers.
		assertTrue(conf.setLastModified(System.currentTimeMillis() + 2000));
		Thread.sleep(2500);
		assertEquals("reloaded", one.request(request("answer", "reloaded"), "2").get("text"));
	}

	@Test
	public void loadConfigSyncAfterShutdownGivesWorkingGroupsAgain() throws Exception {
		ComClientManager.shutdown();
		loadClients();
		// This test replaces the static clients, so any test that runs after it uses the reloaded
		// groups.
		assertEquals("again", one.request(request("answer", "again"), "2").get("text"));
	}

	@Test
	public void chineseTextSurvivesTheRoundTrip() throws Exception {
		assertEquals("中文消息", one.request(request("answer", "中文消息"), "2").get("text"));
	}

	@Test
	public void sendRequestGoesToTheResponseHandlerOrTimesOut() throws Exception {
		BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
		// Both callbacks feed the same queue, so the type of object taken from it shows which
		// callback ran: a Response for an answer, or the original Request on a timeout.
		one.sendRequest(request("answer", "async"), "2", results::add, results::add);
		assertEquals("async", ((Response) results.poll(5, SECONDS)).get("text"));
		one.sendRequest(request("ignore", "late"), "2", results::add, results::add);
		// The timeout callback receives the original request, which is recognised here by its text
		// "late".
		assertEquals("late", ((Request) results.poll(10, SECONDS)).get("text"));
		try {
			one.request(request("ignore", "sync"), "2");
			fail("没有超时");
		} catch (IOException e) {
			assertEquals("响应超时", e.getMessage());
		}
		received.clear();
		one.sendNotify(request("ignore", "notice"), "2");
		// A notify reaches the handler even though no reply is expected.
		assertEquals("notice", received.poll(5, SECONDS).get("text"));
	}

	@Test
	public void moreWaitingRequestsThanMaxRequestPerUserAreRefused() throws Exception {
		received.clear();
		ExecutorService waiting = Executors.newFixedThreadPool(2);
		for (int i = 0; i < 2; i++) {
			// Two requests that are never answered keep two slots for user 2 busy until they time
			// out.
			waiting.submit(() -> one.request(request("ignore", "wait"), "2"));
		}
		// These two polls wait until both requests have reached user 2 before the third request is
		// sent.
		received.poll(5, SECONDS);
		received.poll(5, SECONDS);
		try {
			one.request(request("answer", "third"), "2");
			fail("没有QueueOfUserIsFull");
		} catch (QueueOfUserIsFull expected) {
		}
		waiting.shutdown();
		// The pool ends only after both blocked requests reach their timeout.
		assertTrue(waiting.awaitTermination(10, SECONDS));
	}

	private static Long msgID(int uid, int tid, int sessid) {
		Umop32Header h = new Umop32Header();
		h.setSrcUserID((short) uid);
		h.setSrcTermID((byte) tid);
		h.setSessid(sessid);
		return h.getMsgID();
	}

	@Test
	public void msgIdTellsSendersApartWithTerminalAbove127OrNegativeSession() {
		// (byte) 200 is -56, and sessid -1 has every bit set, yet the two asserts require messages
		// from user 1 and user 2 to still get different ids in each case.
		assertNotEquals(msgID(1, 200, 5), msgID(2, 200, 5));
		assertNotEquals(msgID(1, 1, -1), msgID(2, 2, -1));
	}

	@Test
	public void eachTerminalGetsItsOwnAcksAnswersAndLogsInAgain() throws Exception {
		// Each terminal of user 2 first sends a notify to user 1, so both terminals have sent
		// traffic through the hub before the requests.
		two.sendNotify(request("ignore", "from 2/1"), "1");
		twoB.sendNotify(request("ignore", "from 2/2"), "1");
		Set<String> by = new HashSet<String>();
		for (int i = 0; i < 4; i++) {
			by.add(one.request(request("answer", "x"), "2").get("by"));
		}
		// Two distinct "by" values mean that both terminals of user 2 answered at least one of the
		// four requests.
		assertEquals(2, by.size());
		try (LineClient admin = ServerIT.login(server)) {
			// Dropping hub2 through the admin console disconnects both of user 2's terminals.
			admin.line("kill user hub2").readUntil(ServerIT.PROMPT);
		}
		// The hub must then log in each terminal of hub2 again, and each terminal's login line is
		// awaited separately.
		server.await("User[hub2/2]Term[1] login", 2, 10000);
		server.await("User[hub2/2]Term[2] login", 2, 10000);
	}
}
