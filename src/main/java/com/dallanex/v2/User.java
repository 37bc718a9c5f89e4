/*
 * Represents a client account on top of the link wrapper, with an optional password and a set of
 * allowed IP addresses that are loaded from XML and checked by verifyPassword and verifyIP. A null
 * password, or an empty IP set, turns that check off. The IP set is guarded by its own monitor for
 * replacement, additions, removals and checks.
 */
package com.dallanex.v2;

import com.dallanex.exception.ConfigException;
import com.dallanex.exception.VerifyException;
import com.dallanex.util.Log4j;
import com.dallanex.util.XmlNode;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * 代表一个客户。
 */
public class User extends LinkWrap {

	private static final Log4j log = new Log4j();
	private String password = null;
	private Set<String> setIP = new HashSet<String>();

	public User(String name) {
		super(name);
		log.info("User[", name, "] load.");
	}

	public static User getUser(String name) {
		// Looks the user up in the shared linkTable under the key "User." followed by the name.
		return (User) linkTable.get("User." + name);
	}

	public void setPassword(String password) {
		// Assigns and logs a masked message only when the value actually changes, including
		// changes to or from null.
		if ((this.password != password) && 
			(((this.password != null) && (password == null)) || 
				((this.password == null) && (password != null)) || 
				(!this.password.equals(password)))) {
			this.password = password;
			log.debug("User[", this.name, "].password: ", "******");
		}
	}

	public void setPermitIPs(Set<String> setIP) {
		// The two loops only log differences; the set is replaced afterwards under the lock.
		for (Iterator<String> it = this.setIP.iterator(); it.hasNext();) {
			String ip = it.next();
			if (!setIP.contains(ip))
				log.debug("User[", this.name, "].IP: -", ip);
		}

		for (Iterator<String> it = setIP.iterator(); it.hasNext();) {
			String ip = it.next();
			if (!this.setIP.contains(ip))
				log.debug("User[", this.name, "].IP: +", ip);
		}

		synchronized (this.setIP) {
			this.setIP.clear();
			this.setIP.addAll(setIP);
		}
	}

	public void addPermitIP(String ip) {
		synchronized (this.setIP) {
			if (!this.setIP.contains(ip)) {
				this.setIP.add(ip);
				log.debug("User[", this.name, "].IP: +", ip);
			}
		}
	}

	public void removePermitIP(String ip) {
		synchronized (this.setIP) {
			if (this.setIP.contains(ip)) {
				this.setIP.remove(ip);
				log.debug("User[", this.name, "].IP: -", ip);
			}
		}
	}

	public void verifyPassword(String password) throws VerifyException {
		// With no password configured, any password is accepted.
		if ((this.password != null) && (!this.password.equals(password)))
			throw new VerifyException("0001", "用户口令不正确");
	}

	public void verifyIP(String ip) throws VerifyException {
		synchronized (this.setIP) {
			// An empty set admits every address; otherwise ip must equal one of the stored address
			// strings exactly.
			if ((this.setIP.size() > 0) && (!this.setIP.contains(ip)))
				throw new VerifyException("0002", "用户IP[" + ip + "]未授权");
		}
	}

	public void close() {
		super.close();
		log.info("User[", this.name, "] close.");
	}

	protected void configure(XmlNode node) throws ConfigException {
		if (node.hasChildNode("Link")) {
			super.configure(node.getChildNode("Link"));
		} else {
			super.configure((XmlNode) null);
		}

		// A blank password attribute becomes null, which disables the password check.
		String password = node.getAttribute("password");
		if ((password != null) && (password.trim().length() == 0)) {
			password = null;
		}
		Set<String> setIP = new HashSet<String>();
		if (node.hasAttribute("ip")) {
			String avalue = node.getAttribute("ip");
			try {
				// Entries are resolved with InetAddress.getByName and stored as address text, so a
				// host name is stored as the address it resolves to, and an unresolvable entry
				// fails the configuration.
				InetAddress ia = InetAddress.getByName(avalue);
				String ip = ia.getHostAddress();
				setIP.add(ip);
			} catch (UnknownHostException e) {
				throw new ConfigException(e);
			}
		}
		if (node.hasChildNode("IPs")) {
			XmlNode nodeIPs = node.getChildNode("IPs");
			int n = nodeIPs.getChildNodeLength("IP");
			for (int i = 0; i < n; i++) {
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

		// The IP set and password are applied only after every entry has resolved, although the
		// link part has already been configured.
		setPermitIPs(setIP);
		setPassword(password);
	}
}
