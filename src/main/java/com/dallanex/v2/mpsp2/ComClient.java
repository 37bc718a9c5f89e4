package com.dallanex.v2.mpsp2;

import com.dallanex.exception.ConfigException;
import com.dallanex.util.Log4j;
import com.dallanex.util.XmlNode;
import com.dallanex.v2.Cache;
import com.dallanex.v2.CachedClassLoader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>
 * 处理服务进程资源组
 * </p>
 */
public class ComClient {
	
	private static final Log4j log  = new Log4j();
	
	Me me = new Me();
	
	private HashMap<String, Short> userMap = new HashMap<String, Short>(); // name -> uid
	
	private LinkedList<ComClientNode> hostPool = new LinkedList<ComClientNode>();
	
	private final String name;
	
	// 主动请求会话
	private final Cache cache;
	
	// 请求处理, 配置重新加载时保留
	private RequestHandler reqHandler;
	
	// 响应处理联接服务
	private ResponseHandler resHandler;
	
	private ResponseTimeoutHandler resTimeoutHandler;
	
	// 用户请求连接数映射表
	private ConcurrentMap<String, AtomicInteger> requestingCounter = new ConcurrentHashMap<String, AtomicInteger>();
	
	/**
	 * Every session stored in this cache expires after ComConfig.TXN_TIMEOUT and is then passed to
	 * ComSessionTimeoutHandler.
	 */
	ComClient(String name) {
		this.name = name;
		cache = new Cache(name);
		cache.setTimeout(ComConfig.TXN_TIMEOUT, new ComSessionTimeoutHandler());
	}
	
	/**
	 * 配置服务连接对象
	 * @param node
	 * @throws ConfigException
	 */
	public void configure(XmlNode node) throws ConfigException {
		XmlNode meNode = node.getChildNode("Me");
		// uid must fit a short and tid a byte (-128..127). Otherwise parsing throws
		// NumberFormatException, which is not wrapped in ConfigException.
		me.uid = Short.parseShort(meNode.getAttribute("uid"));
		me.tid = Byte.parseByte(meNode.getAttribute("tid"));
		me.password = meNode.getAttribute("password");
		
		XmlNode hsNode = node.getChildNode("Handlers");
		// A handler is replaced only when its element is present and not blank. Otherwise the
		// instance from an earlier load is kept.
		if(hsNode!= null && hsNode.hasChildNode("Request")) {
			String clsReqH = hsNode.getChildNode("Request").getString();
			if(clsReqH!= null && clsReqH.trim().length()> 0) {
				try {
					reqHandler = (RequestHandler)CachedClassLoader.newInstance(clsReqH);
				} catch(Exception e) {
					throw new ConfigException(e);
				}
			}
		}
		if(hsNode!= null && hsNode.hasChildNode("Response")) {
			String clsResH = hsNode.getChildNode("Response").getString();
			if(clsResH!= null && clsResH.trim().length()> 0) {
				try {
					this.resHandler = (ResponseHandler)CachedClassLoader.newInstance(clsResH);
				} catch(Exception e) {
					throw new ConfigException(e);
				}
			}
		}
		if(hsNode!= null && hsNode.hasChildNode("OnTimeout")) {
			String clsTimoutH = hsNode.getChildNode("OnTimeout").getString();
			if(clsTimoutH!= null && clsTimoutH.trim().length()> 0) {
				try {
					this.resTimeoutHandler = (ResponseTimeoutHandler)CachedClassLoader.newInstance(clsTimoutH);
				} catch(Exception e) {
					throw new ConfigException(e);
				}
			}
		}
		
		XmlNode nsNode = node.getChildNode("Nodes");
		// Without a Nodes element the existing connections are left exactly as they are.
		if(nsNode == null) {
			return;
		}
		// Thread and batch settings default to 5 each when the attribute is absent.
		int dynSender=5;
		int dynHandler=5;
		if(nsNode.hasAttribute("dynamic-sender")){
			dynSender = Integer.parseInt(nsNode.getAttribute("dynamic-sender"));
		}
		if(nsNode.hasAttribute("dynamic-handler")){
			dynHandler = Integer.parseInt(nsNode.getAttribute("dynamic-handler"));
		}
		int sendBatch=5;
		int handleBatch=5;
		if(nsNode.hasAttribute("batch-send")){
			sendBatch = Integer.parseInt(nsNode.getAttribute("batch-send"));
		}
		if(nsNode.hasAttribute("batch-handle")){
			handleBatch = Integer.parseInt(nsNode.getAttribute("batch-handle"));
		}
		int n = nsNode.getChildNodeLength("Node");
		// The pool stays locked for the whole rebuild, so send() never sees a half-updated node
		// list.
		synchronized(hostPool) {
			for(int i= 0; i< n; i++) {
				String hname = this.name + ".node." + i;
				String conf = nsNode.getChildNode("Node", i).getString();
				ComClientNode host;
				// The node at the same index is reused and reconfigured in place. Only nodes
				// created in the else branch are opened.
				if(hostPool.size()> i) {
					host = hostPool.get(i);
					host.configure(conf);
					host.setDynSender(dynSender);
					host.setDynHandler(dynHandler);
					host.setSendBatch(sendBatch);
					host.setHandleBatch(handleBatch);
					host.setRequestHandler(reqHandler);
				} else {
					host = new ComClientNode(hname, this);
					host.configure(conf);
					host.setDynSender(dynSender);
					host.setDynHandler(dynHandler);
					host.setSendBatch(sendBatch);
					host.setHandleBatch(handleBatch);
					host.setRequestHandler(reqHandler);
					host.open();
					hostPool.add(host);
				}
			}
			// 清理多余的
			while(hostPool.size()> n) {
				ComClientNode host = hostPool.removeLast();
				host.close();
			}
		}
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * The new handler is also pushed into every current node, not only into later ones.
	 */
	public void setRequestHandler(RequestHandler rh) {
		this.reqHandler = rh;
		synchronized(hostPool) {
			Iterator<ComClientNode> it = hostPool.iterator();
			while(it.hasNext()) {
				ComClientNode cc = it.next();
				cc.setRequestHandler(rh);
			}
		}
	}
	
	public void setResponseHandler(ResponseHandler rh) {
		this.resHandler = rh;
	}
	
	public void setResponseTimeoutHandler(ResponseTimeoutHandler rh) {
		this.resTimeoutHandler = rh;
	}
	
	/**主动请求联接(异步)*/
	public void sendRequest(Request req, String dest) throws IOException {
		this.sendRequest(req, dest, resHandler, resTimeoutHandler);
	}
	
	/**发送主动通知（由对方主动应答）*/
	public void sendNotify(Request req, String dest) throws IOException {
		// This session is not stored in the cache, so a response to a notify finds no session and
		// is logged as timed out.
		ComSession sess = new ComSession();
		req.setSessID(sess.getSessionID());
		req.setDestUserID(this.getUserID(dest));
		this.send(req);
	}
	
	/**
	 * 主动请求联接
	 * @param req 请求对象
	 * @param dest 目标地址
	 * @param rh 响应处理器
	 * @param th 超时处理器
	 * @throws IOException
	 */
	public void sendRequest(Request req, String dest, 
			ResponseHandler rh, ResponseTimeoutHandler th) throws IOException {
		// The session is stored before sending so that a fast response can find it. It is removed
		// again if the send fails.
		ComSession sess = new ComSession(req, rh, th);
		req.setSessID(sess.getSessionID());
		req.setDestUserID(this.getUserID(dest));
		
		/* 保存会话信息 */
		cache.store(sess.getSessionID(), sess);
		
		try {
			/* 发送请求消息 */
			this.send(req);
		} catch (IOException e) {
			cache.remove(sess.getSessionID());
			throw e;
		}
	}

	/**
	 * 主动请求联接 (同步)
	 * @param req 请求对象
	 * @param dest 目标地址
	 * @return 响应对象
	 * @throws QueueOfUserIsFull 当用户待返回请求数量大于配置时抛出该异常
	 * @throws IOException
	 */
	public Response request(Request req, String dest) throws IOException {	
		ComSession sess = new ComSession();
		req.setSessID(sess.getSessionID());
		req.setDestUserID(this.getUserID(dest));

		int count = 1;
		// There is one counter per destination. putIfAbsent settles a race between two first
		// callers: the loser increments the winner's counter, so the counts come out as 1 and 2.
		AtomicInteger ai = requestingCounter.get(dest);
		if(ai == null){
			ai = requestingCounter.putIfAbsent(dest, new AtomicInteger(1));
			if(ai != null)
				count = ai.incrementAndGet();
		}else{
			count = ai.incrementAndGet();
		}
		
		try{
			log.debug("user#",dest," queued ",count," request(s)");
			// A limit of zero or less disables the check. The counter has already been raised
			// either way, and the finally block lowers it again.
			if ( ComConfig.MAX_REQUEST_PU > 0 && count > ComConfig.MAX_REQUEST_PU ){
				throw new QueueOfUserIsFull(dest, ComConfig.MAX_REQUEST_PU);
			}
		 		
			/* 保存会话信息 */
			cache.store(sess.getSessionID(), sess);
			
			try {
				/* 发送请求消息 */
				this.send(req);
			} catch (IOException e) {
				cache.remove(sess.getSessionID());
				throw e;
			}
			
			/* 同步等待状态响应 */
			Thread thread = Thread.currentThread();
			// The loop ends only when sess.isResponsed() becomes true, so whatever sets the
			// response must notify this thread's monitor.
			synchronized(thread) {
				while(!sess.isResponsed()) {
					try {
						// Interrupts are ignored. Only a response or a session timeout ends the
						// wait.
						thread.wait();
					} catch (InterruptedException e) {
						// 忽略中断, 继续等待响应
					}
				}
			}
			
			if(sess.isTimeout()) {
				throw new IOException("响应超时");
			}
			
			return sess.getResponse();
		}finally{
			count = requestingCounter.get(dest).decrementAndGet();
			log.debug("user#",dest," dequeued ",count," request(s)");
		}
	}
	
	/**发送响应消息*/
	public void sendResponse(Response res) throws IOException {
		this.send(res);
	}
	
	ComSession getSession(int sessid) {
		// The session is removed when it is fetched, so it can be claimed once only. A second
		// response with the same ID gets null.
		return (ComSession)cache.remove(sessid);
	}
	
	private void send(UmopMessage msg) throws IOException {
		ComClientNode h = null;
		synchronized(this.hostPool) {
			int size = this.hostPool.size();
			// The pool is rotated to give round-robin order. With [A,B,C] and A down, A and then B
			// move to the back, B is used, and the pool becomes [C,A,B].
			for(int i= 0; i< size; i++) {
				h = this.hostPool.removeFirst();
				this.hostPool.addLast(h);
				if(h.isConnect() && !h.isToShutdown()) {
					break;
				}
			}
		}
		// The node is checked again outside the lock. If no node is connected, h is the last one
		// inspected, and an empty pool reports a null address.
		if(h != null && h.isConnect() && !h.isToShutdown()) {
			// The source IDs are always overwritten with this client's own uid and tid.
			msg.setSrcUserID(me.uid);
			msg.setSrcTermID(me.tid);
			h.sendMesg(msg);
			log.debug("mesg ",msg," send to ",msg.getDestUserID()," ok. (total: ",h.getSendNum(),")");
		} else {
			throw new IOException("无法与通讯服务器["+this.name+"]建立连接: " + (h == null ? null : h.getAddress()));
		}
	}
	
	/** 返回所有发送的 请求数量 */
	public long getSendReqNum() {
		long num = 0;
		synchronized(this.hostPool) {
			for(ComClientNode h : this.hostPool) {
				num+= h.getSendReqNum();
			}
		}
		return num;
	}
	/** 返回所有发送的 响应数量 */
	public long getSendResNum() {
		long num = 0;
		synchronized(this.hostPool) {
			for(ComClientNode h : this.hostPool) {
				num+= h.getSendResNum();
			}
		}
		return num;
	}
	/** 返回所有发送的 请求、响应数量 */
	public long getSendNum() {
		long num = 0;
		synchronized(this.hostPool) {
			for(ComClientNode h : this.hostPool) {
				num+= h.getSendNum();
			}
		}
		return num;
	}
	/** 返回所有接收的 请求数量 */
	public long getRecvReqNum() {
		long num = 0;
		synchronized(this.hostPool) {
			for(ComClientNode h : this.hostPool) {
				num+= h.getRecvReqNum();
			}
		}
		return num;
	}
	/** 返回所有接收的 响应数量 */
	public long getRecvResNum() {
		long num = 0;
		synchronized(this.hostPool) {
			for(ComClientNode h : this.hostPool) {
				num+= h.getRecvResNum();
			}
		}
		return num;
	}
	/** 返回所有接收的 请求、响应数量 */
	public long getRecvNum() {
		long num = 0;
		synchronized(this.hostPool) {
			for(ComClientNode h : this.hostPool) {
				num+= h.getRecvNum();
			}
		}
		return num;
	}
	
	private short getUserID(String username) throws IOException {
		// The destination must be a decimal string within short range. Otherwise
		// NumberFormatException is thrown, not IOException.
		return Short.parseShort(username);
	}

	void close() {
		synchronized(hostPool) {
			Iterator<ComClientNode> it = hostPool.iterator();
			while(it.hasNext()) {
				final ComClientNode cc = it.next();
				cc.close();
			}
			// The session cache is closed together with the nodes, and the pool is emptied under
			// the same lock.
			cache.close();
			this.hostPool.clear();
		}
	}
	
	static class Me {
		short uid;
		byte tid;
		String password;
	}
	
	public int getSendQueueMaxSize(){
		int size = 0;
		Iterator<ComClientNode> it = hostPool.iterator();
		while(it.hasNext()) {
			final ComClientNode cc = it.next();
			size += cc.getSendQueueMaxSize();
		}		
		return size;
	}
	
	public int getRecvQueueMaxSize(){
		int size = 0;
		Iterator<ComClientNode> it = hostPool.iterator();
		while(it.hasNext()) {
			final ComClientNode cc = it.next();
			size += cc.getRecvQueueMaxSize();
		}		
		return size;
	}
	
	/**
	 * 超过通讯服务最大队列数异常
	 */
	public static class QueueOfUserIsFull extends IOException{
		private static final long serialVersionUID = -6064756866718446825L;
		
		private String userId;
		private int count;
		
		public String getUserId() {
			return userId;
		}
		public void setUserId(String userId) {
			this.userId = userId;
		}
		public int getCount() {
			return count;
		}
		public void setCount(int count) {
			this.count = count;
		}
		
		/**
		 * count is the configured limit, not the number of requests currently waiting.
		 */
		public QueueOfUserIsFull(String userId, int count){
			super("User#"+userId+" 状态貌似不正常，已经有["+
					ComConfig.MAX_REQUEST_PU+"]个请求未返回!");
			this.userId = userId;
			this.count = count;
		}
	}
}
