package com.dallanex.v2.mpsp2;

import com.dallanex.exception.ConfigException;
import com.dallanex.util.Log4j;
import com.dallanex.util.SAXmlDecoder;
import com.dallanex.util.XmlNode;
import com.dallanex.util.XmlTopNode;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.HashMap;

public class ComClientManager {
    private static final Log4j log = new Log4j();
    private static final String[] classPaths = System.getProperty("java.class.path", "classes").split(System.getProperty("path.separator", ";"));
    private static final HashMap<String, ComClient> pool = new HashMap<String, ComClient>();

    /**
     * 加载comclient.xml，并建立连接
     * @throws ConfigException 配置错误
     */
    public static void loadConfig() throws ConfigException {
        loadConfig(ComConfig.CLIENT_CONFIG_FILE);
    }

    /**
     * 加载comclient.xml,并建立连接(同步方式,连接建立之后才返回)
     * @throws ConfigException 配置错误
     */
    public static void loadConfigSync() throws ConfigException {
        loadConfigSync(ComConfig.CLIENT_CONFIG_FILE);
    }

    /**
     * 加载配置文件，并建立连接
     * @param config_file 配置文件名，包括路径
     * @throws ConfigException 配置错误
     */
    public static void loadConfig(String config_file) throws ConfigException {
        File configFile = getConfigFile(config_file);
        XmlTopNode topNode = null;
        try {
            topNode = new SAXmlDecoder().decode(new FileInputStream(configFile));
        } catch (Exception e) {
            throw new ConfigException(e);
        }
        XmlNode confNode = topNode.getChildNode("Config");
        ComConfig config = ComConfig.configure(confNode);
        config.setEncoding(topNode.getEncoding());
        HashMap<String, ComClient> map = new HashMap<String, ComClient>();
        XmlNode cssNode = topNode.getChildNode("ComServers");
        final int n = cssNode.getChildNodeLength("ComServer");
        boolean reload = false;
        for (int i = 0; i < n; i++) {
            XmlNode csNode = cssNode.getChildNode("ComServer", i);
            String sname = csNode.getAttribute("name");
            ComClient cclient = pool.get(sname);
            if (cclient == null) {
                cclient = new ComClient(sname, config);
            }
            if (configFile.lastModified() > cclient.getConfig_lastmodify()) {
                cclient.setConfig_lastmodify(configFile.lastModified());
                cclient.setConfig_file(config_file);
                reload = true;
            }
            cclient.configure(csNode);
            map.put(sname, cclient);
        }
        ComClientManager.pool.putAll(map);
        new ConfigUpdater().start();
    }

    //寻找配置文件
    protected static File getConfigFile(String config_file) throws ConfigException {
        File file = null;
        for (int i = 0; i <= classPaths.length; i++) {
            String filename = null;
            if (i == 0) {
                filename = config_file;
            } else {
                filename = classPaths[i - 1] + "/" + config_file;
            }
            file = new File(filename);
            if (file.exists()) {
                break;
            }
        }
        if (file == null || !file.exists()) {
            URL url = ClassLoader.getSystemResource(config_file);
            if (url == null) {
                throw new ConfigException("没有找到配置文件: " + config_file);
            }
            file = new File(url.getFile());
        }
        return file;
    }

    /**
     * 加载配置文件，并建立连接(同步方式,连接建立之后才返回)
     * @param config_file 配置文件名，包括路径
     * @throws ConfigException 配置错误
     */
    public static void loadConfigSync(String config_file) throws ConfigException {
        ComConfig.SYNC_OPEN = true;
        loadConfig(config_file);
    }

    /**
     * 根据通信服务名称获得ComClient
     * @param name comclient.xml中定义的通信服务名称
     * @return 连接池对象
     */
    public static ComClient getComClient(String name) {
        synchronized (pool) {
            return (ComClient) pool.get(name);
        }
    }

    private static void configure() throws ConfigException {
    }

    /**
     * 关闭底层通讯服务
     */
    public static void shutdown() {
        for (ComClient cc : pool.values()) {
            cc.close();
        }
        pool.clear();
    }

    private static class ConfigUpdater extends Thread {
        public ConfigUpdater() {
            this.setName("CongUpdt");
            this.setDaemon(true);
        }

        public void run() {
            try {
                ComClientManager.configure();
            } catch (Exception e) {
                log.warn(e);
            }
        }
    }
}
