/*
 * Manages a named endpoint ("User" or "Host") over a pool of Link connections and moves bytes both
 * ways through two queues. The constructor registers the instance in a static table, and wrap()
 * adds a connection and starts one receiver task for it. Each receiver parses messages with the
 * configured parser and either handles them on its own thread (sync) or queues them on recvQueue
 * for processor tasks. Outgoing bytes are queued on sendQueue and drained by a resident sender,
 * which adds dynamic helpers when the backlog grows. The `connected` buffer is both the connection
 * flag and the monitor that guards the pool; unwrap() and close() signal through it and through
 * both queues.
 */
package com.dallanex.v2;

import com.dallanex.exception.ConfigException;
import com.dallanex.exception.HandlerAttrException;
import com.dallanex.exception.MessageAttrException;
import com.dallanex.exception.SendTimeoutException;
import com.dallanex.util.BooleanBuffer;
import com.dallanex.util.Formatter;
import com.dallanex.util.Log4j;
import com.dallanex.util.ToolBox;
import com.dallanex.util.XmlNode;

import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 连接封装类
 */

public abstract class LinkWrap implements MesgHandler, MesgParser {

	private static final Log4j log = new Log4j();
	/**
	 * Used only by ls() to print the last connect and disconnect times in the system time zone.
	 */
	private static final DateTimeFormatter dateFmt = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault());

	/**
	 * Registry keyed by type and name, for example "Host.gw". The constructor rejects a key that
	 * is already present, and close() removes the entry.
	 */
	protected static final Hashtable<String,LinkWrap> linkTable = new Hashtable<String,LinkWrap>();

	/**
	 * Holds parsed messages only in async mode. Its monitor also guards the processors' working
	 * and idle state and is what idle processors wait on.
	 */
	protected final SeriableQueue recvQueue;
	protected final SeriableQueue sendQueue;
	/**
	 * The resident sender. Its no-argument constructor builds a single dynamic helper instance
	 * that points back to this one as master.
	 */
	private final _Sender  mainSender = new _Sender();
	/**
	 * Maximum number of items the sender pops per round. It also sets the backlog step at which
	 * the resident sender adds a helper.
	 */
	private int  sendBatch = 5;
	private int  dynSender = 5;
	/**
	 * When null, a receive timeout cannot be probed, so doActive() ends the receiver instead.
	 */
	private LinkActivator activator = null;

	private final _Processor mainProcessor = new _Processor();
	private int  handleBatch = 5;
	private int dynHandler = 5;
	/**
	 * Parser and handler default to this object, so the built-in parse() and handle() are used
	 * until configure() or a setter replaces them.
	 */
	private MesgParser parser = this;
	private MesgHandler handler = this;

	/**
	 * Every mutation of the pool happens while holding the `connected` monitor. setMaxLinksCount()
	 * resizes its capacity.
	 */
	private ArrayLinkPool linkPool  = new ArrayLinkPool(1);

	protected final String name;
	/**
	 * Chosen by instanceof in the constructor. It selects the registry key and how a receive
	 * timeout is treated: a User rethrows it, a Host wraps it.
	 */
	private final String type;	// User, Host
	/**
	 * Both intervals are compared against System.currentTimeMillis() differences, so they are
	 * milliseconds.
	 */
	private int intRecv	= 0;
	private int intSend = 0;
	/**
	 * Passed to Link.setTimeout() and also used as seconds for the activator wait in doActive().
	 */
	private int timeoutRecv = 0;
	/**
	 * In seconds. A queued item's deadline is its creation time plus timeoutSend*1000 ms, and 0
	 * disables both the caller wait and the sender's expiry check.
	 */
	private int timeoutSend;
	/**
	 * close() sets this to 0. From then on wrap() closes every new link, and receiver and sender
	 * failures are no longer logged as warnings.
	 */
	private int maxLink  = 1;
	private Operator opOnMaxLink = Operator.CloseFirst;
	/**
	 * Send-side sync: when true and timeoutSend > 0, callers of sendBytes block until their item
	 * is marked sent.
	 */
	private boolean syncSend = true;
	/**
	 * Receive-side sync: when true, receivers call the handler inline; when false, messages go
	 * through recvQueue to processor tasks.
	 */
	private boolean	sync = true;
	/**
	 * Acts both as the connected flag and as the lock for linkPool. wait/notifyAll on it
	 * coordinate close() with unwrap().
	 */
	protected BooleanBuffer connected = new BooleanBuffer(false);
	/**
	 * Epoch milliseconds, used only for display in ls(). lastConnect comes from the link itself,
	 * and lastDisconn is stamped in unwrap().
	 */
	private long	lastConnect  = 0;
	private long	lastDisconn = 0;

	// statistics
	private long	recvNum			= 0;
	private long	succHandleNum	= 0;
	private long	failHandleNum	= 0;

	private long	sendNum		= 0;
	private long	succSendNum	= 0;
	private long	failSendNum	= 0;

	/* construct */
	protected LinkWrap(String name) {
		// The type must be set before the key is built, because the key and the queue names both
		// depend on it.
		if (this instanceof User)
			type = "User";
		else
			type = "Host";

		// For example, a Host named "gw" gets the key "Host.gw" and queues named "Host.gw.recvQ"
		// and "Host.gw.sendQ".
		String key = type +"." + name;
		if (linkTable.containsKey(key)) {
			throw new RuntimeException("同名" + type + "已经存在[" + name +
					"]，如要获取同名" + type + "实例，请用" + type + ".get" + type +"()方法");
		}

		this.name = name;
		this.recvQueue = new SeriableQueue(key + ".recvQ");
		this.sendQueue = new SeriableQueue(key + ".sendQ");

		// Registration happens last, so a rejected duplicate name throws before anything is added
		// to the table.
		linkTable.put(key, this);
	}

	/* wrap a connect */
	void wrap(Link link) {
		// A non-positive maxLink only happens after close(), so links arriving during or after
		// shutdown are closed at once.
		if (maxLink <= 0) {
			link.close();
			return;
		}

		// 修改超时时间
		link.setTimeout(timeoutRecv);
		// Records the link's own connect time for ls(), even if the link is then rejected by the
		// CloseLast rule below.
		lastConnect = link.getConnectTime();
		int linkIndex = -1;

		synchronized(connected) {
			// Example: with maxLink 2, two pooled links and CloseFirst, the oldest link is removed
			// and closed, then the new one is added. With CloseLast, the new link is closed and
			// the pool stays unchanged.
			while (linkPool.size() >= maxLink) {
				if (opOnMaxLink == Operator.CloseFirst) {
					Link l = linkPool.removeFirst();
					log.debug("达到最大连接数[",maxLink,"],关闭最早的连接[",l,"]");
					l.close();
				}
				else if (opOnMaxLink == Operator.CloseLast) {
					log.debug("达到最大连接数[",maxLink,"],关闭最近的连接[",link,"]");
					link.close();
					return ;
				}
			}

			// The index returned by the pool is handed to onWrap() and is what callers pass to
			// sendBytes(bs, linkIndex) to target this link.
			linkIndex = linkPool.add(link);
			// Only the transition from no links to one link starts the sender and the processor.
			// Items queued while disconnected sit until this point.
			if (connected.isFalse()) {
				// 状态信号
				connected.setTrue();
				// 如果有信件尚未发送，启动发送
				if (sendQueue.size() > 0)
					mainSender.startup();
				// 如果有信件尚未处理，启动处理
				if (recvQueue.size() > 0)
					mainProcessor.startup();

				// Wakes any thread waiting on `connected` for a state change.
				connected.notifyAll();
			}
		}

		// 启动接收进程
		ThreadsPool.getInstance().doWork(new _Receiver(link));

		log.debug(name,"@",link," connect");
		// The callback runs outside the lock, on the thread that called wrap().
		onWrap(linkIndex,link);
	}

	/**
	 * 将link加入连接池时调用此方法（同步调用，不要阻塞）,index是涵盖此pool不同连接的索引值
	 *
	 * @param index
	 * @param link
	 */
	protected void onWrap(int index,Link link) {}

	/**
	 * remove a connect
	 */
	private void unwrap(Link link) {
		// Can be reached twice for the same link, once from a failed send and once from the
		// receiver's finally block. The second call finds no pool index and returns without
		// calling onUnwrap().
		link.close();
		int linkIndex = -1;
		synchronized(connected) {
			linkIndex = linkPool.remove(link);
			if (linkIndex < 0)
				return;
			// Only removing the last link clears the flag. close() waits for exactly this
			// transition.
			if (linkPool.size() == 0) {
				connected.setFalse();
			}
			connected.notifyAll();
		}

		// Waking both queues lets idle senders and processors see that the connection is gone and
		// leave their loops.
		synchronized (sendQueue) {
			sendQueue.notifyAll();
		}
		synchronized (recvQueue) {
			recvQueue.notifyAll();
		}

		lastDisconn = System.currentTimeMillis();
		log.debug(name,"@",link," disconnect");
		onUnwrap(linkIndex, link);
	}

	 /**
	  * 断开连接后调用，注意不要阻塞
	  *
	  * @param index 连接ID
	  * @param link TCP连接对象
	  *
	  * @return void
	  *
	  */
	protected void onUnwrap(int index, Link link) {}

	/**
	 * 关闭所有链接,并不会阻断receive和send,但缺省maxLink=1
	 *
	 */
	public void disconnect() {
		// Only the pool is closed here. The flag and the callbacks change later, as each link's
		// receiver ends and calls unwrap().
		synchronized(connected) {
			linkPool.close();
		}
	}

	/**
	 * 关闭制定连接,并不会阻断receive和send,但缺省maxLink=1
	 *
	 * @param index 连接id
	 *
	 * @return void
	 *
	 */
	public void disconnect(int index) {
		synchronized(connected) {
			linkPool.close(index);
		}
	}

	/**
	 * 关闭User.
	 * 所有到达队列的Mesg停止发送,所有的连接会被关闭，接收线程会退出。
	 */
	protected void close() {

		// Set first so that wrap() rejects any link arriving while shutdown is in progress.
		maxLink = 0;

		synchronized(connected) {
			linkPool.close();
			// wait() releases the monitor, so the receivers' unwrap() calls can enter and
			// eventually clear the flag.
			while (connected.isTrue()) {
				try { connected.wait(); } catch (InterruptedException ignr){}
			}
		}

		// The queues are closed only after every link is gone and all workers have been woken.
		recvQueue.close();
		sendQueue.close();

		linkTable.remove(type + "." + name);
	}

	public String getName() {
		return name;
	}

	/*
	 * 将信件放入发送队列，同步发送模式下等待发送完成
	 */
	private void sendBytes(QueuedBytes qb)
	throws IOException
	{
		// statistics
		sendNum++;

		// addQueue
		synchronized (sendQueue) {
			// Push, size check and wake-up share the sendQueue monitor with the sender's
			// empty-queue wait, so a push cannot slip between the sender's check and its wait.
			sendQueue.push(qb);
			log.all(type,"[",name,"].sendQueue.push().size()=",sendQueue.size());
			//----------------------------------
			// 如果连接存在，则先让一个发送Agent启动
			// 其它情况，则只唤醒等待中的发送Agent
			//----------------------------------
			if (connected.isTrue()) {
				// When connected, startup() either starts the resident sender or wakes it. When
				// disconnected, the item stays queued until wrap() starts the sender.
				mainSender.startup();
			}
			else {
				sendQueue.notifyAll();
			}
		}

		// wait until sended
		if (syncSend && timeoutSend > 0) {
			// Gives the sender thread a chance to run before this thread takes the item's monitor.
			Thread.yield();
			// The sender marks the item sent and notifies while holding this same item monitor, so
			// the loop cannot miss that signal.
			synchronized(qb) {
				while(!qb.sended()) {
					// Remaining time to the deadline. Example: with timeoutSend 3, the deadline is
					// now+3000 ms; if the item is still unsent 2996 ms later, s is 4, and 4 ≤ 5
					// throws SendTimeoutException. The sender later drops that item as expired.
					long s = qb.getTimeout() - System.currentTimeMillis();
					if (s <= 5){
						throw new SendTimeoutException();
					}
					else {
						log.all("plan to sleep ", s, " ms");
						try {
							qb.wait(s);
						} catch (InterruptedException ignr){}
						// Subtracting timeoutSend*1000 from the deadline recovers the enqueue
						// time, so this logs the elapsed milliseconds.
						log.all("sleep ", System.currentTimeMillis()-(qb.getTimeout()-(timeoutSend*1000)), " ms");
					}
				}
			}
			log.all("sendMesg()... use ", System.currentTimeMillis()-(qb.getTimeout()-(timeoutSend*1000)), " ms");
		}
	}

	/**
	 * 发送字节消息
	 *
	 * @param bs 字节信息
	 *
	 * @return void
	 *
	 * @throws IOException 调用者应该处理这个异常
	 *
	 */
	public void sendBytes(byte[] bs)
	throws IOException
	{
		// Example: with timeoutSend 0 the deadline equals now, but the sender checks expiry only
		// when timeoutSend > 0, and the caller does not wait either.
		long toTime = System.currentTimeMillis() + (timeoutSend*1000);
		QueuedBytes qb = new QueuedBytes(bs, toTime);
		sendBytes(qb);
	}

   /**
     * 发送字节消息
     *
     * @param bs 字节消息
     * @param linkIndex 设定的连接ID
     *
     * @return void
 	 *
     * @throws IOException 调用者应该处理这个异常
     *
     */
	public void sendBytes(byte[] bs, int linkIndex)
	throws IOException
	{
		long toTime = System.currentTimeMillis() + (timeoutSend*1000);
		QueuedBytes qb = new QueuedBytes(bs, toTime);
		// The index comes from onWrap(). The sender drops the item if that pool slot is empty when
		// the item is popped.
		qb.setTargetLink(linkIndex);
		sendBytes(qb);
	}

	/*
	 * 将消息发送出去
	 */
	public void sendMesg(Message msg)
	throws IOException
	{
		// Sent untargeted, which the sender treats as the newest link.
		byte[] bs = msg.getBytes();
		sendBytes(bs);
	}

	/**
	 * 取得连接池中最新的Link.
	 *
	 * @return <p> Link - 链接封装
	 * <p> RuntimeException - !!不返回null!!. 如链接不存在，为防止空指针，将抛出NoSuchElementException
	 *
	 */
	public Link getLastLink() {
		return linkPool.getLast();
	}

	/**
	 * 连接是否存在
	 *
	 * @return boolean - true表示连接存在,否则反之
	 *
	 */
	public boolean isConnect() {
		return connected.isTrue();
	}

	/**
	 * 设置接收的时间间隔
	 *
	 * @param intRecv 间隔时间
	 *
	 * @return void
	 *
	 */
	public void setRecvInterval(int intRecv) {

		// Negative values are ignored, and an equal value is not logged again. The other interval
		// and timeout setters follow the same rule.
		if (intRecv < 0) return;
		if (this.intRecv != intRecv) {
			this.intRecv = intRecv;
			log.debug(type,"[",name,"].receive-interval: ",this.intRecv);
		}
	}

	/**
	 * 设置发送的时间间隔
	 *
	 * @param intSend 间隔时间
	 *
	 * @return void
	 *
	 */
	public void  setSendInterval(int intSend) {

		if (intSend < 0) return;
		if (this.intSend != intSend) {
			this.intSend = intSend;
			log.debug(type,"[",name,"].send-interval: ",this.intSend);
		}
	}
	/**
	 * 设置接收超时时间
	 *
	 * @param timeoutRecv 超时时间
	 *
	 * @return void
	 *
	 */
	public void setRecvTimeout(int timeoutRecv) {

		if (timeoutRecv < 0) return;
		// The new value is pushed to existing links under the pool lock. Links added later get it
		// in wrap().
		if (this.timeoutRecv != timeoutRecv) {
			this.timeoutRecv = timeoutRecv;
			log.debug(type,"[",name,"].receive-timeout: ",this.timeoutRecv);
			// 修改已有连接超时时间
			synchronized(connected) { linkPool.setTimeout(timeoutRecv); }
		}
	}

	/**
	 * 设置发送超时时间(秒)
	 *
	 * @param timeoutSend 超时时间(秒)
	 *
	 * @return void
 	 *
     */
	public void setSendTimeout(int timeoutSend) {

		if (timeoutSend < 0) return;
		if (this.timeoutSend != timeoutSend) {
			this.timeoutSend = timeoutSend;
			log.debug(type,"[",name,"].send-timeout: ",this.timeoutSend);
		}
	}

	/* 设置最大连接数 */
	public void setMaxLinksCount(int maxLink) {

		// Zero and negative values are ignored here; only close() sets maxLink to 0.
		if (maxLink <= 0) return;
		// Shrinking closes the oldest links first, before the capacity changes. Example: with 3
		// links, setMaxLinksCount(1) closes the two oldest. Their receivers' later unwrap() calls
		// find no index and return early.
		if (this.maxLink > maxLink) {
			synchronized(connected) {
				while (linkPool.size() > maxLink) {
					Link l = linkPool.removeFirst();
					l.close();
				}
			}
		}
		if (this.maxLink != maxLink) {
			this.maxLink = maxLink;
			synchronized(connected) { linkPool.setCapacity(maxLink); }
			log.debug(type,"[",name,"].max-links: ", this.maxLink);
		}
	}
	public int getMaxLinksCount() {
		return maxLink;
	}

	/** 设置连接池满时关闭哪个连接 */
	public void setOperatorOverMaxLinks(Operator op) {
		opOnMaxLink = op;
	}

	public void setMesgParser(MesgParser parser){
		if (parser == null)
			parser = this;
		if (this.parser != parser) {
			this.parser = parser;
			if (this.parser != null)
				log.debug(type,"[",name,"].Message.parser: ",this.parser.getClass().getName());
		}
	}

	public void setMesgHandler(MesgHandler handler){
		if (handler == null)
			handler = this;
		if (this.handler != handler) {
			this.handler = handler;
			if (this.handler != null)
				log.debug(type,"[",name,"].Handler.class: ",this.handler.getClass().getName());
		}
	}

 	 /**
	  * 设置处理器数
	  *
	  * @param handlerCount 处理器数目
	  *
	  * @return void
	  *
	  */
	@Deprecated
	public void setMesgHandlerCount(int handlerCount){
		// This is the only effect of the method: a count of zero or less forces sync handling, and
		// a positive count changes nothing.
		if (handlerCount <= 0) {
			setSync(true);
			return;
		}
	}

	public void setActivator(LinkActivator activator){
		if (this.activator != activator) {
			this.activator = activator;
			if (this.activator != null)
				log.debug(type, "[", name, "].Activator.class: ", this.activator.getClass().getName());
			else
				log.debug(type, "[", name, "].Activator.class: null");
		}
	}

	public void setActivator(int interval,LinkActivator activator){
		// The interval becomes the receive timeout, which also bounds how long doActive() waits
		// for the activator.
		setActivator(activator);
		setRecvTimeout(interval);
	}

	/**
	 * 设置报文是否同步处理
	 *
	 * @param sync true同步，false异步
	 *
	 * @return void
 	 *
     */
	public void setSync(boolean sync) {
		// 切换为异步
		if (!sync && this.sync) {
			// Switching to async starts a processor only if messages are already queued and a link
			// exists.
			this.sync = sync;
			log.debug(type,"[",name,"].Handler: async");
			if (connected.isTrue() && recvQueue.size() > 0)
				mainProcessor.startup();
		}
		// 切换为同步
		else if (!this.sync && sync) {
			this.sync = sync;
			log.debug(type,"[",name,"].Handler: sync");
			// Waking the processors lets them leave, because their empty-queue check exits
			// whenever sync is true.
			synchronized(recvQueue) { recvQueue.notifyAll(); }
		}
	}

	public void setSyncSend(boolean sync_send) {
		if (syncSend != sync_send) {
			syncSend = sync_send;
			log.debug(type,"[",name,"].SendMode: ",sync_send?"sync":"async");
		}
	}

	protected void configure(XmlNode nodeLink)
	throws ConfigException
	{
		// The receive and send intervals restart at 0, the over-limit operator at CloseFirst, and
		// the handler count at 1 whenever the XML omits them. The other settings keep their
		// current values.
		int intRecv = 0;
		int intSend = 0;
		int timeoutRecv = this.timeoutRecv;
		int timeoutSend = this.timeoutSend;
		int maxLink = this.maxLink;
		Operator opMaxLink = Operator.CloseFirst;
		MesgParser parser = this.parser;
		MesgHandler handler = this.handler;
		LinkActivator activator= this.activator;
		int handlerCount = 1;
		boolean sync = this.sync;
		boolean sync_send = this.syncSend;
		//默认值
		int sendBatch = this.sendBatch;
	 	int handleBatch = this.handleBatch;
	 	int dynSender = this.dynSender;
	 	int dynHandler = this.dynHandler;

		// 真正需要的xml元素
		XmlNode nodeFull = nodeLink;

		// With no node, a custom handler is reset to the built-in defaults. If the handler is
		// already the default, nothing changes.
		if (nodeFull != null) {

			// 如果有,则取标准连接属性获取
			if (nodeFull.hasAttribute("id")) {
				// With an id, child elements and fallback attributes come from the shared link
				// definition. Attributes on the given node win: if it says send-timeout="5" and
				// the shared one says 10, the result is 5.
				String lid = nodeFull.getAttribute("id");
				nodeLink = LinkContainer.getInstance().getLinkNode(lid);
			}

			try {

				// 分析Message
				if (!nodeLink.hasChildNode("Message"))
					throw new MessageAttrException();
				XmlNode nodeMsg = nodeLink.getChildNode("Message");

				// 根据配置建立Parser
				if (!nodeMsg.hasAttribute("parser"))
					throw new MessageAttrException();
				// A new parser instance is created only when the class name differs. Either way,
				// the listed parameters are applied to whichever parser is kept.
				String	parserClass = nodeMsg.getAttribute("parser");
				if (	this.parser == null ||
						!this.parser.getClass().getName().equals(parserClass)) {
					try {
						parser = (MesgParser)CachedClassLoader.newInstance(parserClass);
					}
					catch (Exception e) {
						throw new ConfigException(e);
					}
				}
				if (nodeMsg.hasChildNode("Parameters")) {
					XmlNode nodeParas = nodeMsg.getChildNode("Parameters");
					int n = nodeParas.getChildNodeLength("Parameter");
					for (int i = 0; i < n; i++) {
						XmlNode nodePara = nodeParas.getChildNode("Parameter", i);
						if (nodePara.hasAttribute("name")
								&& nodePara.hasAttribute("value")) {
							String pname = nodePara.getAttribute("name");
							String pvalue = nodePara.getAttribute("value");
							// Assigns each named value onto the parser object, using the name and
							// value exactly as given in the XML.
							CachedClassLoader.setField(parser, pname, pvalue);
						}
					}
				}
			}
			catch (MessageAttrException e) {
				// A missing Message element or parser attribute falls back to the built-in parser.
				// A class that fails to load instead aborts configure() with a ConfigException.
				log.all(type,"[",name,"]",e.getMessage());
				parser = this;
			}

			try {
				// 分析Handler
				if (!nodeLink.hasChildNode("Handler"))
					throw new HandlerAttrException();
				XmlNode nodeHandler = nodeLink.getChildNode("Handler");

				// 根据配置建立Handler
				if (!nodeHandler.hasAttribute("class"))
					throw new HandlerAttrException();
				String	handlerClass = nodeHandler.getAttribute("class");
				if (	this.handler == null ||
						!this.handler.getClass().getName().equals(handlerClass)) {
					try {
						handler = (MesgHandler)CachedClassLoader.newInstance(handlerClass);
						// Only a newly created handler gets its owner set here; a kept instance
						// keeps its old owner.
						handler.setMesgOwner(this);
					}
					catch (Exception e) {
						throw new ConfigException(e);
					}
				}
				// 如果设定了数目
				if (nodeHandler.hasAttribute("count")) {
					// Parsed only to pass to setMesgHandlerCount(), where only values of zero or
					// less matter.
					handlerCount = Integer.parseInt(nodeHandler.getAttribute("count"));
				}

				// Because async is read after sync, it wins when both are present. Example:
				// sync="true" async="true" gives sync false.
				if (nodeHandler.hasAttribute("sync"))
					sync = Boolean.valueOf(nodeHandler.getAttribute("sync"));

				if (nodeHandler.hasAttribute("async"))
					sync = !Boolean.valueOf(nodeHandler.getAttribute("async"));

				if (nodeHandler.hasChildNode("Parameters")) {
					XmlNode nodeParas = nodeHandler.getChildNode("Parameters");
					int n = nodeParas.getChildNodeLength("Parameter");
					for (int i = 0; i < n; i++) {
						XmlNode nodePara = nodeParas.getChildNode("Parameter", i);
						if (nodePara.hasAttribute("name")
								&& nodePara.hasAttribute("value")) {
							String pname = nodePara.getAttribute("name");
							String pvalue = nodePara.getAttribute("value");
							CachedClassLoader.setField(handler, pname, pvalue);
						}
					}
				}
			}
			catch (HandlerAttrException e) {
				log.all(type,"[",name,"]",e.getMessage());
				handler = this;
			}

			// 分析Activator
			if (nodeLink.hasChildNode("Activator")) {
				// When the Activator element or its class attribute is absent, activator becomes
				// null. Receive timeouts then end the receiver: a User rethrows the timeout, a
				// Host wraps it.
				XmlNode nodeAct = nodeLink.getChildNode("Activator");

				if (nodeAct.hasAttribute("class")) {
					String	actClass = nodeAct.getAttribute("class");
					if (	this.activator == null ||
							!this.activator.getClass().getName().equals(actClass)) {
						try {
							activator = (LinkActivator)CachedClassLoader.newInstance(actClass);
						}
						catch (Exception e) {
							throw new ConfigException(e);
						}
					}
					if (nodeAct.hasAttribute("interval")) {
						// For a User, an explicit receive-timeout attribute read later overrides
						// this interval. For a Host, the interval is the only source besides the
						// current value.
						timeoutRecv = Integer.parseInt(nodeAct.getAttribute("interval"));
					}
					if (nodeAct.hasChildNode("Parameters")) {
						XmlNode nodeParas = nodeAct.getChildNode("Parameters");
						int n = nodeParas.getChildNodeLength("Parameter");
						for (int i = 0; i < n; i++) {
							XmlNode nodePara = nodeParas.getChildNode("Parameter", i);
							if (nodePara.hasAttribute("name")
									&& nodePara.hasAttribute("value")) {
								String pname = nodePara.getAttribute("name");
								String pvalue = nodePara.getAttribute("value");
								CachedClassLoader.setField(activator, pname, pvalue);
							}
						}
					}
				}
				else {
					log.all(type,"[",name,"]没有指定Activator");
					activator = null;
				}
			}
			else {
				log.all(type,"[",name,"]没有指定Activator");
				activator = null;
			}

			// 接收时间间隔
			if (nodeFull.hasAttribute("receive-interval")) {
				intRecv = Integer.parseInt(nodeFull.getAttribute("receive-interval"));
			}
			else if (nodeLink.hasAttribute("receive-interval")) {
				intRecv = Integer.parseInt(nodeLink.getAttribute("receive-interval"));
			}
			setRecvInterval(intRecv);

			// 发送时间间隔
			if (nodeFull.hasAttribute("send-interval")) {
				intSend = Integer.parseInt(nodeFull.getAttribute("send-interval"));
			}
			else if (nodeLink.hasAttribute("send-interval")) {
				intSend = Integer.parseInt(nodeLink.getAttribute("send-interval"));
			}
			setSendInterval(intSend);

			// 接收消息超时
			if (type.equals("User")) {
				// Only a User reads receive-timeout attributes; a Host ignores them.
				if (nodeFull.hasAttribute("receive-timeout")) {
					timeoutRecv = Integer.parseInt(nodeFull.getAttribute("receive-timeout"));
				}
				else if (nodeLink.hasAttribute("receive-timeout")) {
					timeoutRecv = Integer.parseInt(nodeLink.getAttribute("receive-timeout"));
				}
			}
			setRecvTimeout(timeoutRecv);

			// 发送消息超时
			if (nodeFull.hasAttribute("send-timeout")) {
				timeoutSend = Integer.parseInt(nodeFull.getAttribute("send-timeout"));
			}
			else if (nodeLink.hasAttribute("send-timeout")) {
				timeoutSend = Integer.parseInt(nodeLink.getAttribute("send-timeout"));
			}
			setSendTimeout(timeoutSend);

			// 发送模式
			if (nodeFull.hasAttribute("send-mode")) {
				// Any value other than the exact string "sync" means async sending.
				sync_send = nodeFull.getAttribute("send-mode").equals("sync");
			}
			else if (nodeLink.hasAttribute("send-mode")) {
				sync_send = nodeLink.getAttribute("send-mode").equals("sync");
			}
			setSyncSend(sync_send);

			// 最大连接数
			if (nodeFull.hasAttribute("max-links")) {
				maxLink = Integer.parseInt(nodeFull.getAttribute("max-links"));
			}
			else if (nodeLink.hasAttribute("max-links")) {
				maxLink = Integer.parseInt(nodeLink.getAttribute("max-links"));
			}
			setMaxLinksCount(maxLink);

			// 超过最大限制时的操作
			String op = null;
			// Integer.parseInt failures elsewhere in this method propagate unchecked, but an
			// unknown operator name is turned into a ConfigException after the valid names are
			// logged.
			try {
				if (nodeFull.hasAttribute("op-over-maxlinks")) {
					op = nodeFull.getAttribute("op-over-maxlinks");
				}
				else if (nodeLink.hasAttribute("op-over-maxlinks")) {
					op = nodeLink.getAttribute("op-over-maxlinks");
				}
				// Operator.valueOf needs the exact enum constant name, so the match is
				// case-sensitive.
				if (op != null)
					opMaxLink = Operator.valueOf(op);
			}
			catch (IllegalArgumentException e) {
				StringBuffer sb = new StringBuffer("op-over-maxlinks可用的值: ");
				for (Operator tt: Operator.values())
					sb.append(tt).append(" ");
				log.info(sb);
				throw new ConfigException("错误的op-over-maxlinks值："+op);
			}
			setOperatorOverMaxLinks(opMaxLink);

        	//批量报文发送配置:个数
			if (nodeFull.hasAttribute("batch-send")) {
				sendBatch = Integer.parseInt(nodeFull.getAttribute("batch-send"));
			}
			else if (nodeLink.hasAttribute("batch-send")) {
				sendBatch = Integer.parseInt(nodeLink.getAttribute("batch-send"));
			}
			setSendBatch(sendBatch);

			//批量报文发送配置:发送进程
			if (nodeFull.hasAttribute("dynamic-sender")) {
				dynSender = Integer.parseInt(nodeFull.getAttribute("dynamic-sender"));
			}
			else if (nodeLink.hasAttribute("dynamic-sender")) {
				dynSender = Integer.parseInt(nodeLink.getAttribute("dynamic-sender"));
			}
			setDynSender(dynSender);

			//批量报文处理配置
			if (nodeFull.hasAttribute("batch-handle")) {
				handleBatch = Integer.parseInt(nodeFull.getAttribute("batch-handle"));
			}
			else if (nodeLink.hasAttribute("batch-handle")) {
				handleBatch = Integer.parseInt(nodeLink.getAttribute("batch-handle"));
			}
			setHandleBatch(handleBatch);

			//批量报文处理配置:处理进程
			if (nodeFull.hasAttribute("dynamic-handler")) {
				dynHandler = Integer.parseInt(nodeFull.getAttribute("dynamic-handler"));
			}
			else if (nodeLink.hasAttribute("dynamic-handler")) {
				dynHandler = Integer.parseInt(nodeLink.getAttribute("dynamic-handler"));
			}
			setDynHandler(dynHandler);

		}
		else if (this.handler != this) {
			log.all(type,"[",name,"]没有指定Link");
			parser = this;
			handler = this;
		}

		// The handler is applied before setSync(), so a switch to async starts processors that
		// already use the new handler.
		setMesgParser(parser);
		setActivator(activator);
		setMesgHandler(handler);
		setMesgHandlerCount(handlerCount);
		setSync(sync);
	}

	/* ls */
	void ls(PrintWriter out) {
		// Prints link status, then a fixed-width table with receive and send counts and current
		// queue sizes.
		Link[] links;
		if (connected.isTrue()) {
			links = linkPool.getPoolArray();
			out.println(name + " is connected with " + linkPool.size() + " link(s): ");
			for (int i = 0; i < links.length; i++) {
				// Null pool slots are skipped.
				if (links[i] != null)
					out.println( "    link[" + i + "]: " + links[i] );
			}
		}
		else
			out.println(name + " is not connected.");

		// The disconnect time is printed only when at least one connect was recorded.
		if (lastConnect > 0) {
			out.println("  last connected on    " + dateFmt.format(Instant.ofEpochMilli(lastConnect)));
			if (lastDisconn > 0)
				out.println("  last disconnected on " + dateFmt.format(Instant.ofEpochMilli(lastDisconn)));
		}

		// statistics
		out.println("               all      succ      fail     queue");
		out.println("--------- -------- --------- --------- ---------");
		out.println("receive   " + Formatter.fmtNumR(recvNum) + "  " +
							Formatter.fmtNumR(succHandleNum) + "  " +
							Formatter.fmtNumR(failHandleNum) + "  " +
							Formatter.fmtNumR(recvQueue.size()) );
		out.println("send      " + Formatter.fmtNumR(sendNum) + "  " +
							Formatter.fmtNumR(succSendNum) + "  " +
							Formatter.fmtNumR(failSendNum) + "  " +
							Formatter.fmtNumR(sendQueue.size()) );
	}

	// =====================================================
	// 主要用于信件解析接收到的连接和处理接收到的信息
	// =====================================================
	public void setMesgOwner(LinkWrap owner) {
	}

	/**
	 * The built-in handler logs the bytes as hex and reports success. An IOException from
	 * getBytes() is reported as a failure.
	 */
	public boolean handle(Message msg) {
		try {
			log.debug("收到[",ToolBox.b2hex(msg.getBytes()),"].length=",msg.getBytes().length);
		} catch (IOException e) {
			log.debug(e);
			return false;
		}

		return true;
	}

	/**
	 * The built-in parser blocks for one byte, then takes whatever is available, capped at 1023.
	 * Example: with 2000 bytes available it returns 1 + 1023 = 1024 bytes; with 1024 available the
	 * cap does not apply, giving 1025.
	 */
	public Message parse(Link link)
	throws IOException
	{
		byte[] b1 = link.recv(1);
		int a = link.available();

		if (a > 1024)
			a = 1023;
		byte[] ba = link.recv(a);
		byte[] buf = new byte[a+1];
		System.arraycopy(b1,0,buf,0,1);
		System.arraycopy(ba,0,buf,1,a);
		return new FooMessage(buf);
	}

	/**
	 * Returns the array it was built with.
	 */
	static public class FooMessage implements Message {
		private static final long serialVersionUID = 7619480459492273082L;
		private byte[] buf = null;
		public byte[] getBytes() {
			return buf;
		}
		public FooMessage(byte[] buf) {
			this.buf = buf;
		}
	}

	// =================================
	// 对接收到的消息队列中消息进行处理
	// =================================
	private void handleMesg(Message msg) {
		// reload handler & set it to new owner
		if (handler instanceof Reloadable) synchronized(handler) {
			// A reloadable handler is checked before every message. A replacement instance gets
			// this object as owner before it handles anything.
			MesgHandler h = (MesgHandler)CachedClassLoader.reload((Reloadable)handler);
			if (h != handler)
				h.setMesgOwner(this);
			handler = h;
		}

		try {
			// A true result counts as success and false as failure. A RuntimeException is logged
			// and counted as neither.
			boolean b = handler.handle(msg);
			if (b)
				succHandleNum++;
			else
				failHandleNum++;
		}
		catch (RuntimeException e) {
			log.error(e);
		}
	}

	// =====================================
	// 在等待recv时激活
	// =====================================
	private class _Activator implements WorkIntf {
		/**
		 * The receiver thread waits on this link's monitor while this task probes the link.
		 */
		private final Link link;

		public _Activator(Link link) {
			this.link = link;
		}

		/**
		 * On success, the act state is set and the waiting receiver is notified. On IOException it
		 * only notifies, leaving the link in the waiting state so the receiver throws a timeout.
		 */
		public void run() {
			try {
				// reload activator
				if (activator instanceof Reloadable) synchronized(activator) {
					activator = (LinkActivator)CachedClassLoader.reload((Reloadable)activator);
				}
				activator.active(link);
				synchronized (link) {
					link.setActState();
					link.notify();
				}
			} catch (IOException e) {
				log.debug(e);
				log.info("连接[",link,"]检测失败");
				synchronized (link) {
					link.notify();
				}
			}
		}

		public String getWorkName() {
			return type + "[" + name + "]检测进程";
		}
	}

	// =====================================
	// 发送进程
	// =====================================
	private class _Sender  implements WorkIntf {

		/**
		 * Milliseconds per idle wait. The resident sender gives up after 10 full idle waits (about
		 * 60 s), a dynamic helper after one.
		 */
		private long maxIdle = 6000;
		private long lastSend = 0;
		private boolean dynamic = false;
		private AtomicInteger dynNumber = new AtomicInteger(0);
		/**
		 * Read and written under the sendQueue monitor in startup() and on exit from the loop.
		 */
		private boolean isWorking = false;
		/**
		 * For the resident sender this is its one helper object, submitted up to dynSender times,
		 * so all dynamic runs share that instance. For a helper it points back to the resident,
		 * whose counter it decrements on exit.
		 */
		private final _Sender _sender;

		public _Sender() {
			_sender = new _Sender(this);
		}

		public _Sender(_Sender master) {
			dynamic = true;
			_sender = master;
		}

		/**
		 * If a sender is already running, it is only woken. Otherwise it is marked working and
		 * submitted to the thread pool.
		 */
		public void startup() {
			synchronized (sendQueue) {
				if (isWorking) {
					sendQueue.notifyAll();
				}
				else {
					isWorking = true;
					ThreadsPool.getInstance().doWork(this);
					log.debug("启动",type,"[",name,"]常驻发送器");
				}
			}
		}

		public void run() {
			work:
			while (connected.isTrue()) {
				try {
					Serializable[] objs;
					// send messages in the queue
					synchronized (sendQueue) {

						// 测试循环(退出条件)
						int exitOnEmpty = 0;
						while (sendQueue.isEmpty()) {
							// Precedence groups this as (dynamic && exitOnEmpty ≥ 1) ||
							// exitOnEmpty ≥ 10.
							if (dynamic&&exitOnEmpty>=1||exitOnEmpty>=10) {
								isWorking = false;
								break work;
							}

							long start = System.currentTimeMillis();
							// Only a wait that lasts the full maxIdle counts toward exit. An early
							// wake-up that finds the queue still empty does not.
							try { sendQueue.wait(maxIdle); } catch (InterruptedException ignr){}

							// 如果是连接断掉
							if (connected.isFalse()) {
								isWorking = false;
								break work;
							}
							// 如果是超时
							if (System.currentTimeMillis()-start >= maxIdle)
								exitOnEmpty++;
						}
						// 至少有一个
						objs = sendQueue.pop(sendBatch);
						int size = sendQueue.size();
						log.all(type,"[",name,"].sendQueue.pop().size()=",size);
						// Only the resident sender spawns helpers, and only while the backlog
						// reaches sendBatch times (helpers+1). Example: sendBatch 5 with 12 items
						// left and no helpers spawns one (12 ≥ 5), then a second (12 ≥ 10), then
						// stops (12 < 15).
						while (!dynamic&&dynNumber.intValue()<dynSender&&size>=sendBatch*(dynNumber.intValue()+1)){
							ThreadsPool.getInstance().doWork(_sender);
							int n = dynNumber.incrementAndGet();
							log.debug("启动",type,"[",name,"]动态发送器,总共:",n,", 队列中剩余:",size);
						}
					}

					// send popped messages
					try {
						// Each item is dropped if expired, dropped if its target link is gone, or
						// otherwise sent. Dropped items are never marked sent, so a waiting caller
						// ends with a timeout.
						for(int i=0;i<objs.length;i++) {
							QueuedBytes qbs = (QueuedBytes)objs[i];
							synchronized (qbs){
								if (timeoutSend > 0 && System.currentTimeMillis() > qbs.getTimeout())
									log.info("发送超时...",qbs.getBs().length,"[",ToolBox.b2HEX(qbs.getBs()),"]");
								else if (qbs.getTargetLink() >= 0 && linkPool.get(qbs.getTargetLink()) == null)
									log.info("目标连接[",qbs.getTargetLink(),"]已断开...",qbs.getBs().length,"[",ToolBox.b2HEX(qbs.getBs()),"]");
								else {
									send(qbs);
									// Sent slots are cleared so they are null when the array is
									// re-pushed after an IOException. The failing item and the
									// untried ones are re-pushed with them.
									objs[i] = null;
									qbs.setSended();
									qbs.notify();
								}
							}
						}
					}
					catch(IOException e) { // send error, so re-push
						// Errors during shutdown (maxLink 0) are not logged as warnings.
						if (maxLink > 0)
							log.warn(e);
						sendQueue.push(objs);
						log.all(type,"[",name,"].sendQueue.repush().size()=",sendQueue.size());
					}

				}
				catch (RuntimeException e) {
					log.error(e);
				}
			}
			// A helper decrements the master's count so the resident sender can spawn again later.
			isWorking = false;
			if (dynamic){
				int n = _sender.dynNumber.decrementAndGet();
				log.debug(type,"[",name,"]动态发送器退出,剩余:",n);
			} else {
				log.debug(type,"[",name,"]常驻发送器退出,剩余:",dynNumber);
			}
		}

		public String getWorkName() {
			if (dynamic)
				return type + "[" + name + "]报文动态发送进程";
			else
				return type + "[" + name + "]报文常驻发送进程";
		}

		private void send(QueuedBytes bs)
		throws IOException
		{
			// Keeps at least intSend ms between sends of this sender instance. Example: with
			// intSend 100 and the last send 30 ms ago, it sleeps 70 ms. Gaps of 5 ms or less are
			// skipped.
			if (intSend > 0) {
				long curr = System.currentTimeMillis();
				long t = intSend - (curr-lastSend);
				if (t > 5) {
					try { Thread.sleep(t); }
		            catch (InterruptedException ignr){}
				}
			}

			Link link = null;
			try {
				synchronized (connected) {
					int index = bs.getTargetLink();
					// Index -1 means the newest link. Any other index must name an occupied slot.
					// Both paths raise NoSuchElementException when no link fits, and that is
					// converted to an IOException so run() re-pushes the batch.
					if (index == -1) {
						link = linkPool.getLast();
					}
					else {
						link = linkPool.get(index);
						if (link == null) {
							throw new NoSuchElementException();
						}
					}
				}
				link.send(bs.getBs());
				succSendNum++;
				lastSend = System.currentTimeMillis();
			}
			catch (NoSuchElementException e) {
				failSendNum++;
				throw new IOException("没有可用连接");
			}
			catch (IOException e) {
				failSendNum++;
				// A failed write drops the link from the pool before the error reaches run().
				if (link != null)
					unwrap(link);
				throw e;
			}
		}
	}

	// =====================================
	// receive thread
	// =====================================
	private class _Receiver implements WorkIntf {
		/**
		 * One receiver per link. It loops until an exception ends it, then unwraps its link.
		 */
		private final Link link;
		private long lastRecv = 0;

		public _Receiver(Link link) {
			this.link = link;
		}

		public void run() {
			try {
				while (true) {
					// Throttling applies only above 10 ms. lastRecv starts at 0, so the first read
					// never sleeps.
					if (intRecv > 10) {
						long curr = System.currentTimeMillis();
						long t = intRecv - (curr-lastRecv);
						if (t > 10) {
							try { Thread.sleep(t); }
				            catch (InterruptedException ignr){}
						}
					}

					Message msg;
					try {
						// reload parser
						if (parser instanceof Reloadable) synchronized(parser) {
							parser = (MesgParser)CachedClassLoader.reload((Reloadable)parser);
						}
						msg = parser.parse(link);
						recvNum++;
					}
					catch (SocketTimeoutException e) {
						// A read timeout is handed to the activator probe. If the probe succeeds,
						// reading resumes; if it fails, the exception ends the loop.
						doActive(link, e);
						continue;
					}
					// Stamped only after a successful parse, so the pacing is measured between
					// messages.
					lastRecv = System.currentTimeMillis();

					// 同步处理
					if (sync)
						handleMesg(msg);
					// 入队(异步处理)
					else {
						// Push and startup() share the recvQueue monitor, which startup()
						// re-enters, so the processor state check sees this message.
						synchronized(recvQueue) {
							recvQueue.push(msg);
							log.all(type,"[",name,"].recvQueue.push().size()=",recvQueue.size());
							mainProcessor.startup();
						}
					}
				}
			}
			catch (EOFException ignr) {}
			catch (SocketTimeoutException e) {
				// Timeouts and IO errors are logged only while not shutting down. EOF is silent.
				if (maxLink > 0)
					log.debug(e);
			}
			catch (IOException e) {
				if (maxLink > 0)
					log.info(e);
			}
			catch (RuntimeException e) {
				log.error(e);
			}
			catch (Exception e) {
				log.warn(e);
			}
			finally {
				// Runs on every exit path, so the link always leaves the pool when its receiver
				// ends.
				unwrap(link);
			}
		}

		public String getWorkName() {
			return type + "[" + name + "]报文接收进程";
		}

		/**
		 * With an activator, it marks the link waiting, submits the probe, and waits up to
		 * timeoutRecv seconds; timeoutRecv 0 means Object.wait(0), which waits until notified.
		 * Without one, a User rethrows the original timeout and a Host throws a wrapped one.
		 */
		private void doActive(Link link,SocketTimeoutException ste)
		throws IOException
		{
			if (activator != null) {
				link.setWaitActState();
				ThreadsPool.getInstance().doWork(new _Activator(link));
				synchronized(link) {
					// The state is checked under the link monitor, so a probe that already
					// finished is not waited on, and a notify cannot be missed.
					if (link.isWaitActive()) {
						try {
							link.wait(timeoutRecv * 1000);
						} catch (InterruptedException ignr){}
						if (link.isWaitActive()) {
							SocketTimeoutException e = new SocketTimeoutException("连接[" + link + "]激活失败");
							e.initCause(ste);
							throw e;
						}
					}
				}
			}
			else if (type.equals("User")) {
				throw ste;
			}
			else {
				SocketTimeoutException e = new SocketTimeoutException("没有定义激活处理");
				e.initCause(ste);
				throw e;
			}
		}
	}

	// =====================================
	// processor
	// =====================================
	private class _Processor implements WorkIntf {

		/**
		 * Guarded by the recvQueue monitor. It tells startup() whether the resident processor is
		 * running.
		 */
		private boolean working = false;
		private boolean dynamic = false;
		private AtomicInteger dynNumber = new AtomicInteger(0);
		/**
		 * Count of processors not currently handling a batch. Dynamic processors update the
		 * resident's counter, so startup() sees the total.
		 */
		private AtomicInteger idleNumber = new AtomicInteger(0);
		private final _Processor _processor;
		private long maxIdle = 6000;

		public _Processor() {
			_processor = new _Processor(this);
		}

		public _Processor(_Processor master) {
			dynamic = true;
			_processor = master;
		}

		public void startup() {
			synchronized (recvQueue) {
				if (working) {
					// A message arriving while no processor is idle starts a helper, up to
					// dynHandler helpers. Otherwise waiting processors are only woken.
					if (idleNumber.intValue() == 0 && dynNumber.intValue()< dynHandler) {
						idleNumber(1);
  						ThreadsPool.getInstance().doWork(_processor);
  						int n = dynNumber.incrementAndGet();
  						log.debug("启动",type,"[",name,"]动态处理器,总共:",n);
					} else {
						recvQueue.notifyAll();
					}
				}
				else {
					working = true;
					// The new processor is counted as idle before it runs, which matches the
					// decrement it makes when it pops or exits.
					idleNumber(1);
					ThreadsPool.getInstance().doWork(this);
					log.debug("启动",type,"[",name,"]常驻处理器");
				}
			}
		}

		public void run() {
			work:
			while (connected.isTrue()) {
				Serializable[] objs;
				synchronized(recvQueue) {
					int exitOnEmpty = 0;
					while (recvQueue.isEmpty()) {
						// Processors leave on an empty queue whenever sync mode is on. Otherwise
						// the same idle-timeout rule as the sender applies.
						if (sync||(dynamic&&exitOnEmpty>=1)||exitOnEmpty>=10) {
							working = false;
							break work;
						}

						long start = System.currentTimeMillis();
						try { recvQueue.wait(maxIdle); } catch (InterruptedException ignr){}

						// 如果是连接断掉
						if (connected.isFalse()) {
							working = false;
							break work;
						}
						// 如果是超时
						if (System.currentTimeMillis()-start >= maxIdle)
							exitOnEmpty++;
					}
					// Marked busy before popping, and marked idle again after the batch is
					// handled.
					idleNumber(-1);
					objs = recvQueue.pop(handleBatch);
					int size = recvQueue.size();
					log.all(type,"[",name,"].recvQueue.pop().size()=",size);
					// The same backlog rule as the sender, using handleBatch and dynHandler.
					while (!dynamic&&dynNumber.intValue()<dynHandler&&size>=handleBatch*(dynNumber.intValue()+1)){
						idleNumber(1);
						ThreadsPool.getInstance().doWork(_processor);
						int n = dynNumber.incrementAndGet();
						log.debug("启动",type,"[",name,"]动态处理器,总共:",n,", 队列中剩余:",size);
					}
				}
				// Messages are handled outside the queue lock, so receivers can keep pushing
				// meanwhile.
				for(int i=0;i<objs.length;i++) {
					handleMesg((Message)objs[i]);
				}
				idleNumber(1);
			}
			// Balances the +1 from startup() or from the end of the last batch.
			idleNumber(-1);
			working = false;
			if (dynamic){
				int n = _processor.dynNumber.decrementAndGet();
				log.debug(type,"[",name,"]动态处理器退出,剩余:",n);
			} else {
				log.debug(type,"[",name,"]常驻处理器退出,剩余:",dynNumber);
			}
		}

		private void idleNumber(int num){
			// A helper adjusts the resident's counter, while the resident adjusts its own.
			int n = dynamic?_processor.idleNumber.addAndGet(num):idleNumber.addAndGet(num);
			log.debug(type,"[",name,"]空闲处理器",num,",总共:",n);
		}

		public String getWorkName() {
			if (dynamic)
				return type + "[" + name + "]报文动态处理进程";
			else
				return type + "[" + name + "]报文常驻处理进程";
		}
	}

	/**
	 * Unlike the interval setters, these four apply any value without a range check and only log
	 * when the value changes.
	 */
	public void setSendBatch(int sendBatch){
		if (this.sendBatch != sendBatch) {
			this.sendBatch = sendBatch;
			log.debug(type,"[",name,"].send-batch: ", sendBatch);
		}
	}
	public void setHandleBatch(int handleBatch){
		if (this.handleBatch != handleBatch) {
			this.handleBatch = handleBatch;
			log.debug(type,"[",name,"].handle-batch: ", handleBatch);
		}
	}
	public void setDynSender(int dynSender){
		if (this.dynSender != dynSender) {
			this.dynSender = dynSender;
			log.debug(type,"[",name,"].dynamic-sender: ", dynSender);
		}
	}
	public void setDynHandler(int dynHandler){
		if (this.dynHandler != dynHandler) {
			this.dynHandler = dynHandler;
			log.debug(type,"[",name,"].dynamic-handler: ", dynHandler);
		}
	}
	/**
	 * Delegates to each queue's own recorded maximum size.
	 */
	public int getSendQueueMaxSize(){
		return sendQueue.getMaxSize();
	}
	public int getRecvQueueMaxSize(){
		return recvQueue.getMaxSize();
	}
}
