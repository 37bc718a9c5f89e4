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

class ComClientNode extends Host implements HostLogin, LinkActivator {
	private static final Log4j log = new Log4j();
	private final ComClient cclient;
	private final ComUnit cunit;
	private RequestHandler reqHandler;

	private AtomicLong sendReqNum = new AtomicLong(0);
	private AtomicLong sendResNum = new AtomicLong(0);
	private AtomicLong sendNum = new AtomicLong(0);
	private AtomicLong recvReqNum = new AtomicLong(0);
	private AtomicLong recvResNum = new AtomicLong(0);
	private AtomicLong recvNum = new AtomicLong(0);

	public ComClientNode(String name, ComClient cc) {
		super(name);
		this.cclient = cc;
		this.cunit = new ComUnit(this, cclient.getConfig());
	}

	public void configure(String conf) throws ConfigException {
		super.configure(conf);
		super.setAlways(true);
		super.setHostLoginer(this);
		super.setActivator(cclient.getConfig().getActiveInterval(), this);
		super.setMesgParser(this);
		super.setMesgHandler(this);
		super.setSync(false); // 不使用同步接收消息模式
		super.setSendTimeout((int) cclient.getConfig().getSendTimeout() / 1000);
		super.setSyncSend(false); // 不使用同步发送消息模式
	}

	/*
	 * (non-Javadoc)
	 * @see com.dallanex.v2.Host#open()
	 */
	public void open() {
		super.open();
		if (ComConfig.SYNC_OPEN == false) { // 不等待连接建立
			return;
		}
		synchronized (connected) {
			if (connected.isFalse()) {
				try {
					connected.wait(10000);
				} catch (InterruptedException e) {
				}
			}
			if (connected.isFalse()) {
				log.error("无法与通讯服务器[", super.getAddress(), "]建立连接");
			}
		}
	}

	public void setRequestHandler(RequestHandler rh) {
		this.reqHandler = rh;
	}

	public void sendMesg(Message mesg) throws java.io.IOException {
		if (!(mesg instanceof UmopMessage)) {
			super.sendMesg(mesg);
			return;
		}
		cunit.sendMesg((UmopMessage) mesg);
		sendNum.incrementAndGet();
		if (mesg instanceof Request) {
			sendReqNum.incrementAndGet();
		} else {
			sendResNum.incrementAndGet();
		}
	}

	// MesgParser interface -------------------------------------
	public Message parse(Link link) throws IOException {
		return cunit.parse(link);
	}

	// MesgHandler interface -------------------------------------
	public boolean handle(Message msg) {
		try {
			((UmopMessage) msg).decXml(); // 解码xml内容
		} catch (Exception e) {
			log.warn(e);
			return false;
		}
		recvNum.incrementAndGet();
		if (msg instanceof Request) {
			recvReqNum.incrementAndGet();
		} else {
			recvResNum.incrementAndGet();
		}
		if (msg instanceof Request) {
			if (reqHandler != null) {
				Request request = (Request) msg;
				request.setComServer(cclient.getName());
				reqHandler.doRequest(request);
				return true;
			} else {
				log.info("没有定义RequestHandler，收到请求：", msg);
				return false;
			}
		}
		// Response
		Response res = (Response) msg;
		int sessid = res.getSessID();
		ComSession sess = cclient.getSession(sessid);
		if (sess != null) {
			sess.setResponse((Response) msg);
			return true;
		} else { // 可能由于超时被移除
			log.info("收到超时的响应: sessid=", res.getSessID());
			return false;
		}
	}

	// HostLogin interface -------------------------------
	public void doLogin(Link link) throws IOException {
		cunit.setToShutdown(false);// 可以发包了
		byte[] login_body = null;
		// 采用普通的报文格式
		Request req = new Request();
		String encoding = cclient.getConfig().getEncoding();
		req.setEncoding(encoding);
		req.setXmlBytes(login_body);
		req.setSrcUserID(cclient.me.uid);
		req.setSrcTermID(cclient.me.tid);
		req.setSessID(ComSession.nextSessionID());
		req.setMsgType(MsgType.LoginMTMO);
		link.send(req);
		Message msg = parse(link);
		if (!(msg instanceof Response)) {
			throw new IOException("登录失败：" + msg);
		}
		Response res = (Response) msg;
		if (res.getMsgType() != MsgType.LoginMTMO) {
			throw new IOException("登录失败：" + msg);
		}
		log.info("login to server with ", cclient.me.uid, "/", cclient.me.tid,
				" ok.");
	}

	// LinkActivator interface -------------------------------
	public void active(Link link) throws java.io.IOException {
		// 采用普通的报文格式
		Request req = new Request();
		String encoding = cclient.getConfig().getEncoding();
		req.setEncoding(encoding);
		req.setSrcUserID(cclient.me.uid);
		req.setSrcTermID(cclient.me.tid);
		req.setSessID(ComSession.nextSessionID());
		req.setMsgType(MsgType.Active);
		link.send(req);
	}

	public boolean isToShutdown() {
		return cunit.isToShutdown();
	}

	/**
	 * 发送请求数总数
	 * 
	 * @return 发送请求数总数
	 */
	public long getSendReqNum() {
		return this.sendReqNum.get();
	}

	/**
	 * 发送应答数总数
	 * 
	 * @return 发送应答数总数
	 */
	public long getSendResNum() {
		return this.sendResNum.get();
	}

	/**
	 * 发送总数
	 * 
	 * @return 发送总数
	 */
	public long getSendNum() {
		return this.sendNum.get();
	}

	/**
	 * 接收请求数总数
	 * 
	 * @return 接收请求数总数
	 */
	public long getRecvReqNum() {
		return this.recvReqNum.get();
	}

	/**
	 * 接收应答数总数
	 * 
	 * @return 接收应答数总数
	 */
	public long getRecvResNum() {
		return this.recvResNum.get();
	}

	/**
	 * 接收总数
	 * 
	 * @return 接收总数
	 */
	public long getRecvNum() {
		return this.recvNum.get();
	}
}
