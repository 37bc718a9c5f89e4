/*
 * Accepts TCP connections in a loop that runs as a task on the shared thread pool. Each socket is
 * wrapped in a Link and handed to a dispatcher task, which asks the router for a User and passes
 * the link to user.wrap(), or closes it if none is returned. The router is either a configured
 * UserRouter class, built and given field values from XML, or the listener itself, which routes
 * every link to one default username. ListenerContainer calls configure() before open(); with no
 * router set, dispatch fails and each accepted link is closed.
 */
package com.dallanex.v2;

import com.dallanex.exception.ConfigException;
import com.dallanex.exception.RouterAttrException;
import com.dallanex.util.Log4j;
import com.dallanex.util.XmlNode;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

/**
 * 监听器<br />
 * <b>注意：</b>如果连接端口不是用此类监听端口获得 需要调用User.wrap()方法启动纳入处理
 * 
 */
public class Listener implements UserRouter, WorkIntf {
	private static final Log4j log = new Log4j();

	/**
	 * Keyed by the constructor's port argument; passing 0 binds an ephemeral port, so getPort()
	 * can differ from that key.
	 */
	private static final Hashtable<Integer, Listener> listenerTable = new Hashtable<Integer, Listener>();

	private final int port;

	private final ServerSocket serverSock;

	private UserRouter router = null;

	private String username = null;

	/**
	 * Starts true so the first open() proceeds; volatile because run() polls it on a pool thread
	 * while close() runs elsewhere.
	 */
	private volatile boolean closed = true;

	public Listener(int port) throws ConfigException {
		try {
			serverSock = new ServerSocket(port);
			// getLocalPort() gives the port actually bound.
			this.port = serverSock.getLocalPort();
		} catch (BindException e) {
			throw new ConfigException("端口[" + port + "]已经被占用");
		} catch (IOException e) {
			throw new ConfigException(e);
		}
		listenerTable.put(port, this);
	}

	public static Listener getListener(int port) {
		return listenerTable.get(port);
	}

	/**
	 * 开启监听
	 */
	public void open() {
		// A second open() while already running does nothing.
		if (!closed) {
			return;
		} else {
			closed = false;
		}
		ThreadsPool.getInstance().doWork(this);
		log.info("Listener[", port, "] load.");
	}

	/**
	 * 关闭监听
	 */
	public void close() {
		// Closing the server socket makes a blocked accept() throw; run() sees closed set and
		// skips the warning.
		if (closed && serverSock.isClosed()) {
			return;
		} else {
			closed = true;
		}
		try {
			serverSock.close();
		} catch (IOException e) {
		}
		listenerTable.remove(port);
		log.info("Listener[", port, "] close.");
	}

	public String getWorkName() {
		return "端口[" + port + "]监听进程";
	}

	public void run() {
		while (!closed) {
			try {
				Socket sock = serverSock.accept();
				// Routing runs as its own pool task, so a slow router cannot stall the accept
				// loop.
				_Dispatcher d = new _Dispatcher(new Link(sock));
				ThreadsPool.getInstance().doWork(d);
			} catch (IOException e) {
				if (!closed) {
					log.warn(e);
				}
			} catch (RuntimeException e) {
				log.error(e);
			}
		}
	}

	/**
	 * 获得当前监听的端口
	 */
	public int getPort() {
		return port;
	}

	/**
	 * 设置一个用户路由器
	 * 
	 * @param userRouter
	 *            可为null 表示发起路由者是自己
	 */
	public void setUserRouter(UserRouter userRouter) {
		// null selects this listener's own routeTo(), which uses the default username.
		if (userRouter == null) {
			userRouter = this;
		}
		if (router != userRouter) {
			router = userRouter;
			if (userRouter != this) {
				log.debug("Listener[", port, "].Router.class: ",
						router.getClass().getName());
			}
		}
	}

	/**
	 * 设置一个默认用户名 此时将会无视UserRouter
	 * 
	 * @param username
	 */
	public void setDefaultUsername(String username) throws ConfigException {
		// Forces self-routing; the name is checked against User.getUser() only when it differs
		// from the current one, and an undefined name throws without changing it.
		router = this;
		if (this.username == null || this.username.equals(username) == false) {
			User user = User.getUser(username);
			if (user == null) {
				throw new ConfigException("User[" + username + "]没有定义");
			} else {
				this.username = username;
			}
			log.debug("Listener[", port, "]自动路由到用户[", username, "]");
		}
	}

	/**
	 * Reuses the current router when its class name matches the Router class attribute, otherwise
	 * loads a new instance. Each complete Parameter name/value pair is then set as a field. A
	 * missing Router node or class attribute falls back to the node's username attribute; with
	 * neither, ConfigException is thrown.
	 */
	protected void configure(XmlNode node) throws ConfigException {
		
		UserRouter router = this.router;
		String username = null;
		
		try {
			// 加载路由者类进程
			if (!node.hasChildNode("Router")) {
				throw new RouterAttrException();
			}
			
			XmlNode nodeRouter = node.getChildNode("Router");
			if (!nodeRouter.hasAttribute("class")) {
				throw new RouterAttrException();
			}
			
			String routerClass = nodeRouter.getAttribute("class");
			// 根据配置的路由器对象类，判断当前使用的对象是否和该类一致
			// 不一致则装载实例化，否则，获取之前的实例对象
			if (this.router == null 
				|| !this.router.getClass().getName().equals(routerClass)) {
				try {
					router = (UserRouter) CachedClassLoader
							.newInstance(routerClass);
				} catch (Exception e) {
					throw new ConfigException(e);
				}
			}
			// 如果路由器对象中有字段设置，设置之
			if (nodeRouter.hasChildNode("Parameters")) {
				XmlNode nodeParas = nodeRouter.getChildNode("Parameters");
				
				int n = nodeParas.getChildNodeLength("Parameter");
				for (int i = 0; i < n; i++) {
					XmlNode nodePara = nodeParas.getChildNode("Parameter", i);
					if (nodePara.hasAttribute("name")
							&& nodePara.hasAttribute("value")) {
						String pname = nodePara.getAttribute("name");
						String pvalue = nodePara.getAttribute("value");
						CachedClassLoader.setField(router, pname, pvalue);
					}
				}
			}
		} catch (RouterAttrException e) {
			// 如果没有指定路由用户名，则抛出异常退出
			if (!node.hasAttribute("username")) {
				throw new ConfigException("没有指定Router或username");
			} else {
				// 如果指定了路由用户名，则将路由设置改用自己的方法
				username = node.getAttribute("username");
				if (router != this) {
					router = this;
				}
			}
		}
		// 设置路由方法
		if (router == this) {
			setDefaultUsername(username);
		} else {
			setUserRouter(router);
		}
	}
	
	/**
	 * For a Reloadable router, CachedClassLoader.reload may return a fresh instance, which
	 * replaces the stored one under the old instance's lock.
	 */
	private UserRouter getRouter() {
		if (router instanceof Reloadable) {
			synchronized (router) {
				router = (UserRouter) CachedClassLoader.reload((Reloadable) router);
			}
		}
		
		return router;
	}

	/**
	 * 路由消息分发者
	 */
	private class _Dispatcher implements WorkIntf {
		private final Link link;

		public _Dispatcher(Link link) {
			this.link = link;
		}

		public void run() {
			try {
				UserRouter userRouter = getRouter();
				// The 10-second read timeout is set before routing, so a router reading from the
				// link cannot block forever.
				link.setTimeout(10);
				User user = userRouter.routeTo(link);
				if (user == null) {
					link.close();
					return;
				}
				user.wrap(link);
			} catch (IOException e) {
				link.close();
				log.warn(e);
			} catch (RuntimeException e) {
				link.close();
				log.error(e);
			}
		}

		public String getWorkName() {
			return "Link[" + link + "]路由进程";
		}
	}

	/**
	 * Used when this listener is its own router: ignores the link and returns the default user. It
	 * throws IOException if that user is undefined, which makes the dispatcher close the link.
	 */
	public User routeTo(Link link) throws IOException {
		User user = User.getUser(username);
		if (user == null) {
			log.warn("User[", username, "]没有定义");
			throw new IOException("User[" + username + "]没有定义");
		} else {
			return user;
		}
	}
}
