/*
 * Keeps one named endpoint connected through a pooled _Ping worker, which in always mode holds a
 * connection up continuously and otherwise connects only while sendQueue has data and connected is
 * false. Each new Link passes through the optional HostLogin before wrap receives it, and a failed
 * login closes it. XML configuration sets login, then address, then mode, while the string form
 * takes only an address. setAlways and close wake whichever monitor, connected or sendQueue, the
 * worker may be waiting on.
 */
package com.dallanex.v2;

import com.dallanex.exception.ConfigException;
import com.dallanex.util.Log4j;
import com.dallanex.util.XmlNode;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Host extends LinkWrap {

	private static final Log4j log = new Log4j();
	private static Pattern pIP = Pattern.compile(".*/([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}):([0-9]{1,5})/.*");
	private static Pattern pDN = Pattern.compile(".*/(.{1,}):([0-9]{1,5})/.*");

	private String ip = "";
	private int port = 0;
	private boolean always = false;
	private HostLogin login = null;
	/**
	 * Worker submitted by open; it stops once it sees closed.
	 */
	private final _Ping ping;
	private Link link = null;
	private boolean closed = true;

	public Host(String name) {
		super(name);
		ping = new _Ping();
	}

	public static Host getHost(String name) {
		return (Host) linkTable.get("Host." + name);
	}

	public String getAddress() {
		return ip + ":" + port;
	}

	/**
	 * Resolves ip to a numeric address string, which can involve a name lookup; when address or
	 * port changes, the current link is closed so it is not kept to the old endpoint.
	 */
	public void setAddress(String ip, int port) throws ConfigException {
		if (ip.length() == 0)
			throw new ConfigException("Host[" + this.name + "]的IP格式不正确");
		try {
			InetAddress ia = InetAddress.getByName(ip);
			ip = ia.getHostAddress();
		} catch (UnknownHostException e) {
			throw new ConfigException(e);
		}
		if (port == 0)
			throw new ConfigException("没有指定Host[" + this.name + "]的端口");
		if (!this.ip.equals(ip) || this.port != port) {
			this.ip = ip;
			this.port = port;
			log.debug("Host[", this.name, "]: ", this.ip, ":", this.port);
			if (link != null)
				link.close();
		}
	}

	public void setAlways(boolean always) {
		// Each transition wakes the monitor the worker waits on in the old mode: sendQueue when
		// switching to always, connected when leaving it.
		if (!this.always && always) {
			this.always = always;
			log.debug("Host[", this.name, "].always: true");
			synchronized (sendQueue) {
				sendQueue.notifyAll();
			}
		} else if (this.always && !always) {
			this.always = always;
			log.debug("Host[", this.name, "].always: false");
			synchronized (connected) {
				connected.notifyAll();
			}
		}
	}

	public void setHostLoginer(HostLogin login) {
		if (this.login != login) {
			this.login = login;
			if (this.login != null)
				log.debug("Host[", this.name, "]: ", this.login.getClass().getName());
		}
	}

	public void open() {
		if (!this.closed)
			return;
		this.closed = false;
		ThreadsPool.getInstance().doWork(ping);
		log.info("Host[", this.name, "] load.");
	}

	public void close() {
		// Returns early only when already closed and the registry entry for this name is another
		// object; a closed host still registered under its name goes through super.close again.
		if (this.closed && getHost(this.name) != this)
			return;
		this.closed = true;
		if (this.always) {
			synchronized (connected) {
				connected.notifyAll();
			}
		} else {
			synchronized (sendQueue) {
				sendQueue.notifyAll();
			}
		}
		super.close();
		log.info("Host[", this.name, "] close.");
	}

	protected void configure(String conf) throws ConfigException {
		super.configure((XmlNode) null);
		String ip = "";
		int port = 0;
		Matcher m = pIP.matcher(conf);
		if (m.matches()) {
			ip = m.group(1);
			port = Integer.parseInt(m.group(2));
		} else {
			m = pDN.matcher(conf);
			if (m.matches()) {
				ip = m.group(1);
				port = Integer.parseInt(m.group(2));
			} else {
				// With no match ip stays empty, so setAddress below throws ConfigException.
				log.warn(this.name, "=", conf + " 无法解析");
			}
		}
		this.setAddress(ip, port);
	}

	protected void configure(XmlNode node) throws ConfigException {
		if (node.hasChildNode("Link"))
			super.configure(node.getChildNode("Link"));
		else
			super.configure((XmlNode) null);

		String ip = "";
		int port = 0;
		boolean always = false;
		HostLogin login = this.login;

		if (node.hasAttribute("ip"))
			ip = node.getAttribute("ip");
		if (ip.length() == 0)
			throw new ConfigException("没有指定Host[" + this.name + "]的IP");
		if (node.hasAttribute("port"))
			port = Integer.parseInt(node.getAttribute("port"));
		if (port == 0)
			throw new ConfigException("没有指定Host[" + this.name + "]的端口");
		if (node.hasAttribute("always"))
			always = Boolean.valueOf(node.getAttribute("always")).booleanValue();

		if (node.hasChildNode("Login")) {
			XmlNode nodeLogin = node.getChildNode("Login");
			if (nodeLogin.hasAttribute("class")) {
				String loginClass = nodeLogin.getAttribute("class");
				// The existing login object is kept when the class name is unchanged, so only its
				// listed fields are set again.
				if (this.login == null || !this.login.getClass().getName().equals(loginClass)) {
					try {
						login = (HostLogin) CachedClassLoader.newInstance(loginClass);
					} catch (Exception e) {
						throw new ConfigException(e);
					}
				}
				if (nodeLogin.hasChildNode("Parameters")) {
					XmlNode nodeParas = nodeLogin.getChildNode("Parameters");
					int n = nodeParas.getChildNodeLength("Parameter");
					for (int i = 0; i < n; i++) {
						XmlNode nodePara = nodeParas.getChildNode("Parameter", i);
						if (nodePara.hasAttribute("name") && nodePara.hasAttribute("value")) {

							String pname = nodePara.getAttribute("name");
							String pvalue = nodePara.getAttribute("value");

							CachedClassLoader.setField(login, pname, pvalue);
						}
					}
				}
			} else {
				login = null;
			}
		} else {
			login = null;
		}

		this.setHostLoginer(login);
		this.setAddress(ip, port);
		this.setAlways(always);
	}

	private class _Ping implements WorkIntf {

		private long last_conn_try = 0;

		public void run() {
			loop: for (;;) {
				if (closed)
					break;
				// Always mode: while connected is not false, sleep on its monitor and leave the
				// inner loop once woken, so the outer loop rechecks closed and always before
				// reconnecting.
				if (always) {
					synchronized (connected) {
						do {
							if (!connected.isFalse()) {
								try {
									connected.wait();
								} catch (InterruptedException x) {
								}
								break;
							}
							try {
								connect();
							} catch (IOException e) {
								log.warn(e.toString(), " => [", ip, ":", port, "]");
							}
							if (closed) {
								return;
							}
						} while (always);
					}
				} else {
					// On-demand mode: connect only while data is queued and no link is up; if
					// always turns on meanwhile, restart the outer loop in the other mode.
					while (!sendQueue.isEmpty() && connected.isFalse()) {
						try {
							connect();
						} catch (ConnectException e) {
							log.warn(e.toString(), " => [", ip, ":", port, "]");
						} catch (IOException e) {
							log.error(e);
						}
						if (closed) {
							return;
						}
						if (always)
							continue loop;
					}
					synchronized (sendQueue) {
						try {
							// The condition is rechecked under the sendQueue lock, which setAlways
							// and close also hold when notifying, so their wake-up cannot fall
							// between check and wait.
							if (sendQueue.isEmpty() || !connected.isFalse())
								sendQueue.wait();
						} catch (InterruptedException x) {
						}
					}
				}
			}
		}

		private void connect() throws IOException {
			synchronized (connected) {
				// Waits out the rest of the one-second gap, then rechecks connected since it can
				// change while the monitor is released; the attempt time is stamped before
				// connecting, so failed attempts also count.
				long interval = System.currentTimeMillis() - last_conn_try;
				if (interval < 1000) // 限制Host最小重连间隔为1秒钟
					try {
						connected.wait(1000 - interval);
					} catch (InterruptedException x) {
					}
				if (connected.isFalse()) {
					last_conn_try = System.currentTimeMillis();
					if (link != null)
						link.close();
					Host.this.link = new Link(ip, port);
					if (login != null) {
						// A Reloadable login is replaced by the object CachedClassLoader.reload
						// returns before each login.
						if (login instanceof Reloadable) {
							synchronized (login) {
								login = (HostLogin) CachedClassLoader.reload((Reloadable) login);
							}
						}
						try {
							login.doLogin(link);
						} catch (IOException e) {
							link.close();
							throw e;
						}
					}
					wrap(link);
				}
			}
		}

		public String getWorkName() {
			return "Host[" + name + "]维护进程";
		}
	}
}
