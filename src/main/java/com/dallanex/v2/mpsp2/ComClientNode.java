/*
 * Extends Host into a client connection to a communication server. In configure it registers
 * itself as the Host's login handler, keepalive activator, message parser and message handler, so
 * the Host calls back into doLogin, active, parse and handle. UmopMessage sends go through a
 * ComUnit, which waits for send-window space and an ack; any other message falls back to Host.
 * Received messages are decoded, counted and dispatched: requests go to the RequestHandler, and
 * responses go to the ComSession that the ComClient holds under the response's session ID.
 */
package com.dallanex.v2.mpsp2;

import com.dallanex.exception.ConfigException;
import com.dallanex.util.Log4j;
import com.dallanex.v2.Host;
import com.dallanex.v2.HostLogin;
import com.dallanex.v2.Link;
import com.dallanex.v2.LinkActivator;
import com.dallanex.v2.Message;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 对Host扩展，提供request和response的处理逻辑，
 * 以及request的发送功能。<p>
 * 
 */
class ComClientNode extends Host implements HostLogin, LinkActivator {
	private static final Log4j log = new Log4j();
	/**
	 * Supplies this node's user and terminal IDs for outgoing packets, and looks up sessions for
	 * incoming responses.
	 */
	private final ComClient cclient;
	private final ComUnit cunit;
	private RequestHandler reqHandler;

	/**
	 * These counters change only in sendMesg and handle. Login and keepalive packets go straight
	 * to link.send, so they are never counted.
	 */
	private AtomicLong sendReqNum = new AtomicLong(0);
	private AtomicLong sendResNum = new AtomicLong(0);
	private AtomicLong sendNum = new AtomicLong(0);
	private AtomicLong recvReqNum = new AtomicLong(0);
	private AtomicLong recvResNum = new AtomicLong(0);
	private AtomicLong recvNum = new AtomicLong(0);

	/**
	 * ComClientNode
	 * @param name String
	 * @param client ComClient
	 */
	public ComClientNode(String name, ComClient client) {
		super(name);
		this.cclient = client;
		// The ComUnit sends its bytes through this node as its LinkWrap. One unit serves the node
		// for its whole life, so its send window is shared by every sender thread.
		this.cunit = new ComUnit(this);
	}

	/**
	 * @param confFile String
	 * @throws ConfigException
	 */
	@Override
	public void configure(String confFile) throws ConfigException {
		super.configure(confFile);
		super.setAlways(true);
		super.setHostLoginer(this);
		// Makes the Host call active() every ACTIVE_INTERVAL seconds; with the default that is
		// every 5 seconds.
		super.setActivator(ComConfig.ACTIVE_INTERVAL, this);
		super.setMesgParser(this);
		super.setMesgHandler(this);
		super.setSync(false);
		// The cast binds before the division, so milliseconds become whole seconds: 1000 gives 1
		// and 1999 also gives 1.
		super.setSendTimeout((int) ComConfig.SEND_TIMEOUT / 1000); /* 要求秒为单位 */
		super.setSyncSend(false);
	}

	/**
	 * 打开连接，同步模式下最多等待10秒连接建立
	 */
	@Override
	public void open() {
		super.open();
		if (ComConfig.SYNC_OPEN) {
			// connected is inherited from Host. The wait ends before 10 seconds only if something
			// notifies that object.
			synchronized (connected) {
				if (connected.isFalse())
					try {
						connected.wait(10000);
					} catch (InterruptedException e) {

					}
				// Checked again because wait can return on timeout with the link still down.
				if (connected.isFalse())
					log.error("无法与通讯服务器[", super.getAddress(), "]建立连接");
			}
		}
	}

	/**
	 * @param handler RequestHandler
	 */
	public void setRequestHandler(RequestHandler handler) {
		this.reqHandler = handler;
	}

	/**
	 * 发送报文消息
	 * @param mesg Message
	 * @throws IOException
	 */
	@Override
	public void sendMesg(Message mesg) throws IOException {
		// The UmopMessage path blocks until acked or timed out. A SendTimeoutException skips the
		// counters, so only acknowledged sends are counted, and every non-Request counts as a
		// response.
		if (mesg instanceof UmopMessage) {
			cunit.sendMesg((UmopMessage) mesg);
			this.sendNum.incrementAndGet();
			if (mesg instanceof Request) {
				this.sendReqNum.incrementAndGet();
			} else {
				this.sendResNum.incrementAndGet();
			}
		} else {
			super.sendMesg(mesg);
		}
	}

	/**
	 * @param link Link
	 * @return Message
	 * @throws IOException
	 */
	@Override
	public Message parse(Link link) throws IOException {
		// Blocks until a non-control packet arrives; acks, shutdown packets and heartbeats are
		// absorbed inside ComUnit.
		return cunit.parse(link);
	}

	/**
	 * @param msg Message
	 * @return boolean
	 */
	@Override
	public boolean handle(Message msg) {
		// A message that fails to decode returns false before any receive counter is touched.
		try {
			((UmopMessage) msg).decXml();
		} catch (Exception e) {
			log.warn(e);
			return false;
		}
		this.recvNum.incrementAndGet();
		if (msg instanceof Request) {
			this.recvReqNum.incrementAndGet();
			if (reqHandler == null) {
				log.info("没有定义RequestHandler，收到请求：", msg);
				return false;
			}
			((Request) msg).setComServer(cclient.getName());
			reqHandler.doRequest((Request) msg);
		} else {
			this.recvResNum.incrementAndGet();
			// Every non-Request message is assumed to be a Response.
			Response res = (Response) msg;
			int sessid = res.getSessID();
			ComSession sess = cclient.getSession(sessid);
			// A missing session is logged as a late response, and the message is reported as not
			// handled.
			if (sess != null) {
				sess.setResponse(res);
			} else {
				log.info("收到超时的响应: sessid=", res.getSessID());
				return false;
			}
		}
		return true;
	}

	/**
	 * 向服务器登录，登录包体为空
	 * @param link Link
	 * @throws IOException
	 */
	public void doLogin(Link link) throws IOException {
		// Clears any earlier shutdown flag, so a fresh login starts without a stale shutdown
		// state.
		cunit.setToShutdown(false);
		Request req = new Request();
		req.setXmlBytes(null);
		req.setSrcUserID(cclient.me.uid);
		req.setSrcTermID(cclient.me.tid);
		req.setSessID(ComSession.nextSessionID());
		req.setMsgType(MsgType.LoginMTMO);
		// Sent directly on the link, bypassing the ComUnit window, so the login gets no ack wait.
		link.send(req);
		// The first non-control packet must be a LoginMTMO Response; anything else fails the login
		// with IOException.
		Message msg = parse(link);
		if (!(msg instanceof Response)) {
			throw new IOException("登录失败：" + msg);
		}
		Response res = (Response) msg;
		if (res.getMsgType() != MsgType.LoginMTMO)
			throw new IOException("登录失败：" + msg);
		log.info("login to server with ", cclient.me.uid, "/", cclient.me.tid,
				" ok.");
	}

	/**
	 * 发送keepalive包到服务器。
	 * @param link Link
	 * @throws IOException
	 */
	public void active(Link link) throws IOException {
		Request req = new Request();
		req.setSrcUserID(cclient.me.uid);
		req.setSrcTermID(cclient.me.tid);
		req.setSessID(ComSession.nextSessionID());
		req.setMsgType(MsgType.Active);
		// A keepalive sent without waiting. ComUnit.parse drops the server's Active response and
		// keeps reading.
		link.send(req);
	}

	/**
	 * 是否已经收到服务器的关闭连接包
	 * @return boolean
	 */
	public boolean isToShutdown() {
		return cunit.isToShutdown();
	}

	/**
	 * 已发送的请求包（不包括keepalive和login包）数量
	 * @return long
	 */
	public long getSendReqNum() {
		return this.sendReqNum.get();
	}

	/**
	 * 已发送的响应包（不包括keepalive和login包）数量
	 * @return long
	 */
	public long getSendResNum() {
		return this.sendResNum.get();
	}

	/**
	 * 已发送的请求包和响应包（不包括keepalive和login包）总数
	 * @return long
	 */
	public long getSendNum() {
		return this.sendNum.get();
	}

	/**
	 * 接收到的请求包（不包括keepalive和login包）数量
	 * @return long
	 */
	public long getRecvReqNum() {
		return this.recvReqNum.get();
	}

	/**
	 * 接收到的响应包（不包括keepalive和login包）数量
	 * @return long
	 */
	public long getRecvResNum() {
		return this.recvResNum.get();
	}

	/**
	 * 接收到的请求包和响应包（不包括keepalive和login包）总数
	 * @return long
	 */
	public long getRecvNum() {
		return this.recvNum.get();
	}
}
