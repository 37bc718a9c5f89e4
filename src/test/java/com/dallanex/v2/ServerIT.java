/*
 * Each test writes server.xml into a fresh temporary folder and starts Server in a child JVM from
 * that folder through ServerProcess. It then talks to the listeners or the admin port over
 * LineClient sockets and asserts on the child's merged output. The test handler, hook, login and
 * timeout classes are expected to print lines that the tests wait for; for lineUser links this is
 * "tag@user: line". Reload tests rewrite server.xml while the server runs. ServerProcess.write
 * moves the file's modification time forward so the change can be seen.
 */
package com.dallanex.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dallanex.v2.ServerProcess.LineClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.regex.Pattern;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 从jar以子进程启动的Server: 启动与关闭、管理控制台、行消息接收、配置重载、Host、Cache、插件热加载、钩子
 */
public class ServerIT {
	/**
	 * readUntil(PROMPT) stops right after the console prompt, so each result holds one command's
	 * full reply.
	 */
	static final String PROMPT = "admin> ";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Overwrites server.xml with body wrapped in a Server element and returns the folder to start
	 * from. Calling it again while a server runs is how the reload tests change the configuration.
	 */
	private File config(String body) throws IOException {
		ServerProcess.write(new File(tmp.getRoot(), "server.xml"),
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Server name=\"test\">\n" + body + "</Server>\n");
		return tmp.getRoot();
	}

	/**
	 * Builds a Users block with one user whose single link reads lines with LineReader and passes
	 * them to TestHandler. TestHandler gets tag as a parameter, and the tests expect it to echo
	 * each line as "tag@name: line".
	 */
	static String lineUser(String name, String tag) {
		return "<Users><User name=\"" + name + "\"><Link><Message parser=\"com.dallanex.v2.parser.LineReader\"/>"
				+ "<Handler class=\"com.dallanex.test.TestHandler\"><Parameters><Parameter name=\"tag\" value=\"" + tag
				+ "\"/></Parameters></Handler></Link></User></Users>";
	}

	static String listener(int port, String username) {
		return "<Listeners><Listener port=\"" + port + "\" username=\"" + username + "\"/></Listeners>";
	}

	/**
	 * The user name and the password are written together before any prompt is read. Reading up to
	 * the first PROMPT then leaves the client positioned after a successful login.
	 */
	static LineClient login(ServerProcess server) throws IOException {
		LineClient c = new LineClient(server.adminPort());
		c.send("admin\r\nchangeme\r\n").readUntil(PROMPT);
		return c;
	}

	/**
	 * Uses find, so the pattern may match anywhere in the reply. On failure the message shows the
	 * full text.
	 */
	static void assertFind(String regex, String text) {
		assertTrue("[" + regex + "] 不在:\n" + text, Pattern.compile(regex).matcher(text).find());
	}

	@Test
	public void startAndShutdownSaveQueueAndCacheForTheNextStart() throws Exception {
		int port = ServerProcess.freePort();
		// Host h points at a free port on which nothing listens, so "send h queued" cannot be
		// delivered. It is expected to stay in Host.h.sendQ.
		File dir = config(lineUser("u", "h") + listener(port, "u") + "<Hosts><Host name=\"h\" ip=\"127.0.0.1\" port=\""
				+ ServerProcess.freePort() + "\"/></Hosts>");
		try (ServerProcess server = new ServerProcess(dir, "server")) {
			assertTrue(new File(dir, "server.admin.port").exists());
			try (LineClient c = new LineClient(port)) {
				// Both commands go in one write. The test waits only for the echo of the second
				// line before it shuts the server down.
				c.send("send h queued\ncache k v\n");
				server.await("h@u: cache k v", 5000);
			}
			// stop sends SIGTERM and waits for exit, so the shutdown work that writes the .seri
			// files has finished before they are checked.
			server.stop();
			assertTrue(server.output().contains("Listener[" + port + "] close."));
			assertTrue(server.output().contains("服务器[test] shutdown."));
		}
		assertTrue(new File(dir, "Host.h.sendQ.seri").exists());
		assertTrue(new File(dir, "Cache.server.seri").exists());
		// A second start from the same folder must load both files: one queued message and one
		// cached object.
		try (ServerProcess server = new ServerProcess(dir, "server"); LineClient admin = login(server)) {
			assertFind("size: +1\\s", admin.line("ls queue Host.h.sendQ").readUntil(PROMPT));
			assertFind("object\\(s\\) in cache: 1", admin.line("ls cache").readUntil(PROMPT));
		}
	}

	@Test
	public void hookRunsOnStartupAndOnShutdown() throws Exception {
		// The constructor returns only after "startup." has appeared, so the hook's startup line
		// is already in the output.
		try (ServerProcess server = new ServerProcess(config("<Hook class=\"com.dallanex.test.TestHook\"/>"), "server")) {
			assertTrue(server.output().contains("hook onStartup"));
			assertFalse(server.output().contains("hook onShutdown"));
			server.stop();
			assertTrue(server.output(), server.output().contains("hook onShutdown"));
		}
	}

	@Test
	public void adminConsoleSession() throws Exception {
		int port = ServerProcess.freePort();
		// Try-with-resources closes these in reverse order: admin, then u, then the server.
		try (ServerProcess server = new ServerProcess(config(lineUser("u", "h") + listener(port, "u")), "server");
				LineClient u = new LineClient(port);
				LineClient admin = login(server)) {
			// Sends one line first, so user u is logged in and has non-zero counters for the ls
			// checks below.
			u.send("hi\n");
			server.await("h@u: hi", 5000);
			assertFind("ls     - 显示运行信息", admin.line("help").readUntil(PROMPT));
			assertFind("user\\[0\\]: +u +login", admin.line("ls user").readUntil(PROMPT));
			assertFind("receive +1 +1 +0 +0", admin.line("ls user u").readUntil(PROMPT));
			assertFind("User.u.recvQ +0 +0", admin.line("ls queue").readUntil(PROMPT));
			assertFind("link\\[\\d\\]: +127.0.0.1:\\d+/L:" + port, admin.line("ls links").readUntil(PROMPT));
			assertFind("User\\[u\\]报文接收进程", admin.line("ls threads").readUntil(PROMPT));
			assertFind("object\\(s\\) in cache: 0", admin.line("ls cache").readUntil(PROMPT));
			assertFind("u is", admin.line("kill user u").readUntil(PROMPT));
			// kill user closes u's link, so readUntil reaches end of stream and returns the empty
			// string.
			assertEquals("", u.readUntil("\n"));
			assertFind("User.u.recvQ's serialize state: ok", admin.line("reset User.u.recvQ").readUntil(PROMPT));
			// The bare r is expected to give the same report as the full reset command above.
			assertFind("User.u.recvQ's serialize state: ok", admin.line("r").readUntil(PROMPT));
			assertFind("不能识别的命令: foo", admin.line("foo").readUntil(PROMPT));
			// q ends the session. The server closes the socket without another prompt, so nothing
			// is read.
			assertEquals("", admin.line("q").readUntil(PROMPT));
		}
	}

	@Test
	public void adminLoginRefusesWrongPasswordAndUnknownAdmin() throws Exception {
		// An empty body gives a server with no users and no listeners; only the admin port is
		// open.
		try (ServerProcess server = new ServerProcess(config(""), "server")) {
			try (LineClient c = new LineClient(server.adminPort())) {
				c.readUntil("login: ");
				c.line("admin").readUntil("password: ");
				// Each wrong password lowers the remaining count: 2, then 1. The third failure
				// prints only the message and closes the connection.
				assertFind("用户口令不正确, 你还有 2 次尝试机会", c.line("x").readUntil("password: "));
				assertFind("你还有 1 次尝试机会", c.line("y").readUntil("password: "));
				assertEquals("用户口令不正确\r\n", c.line("z").readUntil(PROMPT));
			}
			try (LineClient c = new LineClient(server.adminPort())) {
				c.readUntil("login: ");
				// An unknown name is asked for again up to the third try. After that the
				// connection closes with nothing more sent.
				assertFind("未知管理员!", c.line("nobody").readUntil("login: "));
				c.line("nobody").readUntil("login: ");
				assertEquals("", c.line("nobody").readUntil(PROMPT));
			}
		}
	}

	@Test
	public void linesSentTogetherAndApartReachTheHandler() throws Exception {
		int port = ServerProcess.freePort();
		try (ServerProcess server = new ServerProcess(config(lineUser("u", "tagged") + listener(port, "u")), "server")) {
			try (LineClient c = new LineClient(port)) {
				// "fo" has no newline, and the 300 ms pause makes it likely to arrive in a
				// separate read. The parser must join it with "ur\n" into the line "four".
				c.send("one\ntwo\nthree\nfo");
				Thread.sleep(300);
				c.send("ur\n");
				server.await("tagged@u: four", 5000);
			}
			for (String l : new String[] { "one", "two", "three" }) {
				// The trailing "\n" makes each check match a whole echoed line rather than a
				// prefix.
				assertTrue(server.output().contains("tagged@u: " + l + "\n"));
			}
			try (LineClient admin = login(server)) {
				assertFind("receive +4 +4 +0", admin.line("ls user u").readUntil(PROMPT));
			}
		}
	}

	@Test
	public void reloadAddsAndRemovesListenerAndUser() throws Exception {
		int port = ServerProcess.freePort();
		try (ServerProcess server = new ServerProcess(config(""), "server")) {
			// Rewriting the file while the server runs triggers a reload. The load log line shows
			// the new listener is bound before the client connects.
			config(lineUser("added", "h") + listener(port, "added"));
			server.await("Listener[" + port + "] load.", 5000);
			try (LineClient c = new LineClient(port)) {
				c.send("hello\n");
				server.await("h@added: hello", 5000);
			}
			// Going back to an empty body must close both the user and the listener.
			// ConnectException then proves the port is no longer bound.
			config("");
			server.await("User[added] close.", 5000);
			server.await("Listener[" + port + "] close.", 5000);
			try {
				new Socket("127.0.0.1", port).close();
				fail("监听未关闭");
			} catch (ConnectException expected) {
			}
		}
	}

	@Test
	public void failedReloadsCloseWhatTheyOpenedAndTheFixedConfigLoads() throws Exception {
		int good = ServerProcess.freePort(), bad = ServerProcess.freePort();
		try (ServerProcess server = new ServerProcess(config(""), "server")) {
			// The second listener names a user that is not defined, so the whole reload is
			// expected to fail. Any port it opened, including the valid one, must be closed again.
			config(lineUser("u", "h") + "<Listeners><Listener port=\"" + good + "\" username=\"u\"/><Listener port=\"" + bad
					+ "\" username=\"nobody\"/></Listeners>");
			server.await("配置文件更新失败!", 5000);
			for (int port : new int[] { good, bad }) {
				try {
					new Socket("127.0.0.1", port).close();
					fail("端口[" + port + "]未关闭");
				} catch (ConnectException expected) {
				}
			}
			// A handler class that cannot be loaded is expected to close user v. The next write
			// then loads a correct configuration.
			config(lineUser("v", "h").replace("com.dallanex.test.TestHandler", "NoSuchHandler"));
			server.await("User[v] close.", 5000);
			config(lineUser("v", "h") + listener(good, "v"));
			// Retries the connection every 200 ms for up to 5 s, because the fixed listener may
			// not be bound yet. Only ConnectException is retried, and it is rethrown once the time
			// is up.
			for (long end = System.currentTimeMillis() + 5000;; Thread.sleep(200)) {
				try (LineClient c = new LineClient(good)) {
					c.send("fixed\n");
					server.await("h@v: fixed", 5000);
					break;
				} catch (ConnectException e) {
					if (System.currentTimeMillis() > end) {
						throw e;
					}
				}
			}
		}
	}

	@Test
	public void fewerMaxLinksCloseTheOldestLinkAndMesgToAClosedLinkIsDropped() throws Exception {
		int port = ServerProcess.freePort(), port2 = ServerProcess.freePort();
		// The %d in max-links is filled in by String.format: 3 at start and 2 after the reload.
		String user = lineUser("u", "h").replace("<Link>", "<Link max-links=\"%d\">");
		try (ServerProcess server = new ServerProcess(config(String.format(user, 3) + listener(port, "u")), "server");
				LineClient c1 = hello(server, port, "c1"); LineClient c2 = hello(server, port, "c2");
				LineClient c3 = hello(server, port, "c3")) {
			// Closing c1 before the reload leaves c2 and c3 open.
			c1.close();
			Thread.sleep(300);
			// Adding a second listener on port2 gives the reload a log line to wait for. Once it
			// appears, the new max-links of 2 is in force.
			config(String.format(user, 2) + "<Listeners><Listener port=\"" + port + "\" username=\"u\"/><Listener port=\"" + port2
					+ "\" username=\"u\"/></Listeners>");
			server.await("Listener[" + port2 + "] load.", 5000);
			try (LineClient c4 = new LineClient(port)) {
				// c4 makes a third open link, so the oldest remaining one, c2, is expected to be
				// closed. Its read then returns the empty string.
				assertEquals("", c2.readUntil("\n"));
				c3.send("alive\n");
				server.await("h@u: alive", 5000);
				c3.close();
				Thread.sleep(300);
				// The target link was closed just above. The send must be reported as aimed at a
				// closed link and dropped, not retried.
				c4.send("sendto 1 lost\n");
				server.await("目标连接[1]已断开", 5000);
				// Extra time for any unwanted "no available link" message to be logged before its
				// absence is checked.
				Thread.sleep(500);
				assertFalse(server.output().contains("没有可用连接"));
			}
		}
	}

	/**
	 * 连接并发送一行, 处理器收到后返回: 各连接依次加入连接池
	 */
	private static LineClient hello(ServerProcess server, int port, String line) throws IOException {
		LineClient c = new LineClient(port);
		c.send(line + "\n");
		server.await("h@u: " + line, 5000);
		return c;
	}

	@Test
	public void hostsConnectLogInAndSendWhatIsQueued() throws Exception {
		int port = ServerProcess.freePort();
		// Two local server sockets accept the server's outgoing host connections. The 10 s accept
		// timeout makes the test fail instead of hanging.
		try (ServerSocket always = new ServerSocket(0); ServerSocket alias = new ServerSocket(0)) {
			always.setSoTimeout(10000);
			alias.setSoTimeout(10000);
			// With always="true" the server is expected to connect at startup and run TestLogin,
			// whose first line must be "login me".
			File dir = config(lineUser("u", "h") + listener(port, "u") + "<Hosts><Host name=\"h\" ip=\"127.0.0.1\" port=\""
					+ always.getLocalPort() + "\" always=\"true\"><Login class=\"com.dallanex.test.TestLogin\">"
					+ "<Parameters><Parameter name=\"user\" value=\"me\"/></Parameters></Login></Host></Hosts>");
			// names.ini maps the name alias to a tcp address. The server must resolve "send alias"
			// through it and connect to that port when there is something to send.
			ServerProcess.write(new File(dir, "names.ini"), "alias=tcp/127.0.0.1:" + alias.getLocalPort() + "/\n");
			try (ServerProcess server = new ServerProcess(dir, "server");
					Socket h = always.accept();
					LineClient c = new LineClient(port)) {
				BufferedReader in = new BufferedReader(new InputStreamReader(h.getInputStream()));
				assertEquals("login me", in.readLine());
				c.send("send h to-h\nsend alias to-alias\n");
				assertEquals("to-h", in.readLine());
				try (Socket a = alias.accept()) {
					assertEquals("to-alias", new BufferedReader(new InputStreamReader(a.getInputStream())).readLine());
				}
			}
		}
	}

	@Test
	public void cacheEntryTimesOutToTheHandlerUnlessRemoved() throws Exception {
		int port = ServerProcess.freePort();
		try (ServerProcess server = new ServerProcess(config(lineUser("u", "h") + listener(port, "u")
				+ "<Cache timeout=\"1\"><Handler class=\"com.dallanex.test.TestTimeoutHandler\"/></Cache>"), "server");
				LineClient c = new LineClient(port)) {
			// Entry b is removed before its one-second timeout. After a has timed out, a further
			// 1.5 s pause gives b time to have fired if it were still cached.
			c.send("cache a 1\ncache b 2\nremove b\n");
			server.await("timeout a=1", 5000);
			Thread.sleep(1500);
			assertFalse(server.output().contains("timeout b"));
		}
	}

	@Test
	public void reloadableHandlerIsReloadedWithItsFieldsKept() throws Exception {
		// This folder goes on the child's class path, and HotHandler is compiled into it.
		File classes = tmp.newFolder("plugins");
		compile(classes, "v1");
		int port = ServerProcess.freePort();
		String user = "<Users><User name=\"u\"><Link><Message parser=\"com.dallanex.v2.parser.LineReader\"/>"
				+ "<Handler class=\"HotHandler\"/></Link></User></Users>";
		try (ServerProcess server = new ServerProcess(config(user + listener(port, "u")), "server", classes.getPath());
				LineClient c = new LineClient(port)) {
			c.send("a\n");
			server.await("v1 1 a", 5000);
			// Recompiling while the server runs must swap in the new code. "v2 2 b" shows that
			// _count kept its value 1 from the old instance.
			compile(classes, "v2");
			c.send("b\n");
			server.await("v2 2 b", 5000);
		}
	}

	/**
	 * Writes HotHandler.java, which prints the version, a running count and the line. It compiles
	 * the file against the server classes with the system compiler; a JDK is needed, and the
	 * compiler returns 0 on success.
	 */
	private static void compile(File dir, String version) throws IOException {
		File src = new File(dir, "HotHandler.java");
		ServerProcess.write(src, "import com.dallanex.v2.*;\n"
				+ "public class HotHandler extends ReloadableObject implements MesgHandler {\n"
				+ "	private int _count;\n"
				+ "	public void setMesgOwner(LinkWrap owner) {}\n"
				+ "	public boolean handle(Message msg) {\n"
				+ "		System.out.println(\"" + version + " \" + (++_count) + \" \" + ((com.dallanex.v2.mesg.LineMesg) msg).getLine());\n"
				+ "		return true;\n	}\n}\n");
		File cls = new File(dir, "HotHandler.class");
		long last = cls.lastModified();
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
				"-cp", ServerProcess.JAR.getPath(), "-d", dir.getPath(), src.getPath()));
		// If the file system's time resolution leaves the class file's time unchanged, it is
		// pushed one second later so the change can be detected.
		if (cls.lastModified() <= last) {
			cls.setLastModified(last + 1000);
		}
	}
}
