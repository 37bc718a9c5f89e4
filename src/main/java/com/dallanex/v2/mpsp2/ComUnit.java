/*
 * Runs reliable UMOP messaging over a link. A sender reserves a slot in sendWindow under the
 * message ID, writes the bytes, then blocks on the message until the parsing thread sees its ack,
 * with one deadline covering both waits. parse absorbs acks, shutdown packets and heartbeats. It
 * acks Business packets and records their IDs in recvWindow, where a duplicate is only logged. A
 * MaxWindowSize of 0 or less skips the window, the ack wait and the duplicate check.
 */
package com.dallanex.v2.mpsp2;

import com.dallanex.exception.SendTimeoutException;
import com.dallanex.util.Log4j;
import com.dallanex.v2.Link;
import com.dallanex.v2.LinkWrap;
import com.dallanex.v2.Message;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 管理单个链路上的UMOP消息收发，处理ack包、关闭连接包、心跳包。<p>
 * 
 */
class ComUnit {
	private static final Log4j log = new Log4j();
	/**
	 * Guarded by its own monitor, which is notified whenever a slot frees.
	 */
	private LinkedHashMap<Long, UmopMessage> sendWindow;
	/**
	 * Newest IDs are at the front. It is touched only inside parse, without locking.
	 */
	private LinkedList<Long> recvWindow;
	/** 已有一次接收超时的链路 */
	private final Set<Link> idleLinks = Collections.synchronizedSet(
			Collections.newSetFromMap(new WeakHashMap<Link, Boolean>()));
	private boolean isToDown;
	private LinkWrap linkWrap;

	/**
	 * 构造一个通讯单元。
	 * 为了和通用链路区分，参数是UM通讯中间件特殊链路的拥有者。
	 * @param wrap LinkWrap
	 */
	public ComUnit(LinkWrap wrap) {
		sendWindow = new LinkedHashMap<Long, UmopMessage>(
				ComConfig.MAX_WINDOW_SIZE, 0.75f);
		recvWindow = new LinkedList<Long>();
		isToDown = false;
		this.linkWrap = wrap;
	}

	/**
	 * 发送消息，并等待对方的ack。
	 * @param mesg UmopMessage
	 * @throws SendTimeoutException
	 * @throws IOException
	 */
	public void sendMesg(UmopMessage mesg) throws SendTimeoutException,
			IOException {
		long start = System.nanoTime();
		// One deadline for both waits: with SEND_TIMEOUT 1000, start plus 1,000,000,000 ns.
		long timeSTO = start + ComConfig.SEND_TIMEOUT * 1000000L;
		// The slot is reserved before sending, so an ack that arrives quickly still finds its
		// entry.
		checkInWindow(mesg, timeSTO);
		linkWrap.sendBytes(mesg.getBytes());
		waitToAck(mesg, timeSTO);
		log.all("sendMesg() ", mesg.getSessID(), " use ", (System.nanoTime() - start)," nanosec");
	}

	/**
	 * 将消息插入发送队列。必要时等待。
	 * microseconds：1/1000 milisecond，也就是1000分之1毫秒
	 * nanoseconds：1/1000 microsecond，也就是百万分之1毫秒
	 * 
	 * @param mesg UmopMessage
	 * @param timeSTO long
	 * @throws SendTimeoutException
	 */
	private void checkInWindow(UmopMessage mesg, long timeSTO)
			throws SendTimeoutException {
		if (ComConfig.MAX_WINDOW_SIZE <= 0)
			return;
		long start = System.nanoTime();
		synchronized (sendWindow) {
			while (sendWindow.size() >= ComConfig.MAX_WINDOW_SIZE) {
				// Remaining milliseconds, rounded down. With 0.4 ms left this gives 0, and the
				// timeout is thrown instead of calling wait(0), which would wait with no limit.
				long wt = (timeSTO - System.nanoTime())/1000000;
				if (wt <= 0) {
					throw new SendTimeoutException("等待空闲发送窗口超时");
				} else {
					try {
						sendWindow.wait(wt);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						// Restores the interrupt flag and moves the deadline to now, so the next
						// loop turn throws.
						timeSTO = System.nanoTime(); // 按超时处理
					}
				}
			}
			// A message ID already in the window is overwritten.
			sendWindow.put(mesg.getMsgID(), mesg);
		}
		log.all("checkInWindow() ", mesg.getSessID(), " use ", (System.nanoTime() - start)," nanosec");
	}

	/**
	 * 等待收到ack。发送完单个报文后调用。
	 * microseconds：1/1000 milisecond，也就是1000分之1毫秒
	 * nanoseconds：1/1000 microsecond，也就是百万分之1毫秒
	 * 
	 * @param mesg UmopMessage
	 * @param timeSTO long
	 * @throws SendTimeoutException
	 */
	private void waitToAck(UmopMessage mesg, long timeSTO)
			throws SendTimeoutException {
		if (ComConfig.MAX_WINDOW_SIZE <= 0)
			return;
		long start = System.nanoTime();
		synchronized (mesg) {
			// checkOutWindow sets the ack flag while holding this same monitor, so a notify cannot
			// slip in between the check and the wait.
			while (!mesg.isAcked()) {
				long wt = (timeSTO - System.nanoTime())/1000000;
				if (wt <= 0) {
					// Frees the slot and wakes senders waiting for window space. checkOutWindow
					// releases sendWindow before locking the message, so the two locks are never
					// held in opposite order.
					synchronized (sendWindow) {
						sendWindow.remove(mesg.getMsgID());
						sendWindow.notifyAll();
					}
					throw new SendTimeoutException("等待ACK超时");
				} else {
					try {
						mesg.wait(wt);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						timeSTO = System.nanoTime(); // 按超时处理
					}
				}
			}
		}
		log.all("waitToAck() ", mesg.getSessID(), " use ", (System.nanoTime() - start)," nanosec");
	}

	/**
	 * 解析链路中的一个包。
	 * 其中心跳包，关闭连接包，ACK包不会被该方法返回，该方法是阻塞方法。
	 * @param link Link
	 * @return Message
	 * @throws IOException
	 */
	public Message parse(Link link) throws IOException {
		Umop32Header header = new Umop32Header();
		byte[] body;
		// Loops until a packet arrives that is not an ack, shutdown or heartbeat.
		while (true) {
			body = recvBody(header, link);
			if (header.isAck()) { // ack受验证，具备了校验的作用
				checkOutWindow(header);
			} else if (header.getMsgType() == MsgType.Shutdown) {
				isToDown = true;
			} else if (header.getMsgType() == MsgType.Active) {
				if (header.isRequest()) { // 心跳请求，回送心跳响应
					header.setRequest(false);
					// The heartbeat request's header is echoed as a response. A heartbeat response
					// is simply skipped.
					link.send(header.fill(null));
				}
			} else {
				break;
			}
		}

		// Only Business packets are acked. The ack flag is cleared again because the same header
		// then builds the returned message.
		if (header.getMsgType() == MsgType.Business) {
			header.setAck(true);
			link.send(header.fill(null));
			header.setAck(false);
			if (ComConfig.MAX_WINDOW_SIZE > 0) {
				Long msgid = header.getMsgID();
				// A duplicate is logged but still returned to the caller.
				if (recvWindow.contains(msgid)) {
					log.info("重复报文: ", msgid);
				} else {
					// With a window of 16, the list grows to 32 entries and is then cut back to
					// the newest 16.
					if (recvWindow.size() >= ComConfig.MAX_WINDOW_SIZE * 2) { // 允许多2倍
						while (recvWindow.size() > ComConfig.MAX_WINDOW_SIZE)
							recvWindow.removeLast();
					}
					recvWindow.addFirst(msgid);
				}
			}
		}
		if (header.isRequest()) {
			Request req = new Request(header);
			req.setXmlBytes(body);
			return req;
		} else {
			Response res = new Response(header);
			res.setXmlBytes(body);
			return res;
		}
	}

	/**
	 * 同Umop32Header.recvBody(Link)，另外记录链路上是否有流量。
	 * @param header Umop32Header
	 * @param link Link
	 * @return byte[]
	 * @throws IOException
	 */
	private byte[] recvBody(Umop32Header header, Link link) throws IOException {
		try {
			byte[] body = header.recvBody(link);
			idleLinks.remove(link); // 链路上为激活状态，链路上有流量，不需要发送keepalive包
			return body;
		} catch (SocketTimeoutException e) {
			// The first timeout marks the link and rethrows. A second one in a row fails the add
			// and raises IOException. Any successful receive clears the mark.
			if (!idleLinks.add(link))
				throw new IOException("连接激活失败"); // 连续两次接收超时，认为连接已失效
			throw e;
		}
	}

	/**
	 * 检查该ACK包是否为本单元发出的包的ack。
	 * @param header Umop32Header
	 */
	private void checkOutWindow(Umop32Header header) {
		if (ComConfig.MAX_WINDOW_SIZE <= 0)
			return;
		if (header.getMsgType() == MsgType.Business) {
			UmopMessage wmesg;
			synchronized (sendWindow) {
				// A null result means waitToAck already gave up, or the ID was never sent here.
				// Acks for non-Business packets are ignored.
				wmesg = sendWindow.remove(header.getMsgID());
				sendWindow.notifyAll();
			}
			if (wmesg != null) {
				synchronized (wmesg) {
					wmesg.setAcked();
					wmesg.notify();
				}
			} else {
				log.info("收到超时的ack, sessid=", header.getSessid());
			}
		}
	}

	/**
	 * 是否收到了关闭包
	 * @return boolean
	 */
	public boolean isToShutdown() {
		return isToDown;
	}

	/**
	 * 手工设置关闭标志（一般不要用）
	 * @param isToDown boolean
	 */
	public void setToShutdown(boolean isToDown) {
		this.isToDown = isToDown;
	}
}
