/*
 * Wraps one TCP socket in data streams and records every successfully built instance in a shared
 * static registry until close() removes it. It also tracks activity timestamps and byte counts.
 * Reads go through a pushback cache: unread()/unrecv() append bytes that read(), recv() and
 * readLine() consume before touching the socket, all under the input stream's lock. Writes through
 * send(), print() and println() serialize on the output stream's lock and flush on each call. The
 * activation flag is only set and tested here, by callers following the LinkActivator contract.
 */
package com.dallanex.v2;

import com.dallanex.util.Log4j;
import com.dallanex.util.ToolBox;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.LinkedList;

/**
 * 对应服务端的一个连接对象
 * 
 */
public class Link {
	/**
	 * 连接池
	 */
	private static final LinkedList<Link> linkList = new LinkedList<Link>();

	private static final Log4j log = new Log4j();

	private final Socket sock;

	private final DataInputStream dis;

	private final DataOutputStream dos;

	private final String remoteIP;

	private final int remotePort;

	private final int localPort;

	/**
	 * Built once in the constructor as "remoteIP:remotePort/L:localPort" and returned by
	 * toString() and used in log lines.
	 */
	private final String toString;

	private final long connectTime;

	/**
	 * 激活状态 1:正常 2:等待激活
	 */
	private int actState = 1;

	/**
	 * Refreshed by read, recv, unrecv, readLine, send, print and println; getIdleTime() measures
	 * from it.
	 */
	private long activeTime = System.currentTimeMillis();

	private long lastSendTime = System.currentTimeMillis();

	private long lastRecvTime = System.currentTimeMillis();

	/**
	 * Only send() adds to this; print() and println() do not.
	 */
	private long sendSum = 0;

	/**
	 * Counts socket reads only: one per socket read() call plus len in recv(); bytes served from
	 * the pushback cache are not counted.
	 */
	private long recvSum = 0;

	/**
	 * 连接是否已关闭
	 */
	private boolean closed = false;

	/**
	 * 回退的字节,供read()/recv()优先读取
	 */
	private byte[] cache = null;

	/**
	 * Takes an already connected socket; if getting the streams fails, the socket is closed and
	 * the IOException rethrown before registration, so no half-built Link is listed.
	 */
	public Link(Socket sock) throws IOException {
		this.sock = sock;
		try {
			dis = new DataInputStream(sock.getInputStream());
			dos = new DataOutputStream(sock.getOutputStream());
			remoteIP = sock.getInetAddress().getHostAddress();
			remotePort = sock.getPort();
			localPort = sock.getLocalPort();
			toString = remoteIP + ":" + remotePort + "/L:" + localPort;
			connectTime = System.currentTimeMillis();
			// A runtime failure while registering is only logged; the Link still works but is
			// absent from getLinks().
			try {
				synchronized (linkList) {
					// size() + 1 because the count is logged before addLast.
					log.debug(toString, " connect (", linkList.size() + 1, ")");
					linkList.addLast(this);
				}
			} catch (RuntimeException e) {
				log.info(e);
			}
		} catch (IOException e) {
			try {
				sock.close();
			} catch (IOException ignr) {
			}
			throw e;
		}
	}

	/**
	 * Opens a new outbound connection; if new Socket throws, there is nothing yet to close.
	 */
	public Link(String ip, int port) throws IOException {
		sock = new Socket(ip, port);
		try {
			dis = new DataInputStream(sock.getInputStream());
			dos = new DataOutputStream(sock.getOutputStream());
			remoteIP = sock.getInetAddress().getHostAddress();
			remotePort = sock.getPort();
			localPort = sock.getLocalPort();
			toString = remoteIP + ":" + remotePort + "/L:" + localPort;
			connectTime = System.currentTimeMillis();
			try {
				synchronized (linkList) {
					log.debug(toString, " connect (", linkList.size() + 1, ")");
					linkList.addLast(this);
				}
			} catch (RuntimeException e) {
				log.info(e);
			}
		} catch (IOException e) {
			try {
				sock.close();
			} catch (IOException ignr) {
			}
			throw e;
		}
	}

	/**
	 * Returns an array copy taken under the registry lock, so callers can iterate while links
	 * connect or close.
	 */
	public static Link[] getLinks() {
		synchronized (linkList) {
			Link[] lnks = new Link[linkList.size()];
			System.arraycopy(linkList.toArray(), 0, lnks, 0, lnks.length);
			return lnks;
		}
	}

	/**
	 * These take no lock; per LinkActivator, callers test isWaitActive() inside
	 * synchronized(link).
	 */
	void setWaitActState() {
		actState = 2;
	}

	void setActState() {
		actState = 1;
	}

	boolean isWaitActive() {
		return actState == 2;
	}

	@Override
	public String toString() {
		return toString;
	}

	public long getConnectTime() {
		return connectTime;
	}

	/**
	 * Milliseconds since the last read, write or pushback on this link.
	 */
	public long getIdleTime() {
		return System.currentTimeMillis() - activeTime;
	}

	/**
	 * Only the low 8 bits are kept, e.g. 0x1FF is pushed back as 0xFF.
	 */
	public final void unread(int b) {
		unrecv(new byte[] { (byte) b });
	}

	/**
	 * Takes the oldest cached byte first, shrinking the cache by copying; with an empty cache,
	 * reads one byte from the socket, which returns -1 at end of stream.
	 */
	public final int read() throws IOException {
		activeTime = System.currentTimeMillis();
		synchronized (dis) {
			if (cache != null) {
				byte ret = cache[0];
				int len = cache.length - 1;
				if (len == 0) {
					cache = null;
				} else {
					byte[] buf = new byte[len];
					System.arraycopy(cache, 1, buf, 0, len);
					cache = buf;
				}
				// Masking maps a signed byte back to 0..255 so it cannot collide with -1, e.g.
				// byte -1 returns 255.
				return ret & 0xFF;
			} else {
				lastRecvTime = System.currentTimeMillis();
				recvSum++;
				return dis.read();
			}
		}
	}

	/**
	 * New bytes go after those already cached, so pushback is read first-in first-out:
	 * unrecv({1,2}) then unrecv({3}) yields 1, 2, 3.
	 */
	public final void unrecv(byte[] bs) {
		activeTime = System.currentTimeMillis();
		synchronized (dis) {
			if (cache == null) {
				cache = new byte[0];
			}
			int len = cache.length + bs.length;
			byte[] buf = new byte[len];
			System.arraycopy(cache, 0, buf, 0, cache.length);
			System.arraycopy(bs, 0, buf, cache.length, bs.length);
			cache = buf;
		}
	}

	/**
	 * Always returns exactly len bytes, cache first, with the rest from readFully, which blocks
	 * until they arrive or throws EOFException.
	 */
	public final byte[] recv(int len) throws IOException {
		activeTime = System.currentTimeMillis();
		byte[] bs = new byte[len];
		synchronized (dis) {
			if (cache != null) {
				// Example: a 3-byte cache and len 5 give -2, so all 3 bytes are copied and 2 come
				// from the socket; a 5-byte cache and len 3 give 2, leaving the last 2 bytes
				// cached.
				int cache_dst_len = cache.length - len;
				if (cache_dst_len <= 0) {
					System.arraycopy(cache, 0, bs, 0, cache.length);
					len -= cache.length;
					cache = null;
				} else {
					System.arraycopy(cache, 0, bs, 0, bs.length);
					byte[] buf = new byte[cache_dst_len];
					System.arraycopy(cache, bs.length, buf, 0, cache_dst_len);
					cache = buf;
					len = 0;
				}
			}
			if (len > 0) {
				lastRecvTime = System.currentTimeMillis();
				// Offset bs.length - len puts socket bytes right after those copied from the
				// cache.
				dis.readFully(bs, bs.length - len, len);
				recvSum += len;
			}
		}
		log.all("recv()...", bs.length, "[", ToolBox.b2HEX(bs), "]");
		return bs;
	}

	/**
	 * Writing and flushing under the output lock keeps concurrent callers' byte arrays from
	 * interleaving.
	 */
	public final void send(byte[] bs) throws IOException {
		long bf = System.nanoTime();
		synchronized (dos) {
			dos.write(bs);
			dos.flush();
			sendSum += bs.length;
		}
		lastSendTime = System.currentTimeMillis();
		activeTime = System.currentTimeMillis();
		log.all("send()...", bs.length, "[", ToolBox.b2HEX(bs),
				"] use ", System.nanoTime() - bf, " nanosec");
	}

	public final void send(Message msg) throws IOException {
		send(msg.getBytes());
	}

	/**
	 * Reads through read(), so cached bytes come first; the dis lock is reentrant with read()'s.
	 * Stops at '\n' and drops one trailing '\r'. Bytes are decoded with the platform default
	 * charset.
	 */
	public final String readLine() throws IOException {
		activeTime = System.currentTimeMillis();
		String l = null;
		synchronized (dis) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			lastRecvTime = System.currentTimeMillis();
			int b;
			while ((b = read()) >= 0 && b != '\n') {
				bos.write(b);
			}
			// b >= 0 means the loop stopped at '\n', so an empty line returns "". End of stream
			// with no bytes read throws EOFException, while a final unterminated line is still
			// returned.
			if (b >= 0 || bos.size() > 0) {
				l = bos.toString();
				if (l.endsWith("\r")) {
					l = l.substring(0, l.length() - 1);
				}
			}
		}
		if (l == null) {
			throw new EOFException();
		} else {
			return l;
		}
	}

	/**
	 * Each call wraps dos in a new PrintStream, which encodes with the platform default charset;
	 * flushing dos pushes the bytes out.
	 */
	public final void print(String l) throws IOException {
		synchronized (dos) {
			PrintStream out = new PrintStream(dos);
			out.print(l);
			dos.flush();
		}
		lastSendTime = System.currentTimeMillis();
		activeTime = System.currentTimeMillis();
	}

	/**
	 * Ends the line with "\r\n", which readLine() on a peer Link strips.
	 */
	public final void println(String l) throws IOException {
		synchronized (dos) {
			PrintStream out = new PrintStream(dos);
			out.print(l + "\r\n");
			dos.flush();
		}
		lastSendTime = System.currentTimeMillis();
		activeTime = System.currentTimeMillis();
	}

	public String getRemoteIP() {
		return remoteIP;
	}

	public int getRemotePort() {
		return remotePort;
	}

	public int getLocalPort() {
		return localPort;
	}

	/**
	 * 设置连接的超时时长 失败时程序继续执行不抛异常
	 * 
	 * @param to
	 *            -- 秒
	 */
	public void setTimeout(int to) {
		// Seconds are converted to milliseconds; 0 means reads wait indefinitely. A
		// SocketException is ignored, but the log line still reports the new value.
		try {
			sock.setSoTimeout(to * 1000);
		} catch (SocketException ignr) {
		}
		log.debug(toString, " setTimeout(", to, " sec)");
	}

	/**
	 * 设置连接的超时时长 失败时程序继续执行不抛异常
	 * 
	 * @param to
	 *            -- 毫秒
	 */
	public void setTimeoutMillis(int to) {
		try {
			sock.setSoTimeout(to);
		} catch (SocketException ignr) {
		}
		log.debug(toString, " setTimeout(", to, " msec)");
	}

	/**
	 * 可接收字节数 出错时返回0
	 */
	public int available() {
		// Counts only bytes buffered by the socket stream, not those in the pushback cache.
		try {
			return dis.available();
		} catch (IOException e) {
			log.debug(e);
			return 0;
		}
	}

	public boolean isClosed() {
		return closed;
	}

	/**
	 * 关闭并放弃连接
	 */
	public void close() {
		// The check-and-set under this link's lock lets only the first caller close the socket and
		// unregister; later calls return at once.
		synchronized (this) {
			if (closed) {
				return;
			}
			closed = true;
		}
		try {
			sock.close();
		} catch (IOException ignr) {
		}
		try {
			synchronized (linkList) {
				// size() - 1 because the count is logged before removal.
				log.debug(toString, " disconnect (", linkList.size() - 1, ")");
				linkList.remove(this);
			}
		} catch (RuntimeException e) {
			log.info(e);
		}
	}

	public long getLastRecvTime() {
		return lastRecvTime;
	}

	public long getLastSendTime() {
		return lastSendTime;
	}

	public long getSendSum() {
		return sendSum;
	}

	public long getRecvSum() {
		return recvSum;
	}
}
