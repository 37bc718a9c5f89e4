/*
 * Keeps the configured users by name and rebuilds them from XML. Users already in the map are
 * reused and reconfigured, and new ones are created from the user's class, the container's class,
 * or plain User. If any user fails, the users newly created in this pass are closed and the
 * existing map is left unchanged. On success, users missing from the new config are closed and the
 * map is swapped under its lock.
 */
package com.dallanex.v2;

import com.dallanex.exception.ConfigException;
import com.dallanex.util.XmlNode;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 客户容器。
 */
public class UserContainer {

	private static UserContainer instance = null;
	private HashMap<String, User> userMap = new HashMap<String, User>();

	public UserContainer() {
		// getInstance returns the most recently constructed container, or null before any.
		instance = this;
	}

	public static UserContainer getInstance() {
		return instance;
	}

	public void configure(XmlNode node) throws ConfigException {
		HashMap<String, User> map = new HashMap<String, User>();
		Constructor c = null;
		if (node.hasAttribute("class")) {
			String className = node.getAttribute("class");
			try {
				// The class must provide a public constructor taking the user name as a String.
				c = new CachedClassLoader().loadClass(className).getConstructor(String.class);
			} catch (Exception e) {
				throw new ConfigException(e);
			}
		}

		int n = node.getChildNodeLength("User");
		
		try {
			for (int i = 0; i < n; i++) {
				XmlNode usrNode = node.getChildNode("User", i);
				String name = usrNode.getAttribute("name");
				if (name == null)
					throw new ConfigException("第[" + (i + 1) + "]个User没有指定name");
				User user = userMap.get(name);
				if (user == null) {
					Constructor constructor = c;
					if (usrNode.hasAttribute("class")) {
						String className = usrNode.getAttribute("class");
						try {
							constructor = new CachedClassLoader().loadClass(className).
								getConstructor(String.class);
						} catch (Exception e) {
							throw new ConfigException(e);
						}
					}
					if (constructor == null) {
						user = new User(name);
					}
					else
						try {
							user = (User) constructor.newInstance(name);
						} catch (Exception e) {
							throw new ConfigException(e);
						}
				}
			
				try {
					user.configure(usrNode);
				} catch (ConfigException e) {
					// Only a user created in this pass is closed here; a reused user stays open.
					if (userMap.get(name) != user)
						user.close();
					throw e;
				}
				map.put(name, user);
			}
		} catch (ConfigException e) {
			// 关闭本次新建的User
			for (User user : map.values()) {
				// A new user that failed has already been closed above; this loop closes the new
				// users that had configured successfully.
				if (!userMap.containsValue(user))
					user.close();
			}
			throw e;
		}
		
		synchronized (userMap) {
			for (Iterator<Map.Entry<String, User>> it = userMap.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, User> eUser = it.next();
				String username = eUser.getKey();
				User user = eUser.getValue();
				if (!map.containsKey(username)) {
					user.close();
				}
			}
			
			userMap.clear();
			userMap.putAll(map);
		}
	}

	public User getUser(String name) throws ConfigException {
		synchronized (userMap) {
			User user = userMap.get(name);
			if (user == null) {
				// An unknown name is a configuration error rather than a null result.
				throw new ConfigException("User[" + name + "]没有定义");
			}
			return user;
		}
	}

	public int size() {
		return userMap.size();
	}

	public Iterator<User> iterator() {
		return new UserIterator();
	}

	public void close() {
		for (Iterator<Map.Entry<String, User>> it = userMap.entrySet()
				.iterator(); it.hasNext();) {
			Map.Entry<String, User> eUser = it.next();
			User user = eUser.getValue();
			user.close();
		}
	}

	private class UserIterator implements Iterator<User> {

		private Iterator<User> it;

		public UserIterator() {
			this.it = userMap.values().iterator();
		}

		public boolean hasNext() {
			return this.it.hasNext();
		}

		public User next() {
			return this.it.next();
		}

		public void remove() {
			// Removes the user from the underlying map directly.
			this.it.remove();
		}
	}
}
