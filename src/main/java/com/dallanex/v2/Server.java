/*
 * Starts the server from an XML configuration file, builds the thread pool, links, users, hosts,
 * cache, listeners, timers and admin access from it, and rebuilds them whenever that file or the
 * host alias file changes. main constructs the single instance, which publishes itself for
 * getInstance, registers it as a shutdown hook, then polls both files' modification times every
 * second and calls configure again on a change. On JVM exit run closes the components and waits
 * for the thread pool to go idle.
 */
package com.dallanex.v2;

import com.dallanex.exception.ConfigException;
import com.dallanex.util.Log4j;
import com.dallanex.util.SAXmlDecoder;
import com.dallanex.util.XmlNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * 服务器主类
 */
public class Server
implements Runnable
{
	private static final Log4j log = new Log4j();
	/**
	 * Set as the constructor's first step, so getInstance already returns this server while
	 * configure runs.
	 */
	private static Server instance = null;
	/** 用户队列容器 */
	private final UserContainer userContainer = new UserContainer();
	/** 主机队列容器 */
	private final HostContainer hostContainer = new HostContainer();
	/** 监听管理器 */
	private final ListenerContainer listenerContainer = new ListenerContainer();
	/** 连接管理器 */
	private final LinkContainer linkContainer = new LinkContainer();
	/** 管理用户容器 */
	private final AdministratorContainer adminContainer = new AdministratorContainer();
	/** 服务器的名称 */
	private final String svrName;
	/** 服务器的完整名称 */
	private final String fullname;
	/** 服务器配置文件名 */
	private final String xmlFile;
	/** 服务器配置文件更新时间 */
	private long xmlLastModify = 0;
	/** 服务器别名表文件名 */
	private String namesFile = "names.ini";
	/** 服务器别名表文件更新时间 */
	private long namesLastModify = 0;
	/** 线程池管理工具 */
	private ThreadsPool threadsPool = null;
	/** 消息缓存容器 */
	private Cache cache = null;
	/** 服务器定时器 */
	private TickServer tickServer = null;
	/** 管理连接监听器 */
	private Listener adminListener = null;
	/** 系统扩展钩子 */
	private ServerHook hook = null;

	/** 获取Server唯一实例的方法 */
	public static Server getInstance()
	{
		return instance;
	}

	/**
	 * 构造方法
	 */
	Server(final File xml)
	throws Exception
	{
		instance = this;
		this.xmlFile = xml.getAbsolutePath();
		final String filename = xml.getName();
		// The name is the file name minus its last four characters, e.g. server.xml gives server,
		// which prefixes the .pid and .admin.port files and is passed to Cache.
		svrName = filename.substring(0, filename.length()-4);

		//如果与本服务器同名的进程异常退出，
		//则需要删除pid文件
		final File pfile = new File( svrName+".pid" );
		// A pid file left by an earlier process is only marked for deletion at JVM exit.
		if( pfile.exists() )
			pfile.deleteOnExit();

		final XmlNode serverNode = configure(xml);
		//服务器名称
		if( serverNode.hasAttribute("name") )
			fullname = serverNode.getAttribute("name");
		else fullname = "noname";

		//扩展
		if( serverNode.hasChildNode("Hook") )
		{
			final XmlNode hookNode = serverNode.getChildNode("Hook");
			final String hookClass = hookNode.getAttribute("class");
			// The hook class is instantiated by name and onStartup runs after the first configure;
			// run calls onShutdown before anything else is closed.
			if( hookClass != null )
			{
				hook = (ServerHook)CachedClassLoader.newInstance(hookClass);
				hook.onStartup();
			}
		}
	}

	Administrator getAdministrator(final String username)
	{
		return adminContainer.getAdministrator(username);
	}

	public User getUser(final String username) throws ConfigException
	{
		return userContainer.getUser(username);
	}

	public Host getHost(final String hostname) throws ConfigException
	{
		return hostContainer.getHost(hostname);
	}

	public String getName()
	{
		return svrName;
	}

	/**
	 * 读取配置文件并配置各个组件
	 */
	XmlNode configure(final File file)
	throws ConfigException, ParserConfigurationException, SAXException, IOException
	{
		final FileInputStream fis = new FileInputStream(file);
		final SAXmlDecoder xmlDec = new SAXmlDecoder();
		try
		{
			xmlDec.decode(fis);
		}
		finally
		{
			fis.close();
		}
		final XmlNode topNode = xmlDec.getTopNode();
		// configure serves both startup and reload: the pool and cache are created once and
		// reconfigured later, and an absent section is configured with an empty node so removing
		// it from the file clears the old settings.
		if( threadsPool == null )
			threadsPool = new ThreadsPool();
		if( topNode.hasChildNode("Threads") )
			threadsPool.configure( topNode.getChildNode("Threads") );

		//首先配置软连接
		if( topNode.hasChildNode("Links") )
			linkContainer.configure( topNode.getChildNode("Links") );
		else	linkContainer.configure(new XmlNode("Links"));
		//再配置用户
		if( topNode.hasChildNode("Users") )
			userContainer.configure( topNode.getChildNode("Users") );
		else	userContainer.configure(new XmlNode("Users"));
		//然后配置消息队列主机和别名表
		if( topNode.hasChildNode("Hosts") )
			hostContainer.configure( topNode.getChildNode("Hosts") );
		else	hostContainer.configure(new XmlNode("Hosts"));

		//记录别名表文件及其更新时间
		namesFile = hostContainer.getNamesFile();
		// Stored for main's polling loop, which reloads when the alias file is newer than this
		// time.
		namesLastModify = hostContainer.getNamesLastModify();

		if( cache == null )
			cache = new Cache(svrName);
		if( topNode.hasChildNode("Cache") )
			cache.configure( topNode.getChildNode("Cache") );
		else	cache.configure(new XmlNode("Cache"));

		//配置监听程序
		if( topNode.hasChildNode("Listeners") )
			listenerContainer.configure( topNode.getChildNode("Listeners") );
		else	listenerContainer.configure(new XmlNode("Listeners"));

		//配置定时程序
		if( topNode.hasChildNode("Ticks") )
		{
			// A timer server is only created when a Ticks section exists; one already running
			// whose section was removed gets an empty configuration instead.
			if( tickServer == null )
				tickServer = new TickServer();
			tickServer.configure( topNode.getChildNode("Ticks") );
		}
		else if( tickServer != null )
			tickServer.configure(new XmlNode("Ticks"));

		//配置管理员队列
		XmlNode adminNode = topNode.getChildNode("Admin");
		adminContainer.configure( adminNode!=null ?
			adminNode.getChildNode("Administrators") : null );
		//配置管理端口
		int adminPort = 0;
		if( adminNode!=null && adminNode.hasAttribute("port"))
		{
			// A non-numeric port throws NumberFormatException and aborts the reload before
			// xmlLastModify is updated.
			adminPort = Integer.parseInt(adminNode.getAttribute("port"));
		}
		//配置管理监听
		if( this.adminListener == null || (adminPort!=0 && adminPort!=this.adminListener.getPort()))
		{
			Listener adminListener = new Listener(adminPort);
			adminListener.setUserRouter(new ServerAdmin());
			adminListener.open();
			log.info("AdminPort: ", adminListener.getPort());
			final File f = new File(svrName+".admin.port");
			final PrintWriter out = new PrintWriter(new FileWriter(f));
			out.print(adminListener.getPort());
			out.close();
			f.deleteOnExit();
			if( this.adminListener != null )
				this.adminListener.close();
			this.adminListener = adminListener;
		}
		// Recorded last, so a configure that throws keeps the old time and a changed XML file is
		// tried again on the next poll.
		xmlLastModify = file.lastModified();
		return topNode;
	}

	public void run()
	{
		//用于系统退出时处理资源
		if( hook != null ) hook.onShutdown();
		//关闭定时任务, 等待中的执行不再进行
		if( tickServer != null )
			try{ tickServer.configure(new XmlNode("Ticks")); }
			catch ( ConfigException e ){}
		// Components close after the timers are emptied, then the loop below polls every 500 ms
		// until the thread pool reports all threads idle.
		listenerContainer.close();
		cache.close();
		hostContainer.close();
		userContainer.close();
		adminContainer.close();
		adminListener.close();
		while( !threadsPool.isAllIdle() )
			try{ Thread.sleep(500); }
			catch ( InterruptedException e ){}
		log.info("服务器[", fullname, "] shutdown.");
	}

	/**
	 * 主方法
	 */
	public static void main(String[] args)
	{
		String xmlFile;
		// With no argument server.xml is used; an argument without .xml gets it appended, e.g.
		// prod becomes prod.xml.
		if( args.length == 0 )
			xmlFile = "server.xml";
		else
			xmlFile = args[0].endsWith(".xml")?args[0]:args[0]+".xml";
		final File file = new File(xmlFile);
		final Server server;
		try
		{
			server = new Server(file);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			log.error(e);
			// A failed startup ends the process with status 1.
			System.exit(1);
			return;
		}
		final Thread sh = new Thread(server);
		sh.setName("ShutDowning");
		Runtime.getRuntime().addShutdownHook(sh);
		log.info("服务器[", server.fullname, "] startup.");
		// Loops until the JVM exits, which runs the shutdown hook; a file that does not exist
		// reports 0 from lastModified and so never triggers a reload.
		while(true)
		{
			try{Thread.sleep(1000);}catch(InterruptedException e){}
			final File newXmlFile = new File(server.xmlFile);
			final File newNamesFile = new File(server.namesFile);
			if( newXmlFile.lastModified()>server.xmlLastModify
			||  newNamesFile.lastModified()>server.namesLastModify)
			{
				log.debug("配置文件更新...");
				try
				{
					server.configure(newXmlFile);
					log.debug("配置文件更新完成");
				}
				catch(Exception e)
				{
					log.warn("配置文件更新失败!");
					log.warn(e);
				}
			}
		}
	}
}
