/*
 * Reconciles the running Listener set with a configuration node, keyed by port string. A port
 * already present is reconfigured in place. A new port gets a Listener from an int-port
 * constructor, taken from the child's class attribute, the parent's, or plain Listener; it is
 * configured, then opened. If any child throws ConfigException, listeners created in this pass are
 * closed and the old set stays. On success, ports absent from the new config are closed and the
 * map is replaced.
 */
package com.dallanex.v2;

import com.dallanex.exception.ConfigException;
import com.dallanex.util.XmlNode;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 监听管理者
 *
 */
public class ListenerContainer {

	private static ListenerContainer instance = null;
	
	private HashMap<String, Listener> listenerMap = new HashMap<String, Listener>();

	
	public ListenerContainer() {
		instance = this;
	}

	public static ListenerContainer getInstance() {
		return instance;
	}
	
	@SuppressWarnings("unchecked")
	public void configure(XmlNode node) throws ConfigException {
		HashMap<String, Listener> map = new HashMap<String, Listener>();
		Constructor constructor = null;
		if (node.hasAttribute("class")) {
			String className = node.getAttribute("class");
			try {
				// Default constructor for children without their own class attribute; it must
				// accept a single int port.
				constructor = new CachedClassLoader().loadClass(className).getConstructor(int.class);
			} catch (Exception e) {
				throw new ConfigException(e);
			}
		}
		
		//初始化监听器，如果已经有同样port的，则重新加载，否则建立新的实例化
		try {
			int n = node.getChildNodeLength("Listener");
			for (int i = 0; i < n; i++) {
				XmlNode lisNode = node.getChildNode("Listener", i);

				// Get port.
				String sPort = lisNode.getAttribute("port");
				if (sPort == null) {
					throw new ConfigException("第[" + (i + 1) + "]个Listener没有指定port");
				}
			
				int port = Integer.parseInt(sPort);
				// Ports such as "0" or "-1" are rejected.
				if (port <= 0) {
					throw new ConfigException("非法端口[" + sPort + "]");
				}
			
				// Matches on the attribute text exactly, so "80" and "080" are different keys.
				Listener listener = listenerMap.get(sPort);
				if (listener == null) {
				
					Constructor c = constructor;
					// 动态创建新的Listener
					if (lisNode.hasAttribute("class")) {
						String className = lisNode.getAttribute("class");
						try {
							c = new CachedClassLoader().loadClass(className).getConstructor(int.class);
						} catch (Exception e) {
							throw new ConfigException(e);
						}
					}
				
					if (c == null) {
						listener = new Listener(port); 
					} else {
						try {
							listener = (Listener) c.newInstance(port);
						} catch (Exception e) {
							throw new ConfigException(e);
						}
					}
				
					// A new listener that fails configuration is closed, releasing its port before
					// the error propagates.
					try {
						listener.configure(lisNode);
					} catch (ConfigException e) {
						listener.close();
						throw e;
					}
					listener.open();
				
				} else {
					listener.configure(lisNode);
				}
				map.put(sPort, listener);
			}
		} catch (ConfigException e) {
			// 关闭本次新建的监听
			for (Listener lis : map.values()) {
				// Only listeners not in the previous set are closed; reused ones keep running.
				if (!listenerMap.containsValue(lis))
					lis.close();
			}
			throw e;
		}
		// 清空或销毁不存在的监听对象。
		synchronized(listenerMap) {
			Iterator<Map.Entry<String, Listener>> it = listenerMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Listener> eLis = it.next();
				String port = eLis.getKey();
				Listener lis = eLis.getValue();
				if (!map.containsKey(port)) {
					lis.close();
				}
			}
			// The swap happens after obsolete listeners are closed, under the same lock that
			// getListener() uses.
			listenerMap.clear();
			listenerMap.putAll(map);
		}
	}
	
	/**
	 * 根据监听端口，获取监听对象
	 * @param port
	 * @return
	 */
	public Listener getListener(int port){
		Listener listener = null;
		
		synchronized(listenerMap) {
			// The int is turned back into text, so it matches only keys written without leading
			// zeros.
			listener = listenerMap.get(String.valueOf(port));
		}
		
		return listener;
	}
	
	/**
	 * 关闭所有监听对象。
	 */
	public void close(){
		// Closes every listener but leaves the map entries in place.
		synchronized(listenerMap) {
			Iterator<Map.Entry<String, Listener>> it = listenerMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Listener> eLis = it.next();
				Listener lis = eLis.getValue();
				lis.close();
			}
		}
	}
}
