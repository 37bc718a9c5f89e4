/*
 * Runs Server's main in a child JVM for tests and collects its output. The child's class path is
 * the server code, the test classes and any extra folders, and its working folder is the test
 * folder. A daemon thread appends each output line, with stderr merged in, to a shared buffer.
 * await polls that buffer, and the constructor blocks until "startup." appears. stop sends
 * SIGTERM, close stops the process only if it is still alive, and LineClient is a plain socket
 * client for the server's text ports.
 */
package com.dallanex.v2;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * 测试用: 在指定目录中以子进程从jar启动Server, 收集其输出
 */
public class ServerProcess implements AutoCloseable {
	/**
	 * The location Server and the test classes were loaded from; the value is used both on the
	 * child class path and as javac's -cp.
	 */
	public static final File JAR = codeSource(Server.class);
	public static final File TEST_CLASSES = codeSource(ServerProcess.class);

	private final File dir;
	private final String name;
	private final Process process;
	/**
	 * StringBuffer because the reader thread appends while the test thread reads.
	 */
	private final StringBuffer out = new StringBuffer();
	private final Thread reader;

	/**
	 * 启动dir中的name.xml, classPath为jar和测试类之外附加的类目录
	 */
	public ServerProcess(File dir, String name, String... classPath) throws IOException {
		this.dir = dir;
		this.name = name;
		StringBuilder cp = new StringBuilder(JAR + File.pathSeparator + TEST_CLASSES);
		for (String p : classPath) {
			cp.append(File.pathSeparator).append(p);
		}
		// Uses the java binary of the running JVM. The working folder is dir, so name.xml and the
		// files the server writes resolve there.
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp.toString(),
				Server.class.getName(), name).directory(dir).redirectErrorStream(true).start();
		reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String l; (l = in.readLine()) != null;) {
					out.append(l).append('\n');
				}
			} catch (IOException ignr) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		// Fails if "startup." has not appeared within 15 s, or sooner if the process dies.
		await("startup.", 15000);
	}

	private static File codeSource(Class<?> c) {
		try {
			return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI());
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The socket is closed before returning, so the port is only likely, not guaranteed, to be
	 * free when it is used.
	 */
	public static int freePort() throws IOException {
		try (ServerSocket ss = new ServerSocket(0)) {
			return ss.getLocalPort();
		}
	}

	/**
	 * 写入文件, 并保证修改时间晚于上次写入
	 */
	public static void write(File f, String text) throws IOException {
		// For a file that does not exist yet, lastModified is 0. Otherwise, if the new time is not
		// later than the old one, it is set to the old time plus 1 s so a watcher sees the change.
		long last = f.lastModified();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		if (f.lastModified() <= last) {
			f.setLastModified(last + 1000);
		}
	}

	public int adminPort() throws IOException {
		return Integer.parseInt(new String(Files.readAllBytes(new File(dir, name + ".admin.port").toPath())));
	}

	public String output() {
		return out.toString();
	}

	/**
	 * 等待输出中出现text
	 */
	public void await(String text, long millis) {
		await(text, 1, millis);
	}

	/**
	 * 等待输出中出现times次text
	 */
	public void await(String text, int times, long millis) {
		long end = System.currentTimeMillis() + millis;
		// Splitting with a quoted pattern and limit -1 gives one piece more than the number of
		// matches. For example, "a X b X" split on X gives 3 pieces, so 2 matches, and the loop
		// waits while matches < times.
		while (output().split(Pattern.quote(text), -1).length <= times) {
			if (System.currentTimeMillis() > end || !process.isAlive()) {
				fail("等待[" + text + "]超时, 输出:\n" + out);
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException ignr) {
			}
		}
	}

	/**
	 * 以SIGTERM停止, 等待关闭钩子完成
	 */
	public void stop() throws InterruptedException {
		// ProcessHandle.destroy asks for normal termination, which is SIGTERM on Unix, so the
		// server's shutdown hooks run.
		process.toHandle().destroy();
		if (!process.waitFor(20, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			fail("SIGTERM没有停止服务器, 输出:\n" + out);
		}
		// Joining the reader ensures the full output is in the buffer before any assertion reads
		// it.
		reader.join();
	}

	@Override
	public void close() throws InterruptedException {
		if (process.isAlive()) {
			stop();
		}
	}

	/**
	 * 行文本客户端: 发送行, 读到指定文本为止
	 */
	public static class LineClient implements AutoCloseable {
		private final Socket sock;
		private final InputStream in;

		public LineClient(int port) throws IOException {
			sock = new Socket("127.0.0.1", port);
			// The 10 s read timeout makes readUntil throw instead of blocking forever.
			sock.setSoTimeout(10000);
			in = sock.getInputStream();
		}

		public LineClient send(String text) throws IOException {
			sock.getOutputStream().write(text.getBytes("UTF-8"));
			return this;
		}

		public LineClient line(String line) throws IOException {
			return send(line + "\r\n");
		}

		/**
		 * 读到以end结尾为止, 连接关闭时返回已读内容
		 */
		public String readUntil(String end) throws IOException {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			// Checks the end after every byte, so reading stops right after end and later bytes
			// stay unread. At end of stream it returns whatever was read, which is "" if nothing
			// came.
			while (!buf.toString("UTF-8").endsWith(end)) {
				int b = in.read();
				if (b < 0) {
					break;
				}
				buf.write(b);
			}
			return buf.toString("UTF-8");
		}

		@Override
		public void close() throws IOException {
			sock.close();
		}
	}
}
