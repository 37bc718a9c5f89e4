/*
 * Builds and maintains the set of named Host objects from an XML node plus an optional properties
 * file of name=configuration-string entries. configure assembles a new map, reusing existing hosts
 * by name and opening new ones. Only on success does it close hosts that dropped out and replace
 * hostMap's contents under its lock. If any step throws ConfigException, hosts created during that
 * call are closed and the old map stays in place.
 */
package com.dallanex.v2;

import com.dallanex.exception.ConfigException;
import com.dallanex.util.Log4j;
import com.dallanex.util.XmlNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class HostContainer {

	private static final Log4j log = new Log4j();
	private static HostContainer instance = null;

	private HashMap<String, Host> hostMap = new HashMap<String, Host>();
	private String namesFile = "names.ini";
	private long namesLastModify = 0;

	public HostContainer() {
		// Each construction replaces the instance returned by getInstance.
		instance = this;
	}

	public static HostContainer getInstance() {
		return instance;
	}

	public void configure(XmlNode node) throws ConfigException {
		HashMap<String, Host> map = new HashMap<String, Host>();

		if (node.hasAttribute("names-file"))
			this.namesFile = node.getAttribute("names-file");
		else
			this.namesFile = "names.ini";

		// A container-wide class attribute names a Host subclass with a String constructor; a
		// per-host class attribute overrides it for that host.
		Constructor constructor = null;
		if (node.hasAttribute("class")) {
			String className = node.getAttribute("class");
			try {
				constructor = new CachedClassLoader().loadClass(className).getConstructor(String.class);
			} catch (Exception e) {
				throw new ConfigException(e);
			}
		}

		try {
			int n = node.getChildNodeLength("Host");
			for (int i = 0; i < n; i++) {
				XmlNode hostNode = node.getChildNode("Host", i);
				String name = hostNode.getAttribute("name");
				if (name == null)
					throw new ConfigException("第[" + (i + 1) + "]个Host没有指定name");

				// An existing host with the same name is reconfigured in place instead of being
				// recreated or reopened.
				Host host = hostMap.get(name);
				if (host == null) {
					Constructor c = constructor;
					if (hostNode.hasAttribute("class")) {
						String className = hostNode.getAttribute("class");
						try {
							c = new CachedClassLoader().loadClass(className).getConstructor(String.class);
						} catch (Exception e) {
							throw new ConfigException(e);
						}
					}
					if (c == null)
						host = new Host(name);
					else {
						try {
							host = (Host) c.newInstance(name);
						} catch (Exception e) {
							throw new ConfigException(e);
						}
					}
					try {
						host.configure(hostNode);
					} catch (ConfigException e) {
						// A host that fails its own configuration is closed here, since it never
						// reaches map and the outer cleanup would not see it.
						host.close();
						throw e;
					}
					host.open();
				} else {
					host.configure(hostNode);
				}
				map.put(name, host);
			}

			File names = new File(this.namesFile);
			if (names.exists()) {
				try {
					Properties props = new Properties();
					try (FileInputStream in = new FileInputStream(names)) {
						props.load(in);
					}
					Iterator it = props.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry entry = (Map.Entry) it.next();
						String name = (String) entry.getKey();
						String conf = (String) entry.getValue();
						// A names-file entry reuses a host from this pass or the previous map,
						// reconfiguring it from the string form; unmatched names get a plain Host,
						// never the configured subclass.
						Host host = map.containsKey(name) ? map.get(name) : hostMap.get(name);
						if (host == null) {
							host = new Host(name);
							host.configure(conf);
							host.open();
						} else {
							host.configure(conf);
						}
						map.put(name, host);
					}
					this.namesLastModify = names.lastModified();
				} catch (IOException e) {
					throw new ConfigException(e);
				}
			}
		} catch (ConfigException e) {
			// 关闭本次新建的Host
			for (Host host : map.values()) {
				// Hosts also present in the previous map are left open, even if this call already
				// reconfigured them.
				if (!hostMap.containsValue(host))
					host.close();
			}
			throw e;
		}

		synchronized (hostMap) {
			Iterator<Map.Entry<String, Host>> it = hostMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Host> eHost = it.next();
				String hostname = eHost.getKey();
				Host host = eHost.getValue();

				// Hosts absent from the new configuration are closed before the map is replaced.
				if (!map.containsKey(hostname))
					host.close();
			}

			hostMap.clear();
			hostMap.putAll(map);
		}
	}

	public Host getHost(String name) throws ConfigException {
		Host host;
		synchronized (hostMap) {
			host = hostMap.get(name);
			if (host == null)
				throw new ConfigException("Host[" + name + "]没有定义");
		}
		return host;
	}

	public int size() {
		return hostMap.size();
	}

	public Iterator<Host> iterator() {
		return new HostIterator();
	}

	public void close() {
		synchronized (hostMap) {
			Iterator<Map.Entry<String, Host>> it = hostMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Host> eHost = it.next();
				Host host = eHost.getValue();
				host.close();
			}
		}
	}

	private class HostIterator implements Iterator<Host> {

		private Iterator<Host> it;

		public HostIterator() {
			it = hostMap.values().iterator();
		}

		public boolean hasNext() {
			return it.hasNext();
		}

		public Host next() {
			return it.next();
		}

		/**
		 * Removes the entry from hostMap directly, without closing the host or taking its lock.
		 */
		public void remove() {
			it.remove();
		}

	}

	public String getNamesFile() {
		return namesFile;
	}

	public long getNamesLastModify() {
		return namesLastModify;
	}
}
