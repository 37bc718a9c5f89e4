/*
 * Routes messages for one configured user across its terminals, where each terminal owns a pool of
 * link indices. configure reads the user id and the Term nodes, registers the user in a static id
 * table and rebuilds the terminal map. termLogin checks a new link against its terminal and
 * records which terminal the link belongs to; onWrap and onUnwrap then add or drop that link's
 * index in the terminal's pool. sendMesg picks a link from the destination terminal's pool, or
 * rotates over the connected terminals when no terminal is named. handle forwards business
 * messages to the destination user found by id, and termMap is the lock shared by all of these
 * steps.
 */
package com.dallanex.v2.mpsp2;

import com.dallanex.exception.ConfigException;
import com.dallanex.exception.VerifyException;
import com.dallanex.util.Log4j;
import com.dallanex.util.XmlNode;
import com.dallanex.v2.Link;
import com.dallanex.v2.Message;
import com.dallanex.v2.Operator;
import com.dallanex.v2.User;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class ComUser extends User {

	private final static Log4j log = new Log4j();

	/**
	 * Static table shared by all instances and filled by configure; a later user with the same id
	 * replaces the earlier entry.
	 */
	private final static Map<Short, ComUser> uidToUser = new HashMap<Short, ComUser>();

	private Short userID;

	/**
	 * Terminal chosen by the previous round-robin pick; starts at 0 and becomes -1 after a pick
	 * that found no connected terminal.
	 */
	private byte lastTermID;

	/**
	 * Terminal id to terminal; this map is also the lock for itself, link2TermMap and
	 * calDestTermID.
	 */
	private final Map<Byte, ComUserTerm> termMap = new HashMap<Byte, ComUserTerm>();
	/**
	 * Keyed by link.toString(). onWrap returns early for an unmapped link, so a link's index
	 * reaches a pool only if termLogin ran first.
	 */
	private final Map<String, Byte> link2TermMap = new HashMap<String, Byte>();

	private final ComUnit cunit = new ComUnit(this);

	static {
		ComConfig.MAX_WINDOW_SIZE = 0;
	}

	public ComUser(String name) {
		super(name);
	}

	/**
	 * Throws ConfigException instead of returning null for an unknown id.
	 */
	public static ComUser getUserByUserID(short uid) throws ConfigException {
		ComUser user = uidToUser.get(uid);
		if (user == null)
			throw new ConfigException("没有id=" + uid + "的用户定义");
		return user;
	}

	public Short getUserID() {
		return userID;
	}

	/**
	 * 发送消息
	 * @param mesg 欲发送的消息对象,此消息如果是UmopMessage,且dest-term-id
	 *             为负数,则按轮询法选择连接发送
	 * @throws IOException 发送失败异常
	 */
	public void sendMesg(Message mesg) throws IOException {
		if (mesg instanceof UmopMessage) {
			UmopMessage umop = (UmopMessage) mesg;
			// Holding the lock keeps the terminal choice, the link lookup and the send together
			// against a concurrent login, unwrap or reconfigure.
			synchronized (termMap) {
				int linkIndex = -1;
				short srcUserId = umop.getSrcUserID();
				byte srcTermId = umop.getSrcTermID();
				short destUserId = umop.getDestUserID();
				byte destTermId = umop.getDestTermID();
				// A negative id means rotate over the connected terminals; the chosen id is
				// written into the header before its bytes are taken.
				if (destTermId < 0) {
					destTermId = calDestTermID();
					// If no terminal is connected, calDestTermID gives -1 and linkIndex stays -1
					// for sendBytes.
					if (destTermId >= 0) {
						umop.setDestTermID(destTermId);
						ComUserTerm term = termMap.get(destTermId);
						if (term == null)
							throw new IOException("User[" + userID + "]Term["
									+ destTermId + "]未定义");
						// getLink throws NoSuchElementException on an empty pool; here that is
						// only logged and linkIndex stays -1.
						try {
							linkIndex = term.getLink();
						} catch (NoSuchElementException e) {
							linkIndex = -1;
							log.info("User[", userID, "]Term[", destTermId, "]没有登录,自动路由");
						}
					}
				} else {
					// A named terminal must be defined and have at least one link, otherwise the
					// send fails with IOException.
					ComUserTerm term = termMap.get(destTermId);
					if (term == null)
						throw new IOException("User[" + userID + "]Term["
								+ destTermId + "]未定义");
					try {
						linkIndex = term.getLink();
					} catch (NoSuchElementException e) {
						log.warn("User[", userID, "]Term[", destTermId, "]没有登录.");
						throw new IOException("User[" + userID + "]Term["
								+ destTermId + "]没有登录.");
					}
				}
				// The message goes out on the terminal's most recently added link, e.g. pool [3,
				// 8] sends on 8.
				super.sendBytes(umop.getBytes(), linkIndex);
				log.debug("transfer mesg {", umop, "} from [", srcUserId, "/", srcTermId,
						"] to [", destUserId, "/", destTermId, "]");
			}
		} else {
			super.sendMesg(mesg);
		}
	}

	public Message parse(Link link) throws IOException {
		return cunit.parse(link);
	}

	/**
	 * Returns true when the message was forwarded, answered or only logged, and false on a bad
	 * header or a failed send. msg is cast to UmopMessage first, so only that type is expected.
	 */
	public boolean handle(Message msg) {
		UmopMessage umop = (UmopMessage) msg;
		if (umop.getMsgType() == MsgType.Business) {
			short srcUserId = umop.getSrcUserID();
			byte srcTermId = umop.getSrcTermID();
			short destUserId = umop.getDestUserID();
			// A zero source user, source terminal or destination user counts as a bad header, and
			// the message is dropped.
			if (srcUserId == 0 || srcTermId == 0 || destUserId == 0) {
				log.warn("错误的消息头: ", umop.header);
				return false;
			} else {
				try {
					// The destination may be another ComUser; its own sendMesg picks that user's
					// terminal and link.
					ComUser user = getUserByUserID(destUserId);
					user.sendMesg(umop);
					return true;
				} catch (ConfigException e) {
					log.warn(e);
				} catch (IOException e) {
					log.warn(e);
				}
				return false;
			}
		} else if (msg instanceof Request) {
			Request req = (Request) msg;
			log.debug("Request: ", req);
			try {
				// A non-business Request is answered at once with getResponse, which addresses the
				// reply back to the sender.
				sendMesg(req.getResponse());
				return true;
			} catch (IOException e) {
				log.warn(e);
				return false;
			}
		} else {
			log.debug("Response: ", msg);
			return true;
		}
	}

	/**
	 * 轮询所有终端号,直到定位一个合适的终端 当第一次循环后仍没有找到合适的终端,则返回-1
	 * @return 目标终端号, -1表示没有找到合适的终端
	 */
	protected Byte calDestTermID() {
		// Picks the first connected terminal after lastTermID in map iteration order, wrapping to
		// the first connected one. With connected terminals iterated as 1, 2, 3, lastTermID 2
		// gives 3 and lastTermID 3 gives 1. Disconnected terminals are skipped even when matching.
		// Called from sendMesg while it holds the termMap lock.
		byte termId = -1;
		boolean passed = false; // 已经过上次选中的终端
		for (Map.Entry<Byte, ComUserTerm> entry : termMap.entrySet()) {
			Byte tid = entry.getKey();
			ComUserTerm t = entry.getValue();
			if (!(t.isConnected()))
				continue;
			// 取上次终端之后的第一个, 没有时取第一个
			if (termId < 0 || passed) {
				termId = tid.byteValue();
				if (passed)
					break;
			}
			if (tid.byteValue() == lastTermID)
				passed = true;
		}
		lastTermID = termId;
		log.debug("calDestTermID()... ", termId);
		return termId;
	}

	/**
	 * The terminal must be configured, below its max-links and willing to accept the link's remote
	 * IP. Only then is the link mapped; any failure throws ConfigException and leaves no mapping.
	 */
	void termLogin(byte termId, Link link) throws ConfigException {
		synchronized (termMap) {
			ComUserTerm term = termMap.get(termId);
			if (term == null)
				throw new ConfigException("User[" + userID + "]没有定义Term["
						+ termId + "]");
			if (term.getActiveLinkCount() >= term.getMaxLinks())
				throw new ConfigException("User[" + userID + "]Term[" + termId
						+ "]已经达到最大连接[" + term.getMaxLinks() + "]，不允许新的连接");

			term.verifyIP(link.getRemoteIP());
			link2TermMap.put(link.toString(), termId);
		}
	}

	/**
	 * Notifies the base class first, then drops the link's terminal mapping and removes its index
	 * from that terminal's pool.
	 */
	protected void onUnwrap(int index, Link link) {
		super.onUnwrap(index, link);
		synchronized (termMap) {
			Byte tid = link2TermMap.remove(link.toString());
			if (tid == null) {
				log.warn("没有找到[", link, "]对应的终端");
				return;
			}
			ComUserTerm term = termMap.get(tid);
			// configure may have removed the terminal after this link logged in.
			if (term == null) {
				log.warn("User[", userID, "]的Term[", tid, "]定义已经删除");
				return;
			}
			term.removeLink(index);
		}
	}

	/**
	 * Adds the index to the pool of the terminal that termLogin recorded for this link.
	 */
	protected void onWrap(int index, Link link) {
		super.onWrap(index, link);
		synchronized (termMap) {
			Byte tid = link2TermMap.get(link.toString());
			if (tid == null) {
				log.warn("没有找到[", link, "]对应的终端");
				return;
			}
			ComUserTerm term = termMap.get(tid);
			if (term == null) {
				log.warn("User[", userID, "]的Term[", tid, "]定义已经删除");
				return;
			}
			term.addLink(index);
		}
	}

	/**
	 * Existing ComUserTerm objects are reused by id, so their link pools survive, and terminals
	 * absent from the new config are closed. The base link limit is the sum of the terminals'
	 * max-links: two terms, one with max-links 2 and one without, give 2 + 1 = 3.
	 */
	protected void configure(XmlNode node) throws ConfigException {
		super.configure(node);
		super.setSync(false);
		super.setSyncSend(false);
		super.setOperatorOverMaxLinks(Operator.CloseLast);
		if (!node.hasAttribute("id"))
			throw new ConfigException("User[" + name + "]没有指定id");
		// Short.valueOf throws NumberFormatException on a non-numeric or out-of-range id.
		userID = Short.valueOf(node.getAttribute("id"));
		uidToUser.put(userID, this);
		int maxLinks = 0;
		// The new map is built outside the lock and swapped in at the end, so an error in any Term
		// leaves termMap unchanged.
		Map<Byte, ComUserTerm> map = new HashMap<Byte, ComUserTerm>();
		if (node.hasChildNode("Terms")) {
			XmlNode nodeTerms = node.getChildNode("Terms");
			for (int i = 0, n = nodeTerms.getChildNodeLength("Term"); i < n; i++) {
				XmlNode nodeTerm = nodeTerms.getChildNode("Term", i);
				if (!(nodeTerm.hasAttribute("id")))
					throw new ConfigException("User[" + name + "]的第[" + i
							+ "]个Term没有指定id");
				Byte tid = Byte.valueOf(nodeTerm.getAttribute("id"));
				ComUserTerm term = termMap.get(tid);
				if (term == null)
					term = new ComUserTerm(tid);
				term.configure(nodeTerm);
				maxLinks += term.getMaxLinks();
				map.put(tid, term);
			}
		}
		Map.Entry<Byte, ComUserTerm> eTerm;
		Byte tid;
		ComUserTerm term;
		synchronized (termMap) {
			for (Iterator<Map.Entry<Byte, ComUserTerm>> it = termMap.entrySet()
					.iterator(); it.hasNext();) {
				eTerm = it.next();
				tid = eTerm.getKey();
				term = eTerm.getValue();
				// Only terminals missing from the new config are closed; the kept ones stay open
				// with their links.
				if (!(map.containsKey(tid)))
					term.close();
			}
			termMap.clear();
			termMap.putAll(map);
		}
		super.setMaxLinksCount(maxLinks);
	}

	public void verifyPassword(String password) throws VerifyException {
	}

	/**
	 * One terminal of this user, holding its allowed remote IPs, its max-links and its link
	 * indices in the order they were added.
	 */
	private class ComUserTerm {

		private final Byte termID;

		private int maxLinks = 1;

		/**
		 * Numeric addresses; an empty set lets any IP log in. The set is refilled rather than
		 * replaced because verifyIP and setPermitIPs lock on this object.
		 */
		private Set<String> setIP = new HashSet<String>();

		/**
		 * Oldest first: getLink reads the last entry, while setMaxLinks and close drop entries
		 * from the front.
		 */
		private LinkedList<Integer> linkPool = new LinkedList<Integer>();

		public ComUserTerm(Byte tid) {
			this.termID = tid;
			log.debug("User[", userID, "]Term[", this.termID, "] load.");
		}

		public Byte getTermID() {
			return this.termID;
		}

		/**
		 * Without max-links the terminal allows one link. The ip attribute and each IP child are
		 * resolved with InetAddress.getByName to numeric addresses, so host names are resolved
		 * once, here; one unresolvable name fails the whole configure.
		 */
		public void configure(XmlNode node) throws ConfigException {

			int max = 1;
			if (node.hasAttribute("max-links"))
				max = Integer.parseInt(node.getAttribute("max-links"));

			Set<String> setIP = new HashSet<String>();
			if (node.hasAttribute("ip")) {
				String avalue = node.getAttribute("ip");
				try {
					InetAddress ia = InetAddress.getByName(avalue);
					String ip = ia.getHostAddress();
					setIP.add(ip);
				} catch (UnknownHostException e) {
					throw new ConfigException(e);
				}
			}
			if (node.hasChildNode("IPs")) {
				XmlNode nodeIPs = node.getChildNode("IPs");
				for (int i = 0, n = nodeIPs.getChildNodeLength("IP"); i < n; i++) {
					String ipn = nodeIPs.getChildNode("IP", i).getString();
					try {
						InetAddress ia = InetAddress.getByName(ipn);
						String ip = ia.getHostAddress();
						setIP.add(ip);
					} catch (UnknownHostException e) {
						throw new ConfigException(e);
					}
				}
			}
			setPermitIPs(setIP);
			setMaxLinks(max);
		}

		public void verifyIP(String ip) throws ConfigException {
			synchronized (this.setIP) {
				if (this.setIP.size() > 0) {
					if (this.setIP.contains(ip))
						return;
					throw new ConfigException("User[" + userID + "]Term["
							+ this.termID + "]不允许" + ip + "登录");
				}
			}
		}

		public void addLink(int index) {
			synchronized (linkPool) {
				linkPool.addLast(index);
				log.info("User[", userID, "]Term[", this.termID,
						"] have ", linkPool.size(),
						" connection(s)");
			}
		}

		/**
		 * Integer.valueOf makes this call remove(Object), which removes the value rather than the
		 * element at that position; an absent index changes nothing.
		 */
		public void removeLink(int index) {
			synchronized (linkPool) {
				if (linkPool.remove(Integer.valueOf(index))) {
					if (linkPool.size() == 0) {
						log.info("User[", userID, "]Term[", this.termID,
								"] disconnected");
					} else {
						log.info("User[", userID, "]Term[", this.termID,
								"] have ", linkPool.size(),
								" connection(s)");
					}
				}
			}
		}

		/**
		 * 从连接池中获取最近压入的连接索引
		 * @return 最近压入的连接索引
		 */
		public int getLink() {
			// LinkedList.getLast throws NoSuchElementException when the pool is empty, and
			// sendMesg relies on that.
			synchronized (linkPool) {
				return linkPool.getLast();
			}
		}

		/**
		 * 判断本终端是否连接
		 * @return 本终端是否连接
		 */
		public boolean isConnected() {
			return linkPool.size() > 0;
		}

		/**
		 * 获取终端活动连接数
		 * @return 终端活动连接数
		 */
		public int getActiveLinkCount() {
			return linkPool.size();
		}

		/**
		 * Logs each removed IP with - and each added IP with +, then refills the existing set
		 * under its lock.
		 */
		public void setPermitIPs(Set<String> setIP) {
			String ip;
			for (Iterator<String> it = this.setIP.iterator(); it.hasNext();) {
				ip = it.next();
				if (!(setIP.contains(ip)))
					log.debug("User[", userID, "]Term[", this.termID, "].IP: -",
							ip);
			}
			for (Iterator<String> it = setIP.iterator(); it.hasNext();) {
				ip = it.next();
				if (!(this.setIP.contains(ip)))
					log.debug("User[", userID, "]Term[", this.termID, "].IP: +",
							ip);
			}
			synchronized (this.setIP) {
				this.setIP.clear();
				this.setIP.addAll(setIP);
			}
		}

		public int getMaxLinks() {
			return this.maxLinks;
		}

		/**
		 * Lowering the limit disconnects the oldest links first: pool [4, 7, 9] with max 1
		 * disconnects 4 and 7 and keeps 9.
		 */
		public void setMaxLinks(int max) {
			if (max < this.maxLinks)
				synchronized (linkPool) {
					while (linkPool.size() > max) {
						int lnkIdx = linkPool.removeFirst();
						disconnect(lnkIdx);
					}
				}
			if (max == this.maxLinks)
				return;
			this.maxLinks = max;
			log.debug("User[", userID, "]Term[", this.termID, "].max-links="
					+ this.maxLinks);
		}

		/**
		 * maxLinks 0 marks a closed terminal, so a second close returns at once; otherwise every
		 * link is disconnected, oldest first.
		 */
		public void close() {
			synchronized (linkPool) {
				if (maxLinks == 0)
					return;
				maxLinks = 0;
				while (linkPool.size() > 0) {
					int lnkIdx = linkPool.removeFirst();
					disconnect(lnkIdx);
				}
			}
			log.info("User[", userID, "]Term[", this.termID, "] closed.");
		}
	}
}
