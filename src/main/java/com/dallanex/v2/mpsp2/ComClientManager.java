package com.dallanex.v2.mpsp2;

import com.dallanex.exception.ConfigException;
import com.dallanex.util.BooleanBuffer;
import com.dallanex.util.Log4j;
import com.dallanex.util.SAXmlDecoder;
import com.dallanex.util.XmlNode;
import com.dallanex.util.XmlTopNode;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>服务终端接口</p>
 */
public class ComClientManager {
	
	private static final Log4j log =new Log4j();
	
	private static final String[] classPaths
		= System.getProperty("java.class.path", "classes").split(System.getProperty("path.separator", ";"));
	
	private static final HashMap<String, ComClient> pool = new HashMap<String, ComClient>();
	
	private static BooleanBuffer inited = new BooleanBuffer(false);
	
	private static String config_file;
	
	private static long config_lastmodify;
	
	private static String clientName;
	
	private static String xmlEncoding = "GB2312";

	/** 参数文件读取</br>
	 * <b>注意:</b>自动加载 {@link ConfigUpdater ConfigUpdater}
	 * @throws ConfigException 
	 */
	public static void loadConfig() throws ConfigException {
		loadConfig(ComConfig.CLIENT_CONFIG_FILE);
	}
	
	/** 参数文件读取</br>
	 * <b>注意:</b>同步写入常驻参数
	 * @throws ConfigException 
	 */
	public static void loadConfigSync() throws ConfigException {
		loadConfigSync(ComConfig.CLIENT_CONFIG_FILE);
	}
	
	/**
	 * 参数文件读取
	 * @param config_file
	 * @throws ConfigException
	 */
	public static void loadConfig(String config_file) throws ConfigException {
		// Only the first successful call loads anything. Later calls return at once until
		// shutdown() clears the flag.
		synchronized(inited) {
			if(inited.isTrue()) {
				return;
			}
			File file = null;
			// Index 0 tries the name as given. Each later index tries one class path entry. For
			// example, with class path "a:b" this tries the name, then a/name, then b/name, and
			// finally the system resource.
			for(int i= 0; i<= classPaths.length; i++) {
				String filename;
				if(i == 0) {
					filename = config_file;
				} else {
					filename = classPaths[i-1]+'/'+config_file;
				}
				file = new File(filename);
				if(file.exists()) {
					ComClientManager.config_file = file.getAbsolutePath();
					break;
				}
			}
			URL url = ClassLoader.getSystemResource(config_file);
			if(ComClientManager.config_file == null && url != null) {
				ComClientManager.config_file = new File(url.getFile()).getAbsolutePath();
			}
			if(ComClientManager.config_file == null) {
				throw new ConfigException("没有找到配置文件: "+config_file);
			}
			configure();
			// The flag is set only after configure() succeeds. A failed load leaves it false and
			// starts no updater thread.
			inited.setTrue();
			new ConfigUpdater().start();
		}
	}
	
	public static void loadConfigSync(String config_file) throws ConfigException {
		// SYNC_OPEN must be set before loading, so that nodes created during the load wait for
		// their connection in open().
		ComConfig.SYNC_OPEN = true;
		loadConfig(config_file);
	}
	
	/**
	 * 取服务终端 ComClient
	 * @return ComClient
	 */
	public static ComClient getComClient(String name) {
		if(inited.isFalse()) {
			throw new RuntimeException("ComClientManager未初始化!");
		}
		ComClient client;
		synchronized(pool) {
			// Pool keys carry the client name as a prefix, so callers pass only the server name.
			client = pool.get(clientName+'.'+name);
		}
		return client;
	}
	
	private static synchronized void configure() throws ConfigException {
		File file = new File(config_file);
		// The file is reloaded only when it is newer than the last load. shutdown() resets the
		// stored time to 0 to force a rebuild.
		if(file.lastModified()<= config_lastmodify) {
			return;
		}
		log.debug("loading ",config_file," ...");
		XmlTopNode topNode;
		try{
			topNode = new SAXmlDecoder().decode(new FileInputStream(file));
			xmlEncoding = topNode.getEncoding();
		}catch(Exception e){
			throw new ConfigException(e);
		}
		// 客户端名称
		if(ComClientManager.clientName == null) {
			// The client name is fixed by the first load. Later edits to the name attribute are
			// ignored.
			ComClientManager.clientName = topNode.getAttribute("name", "noname");
		}
		// 公共配置
		XmlNode confNode = topNode.getChildNode("Config");
		if(confNode != null){
			ComConfig.configure(confNode);
		}
		
		HashMap<String, ComClient> map = new HashMap<String, ComClient>();
		XmlNode cssNode = topNode.getChildNode("ComServers");
		int n = cssNode.getChildNodeLength("ComServer");
		for(int i= 0; i< n; i++) {
			XmlNode csNode = cssNode.getChildNode("ComServer", i);
			String sname = ComClientManager.clientName + '.' + csNode.getAttribute("name");
			// Existing clients are reused by name, so their handlers, open nodes and pending
			// sessions survive a reload.
			ComClient cclient = pool.get(sname);
			if(cclient == null) {
				cclient = new ComClient(sname);
			}
			cclient.configure(csNode);
			map.put(sname, cclient);
		}
		synchronized(pool) {
			Iterator<Map.Entry<String, ComClient>> it = ComClientManager.pool.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry<String, ComClient> eClient = it.next();
				String sname = eClient.getKey();
				ComClient cclient = eClient.getValue();
				// Clients no longer listed in the file are closed before the pool is replaced.
				if(!map.containsKey(sname)) {
					cclient.close();
				}
			}
			ComClientManager.pool.clear();
			ComClientManager.pool.putAll(map);
		}
		log.debug(config_file," loaded.");
		ComClientManager.config_lastmodify = file.lastModified();
	}
	
	/**
	 * 关闭所有服务终端接口
	 */
	public static synchronized void shutdown() {
		ComClientManager.inited.setFalse();
		for(ComClient cc :ComClientManager.pool.values()) {
			cc.close();
		}
		ComClientManager.pool.clear();
		// 再次加载时重新建立服务终端
		ComClientManager.config_lastmodify = 0L;
	}
	
	/**
	 * <p>自动配置服务线程</p>
	 * <p>进行服务配置的自动更新</p>
	 */
	private static class ConfigUpdater extends Thread {
		public ConfigUpdater() {
			super.setName("CongUpdt");
			super.setDaemon(true);
		}
		public void run() {
			// The file is checked about once a second while the manager is initialised. Reload
			// errors are logged and the thread keeps running.
			for(;inited.isTrue();) {
				try {
					Thread.sleep(1000);
				} catch(InterruptedException e) {}
				if(inited.isFalse()) {
					break;
				}
				try {
					ComClientManager.configure();
				} catch(Exception e) {
					log.warn(e);
				}
			}
		}
	}
	
	/** 返回当前使用的XML编码
	 * @return java.lang.String
	 */
	public static String getXmlEncoding() {
		return ComClientManager.xmlEncoding;
	}
}
