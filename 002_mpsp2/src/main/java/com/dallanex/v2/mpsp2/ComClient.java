package com.dallanex.v2.mpsp2;

import com.dallanex.exception.ConfigException;
import com.dallanex.util.Log4j;
import com.dallanex.util.XmlNode;
import com.dallanex.v2.Cache;
import com.dallanex.v2.CachedClassLoader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class ComClient {
    private static final Log4j log = new Log4j();
    private String config_file;
    private long config_lastmodify;
    private String clientName;

    String getConfig_file() {
        return config_file;
    }

    void setConfig_file(String config_file) {
        this.config_file = config_file;
    }

    long getConfig_lastmodify() {
        return config_lastmodify;
    }

    void setConfig_lastmodify(long config_lastmodify) {
        this.config_lastmodify = config_lastmodify;
    }

    private ComConfig config = null;

    ComConfig getConfig() {
        return config;
    }

    void setConfig(ComConfig config) {
        this.config = config;
    }
    ComClient.Me me = new ComClient.Me();

    private HashMap<String, Short> userMap = new HashMap<String, Short>();
    private LinkedList<ComClientNode> hostPool = new LinkedList<ComClientNode>();
    private final String name;
    private final Cache cache;  // 请求存储
    private ResponseHandler resHandler;
    private ResponseTimeoutHandler resTimeoutHandler;

    /**
     * 只能被ComClientManager调用
	 * @param name
	 */
	ComClient(String name, ComConfig config) {
        this.name = name;
        this.config = config;
        cache = new Cache(name);
        cache.setTimeout(config.getTxnTimeOut(), new ComSessionTimeoutHandler());
    }

    /**
     * 装载配置信息
     * @param node 配置信息
     * @throws ConfigException 配置错误
     */
    public void configure(XmlNode node) throws ConfigException {
        XmlNode meNode = node.getChildNode("Me");
        this.me.uid = Short.parseShort(meNode.getAttribute("uid"));
        this.me.tid = Byte.parseByte(meNode.getAttribute("tid"));
        this.me.password = meNode.getAttribute("password");
        XmlNode hsNode = node.getChildNode("Handlers");
        RequestHandler reqHandler = null;
        if (hsNode != null && hsNode.hasChildNode("Request")) {
            String clsReqH = hsNode.getChildNode("Request").getString();
            if (clsReqH != null && clsReqH.trim().length() > 0) {
                try {
                    reqHandler = (RequestHandler) CachedClassLoader.newInstance(clsReqH);
                } catch (Exception e) {
                    throw new ConfigException(e);
                }
            }
        }
        if (hsNode != null && hsNode.hasChildNode("Response")) {
            String clsResH = hsNode.getChildNode("Response").getString();
            if (clsResH != null && clsResH.trim().length() > 0) {
                try {
                    this.resHandler = (ResponseHandler) CachedClassLoader.newInstance(clsResH);
                } catch (Exception e) {
                    throw new ConfigException(e);
                }
            }
        }
        if (hsNode != null && hsNode.hasChildNode("OnTimeout")) {
            String clsTimoutH = hsNode.getChildNode("OnTimeout").getString();
            if (clsTimoutH != null && clsTimoutH.trim().length() > 0) {
                try {
                    this.resTimeoutHandler = (ResponseTimeoutHandler) CachedClassLoader.newInstance(clsTimoutH);
                } catch (Exception e) {
                    throw new ConfigException(e);
                }
            }
        }
        XmlNode nsNode = node.getChildNode("Nodes");
        if (nsNode == null) { // 配置中不包含Nodes信息
            return;
        }
        int dys = 5, dyh = 5;
        if (nsNode.hasAttribute("dynamic-sender")) {
            dys = Integer.parseInt(nsNode.getAttribute("dynamic-sender"));
        }
        if (nsNode.hasAttribute("dynamic-handler")) {
            dyh = Integer.parseInt(nsNode.getAttribute("dynamic-handler"));
        }
        int bats = 5, bath = 5;
        if (nsNode.hasAttribute("batch-send")) {
            bats = Integer.parseInt(nsNode.getAttribute("batch-send"));
        }
        if (nsNode.hasAttribute("batch-handle")) {
            bath = Integer.parseInt(nsNode.getAttribute("batch-handle"));
        }
        final int n = nsNode.getChildNodeLength("Node");
        synchronized (hostPool) {
            for (int i = 0; i < n; i++) {
                String hname = this.name + ".node." + i;
                String conf = nsNode.getChildNode("Node", i).getString();
                if (this.hostPool.size() > i) {
                    ComClientNode host = this.hostPool.get(i);
                    host.configure(conf);
                    host.setDynSender(dys);
                    host.setDynHandler(dyh);
                    host.setSendBatch(bats);
                    host.setHandleBatch(bath);
                    host.setRequestHandler(reqHandler);
                } else {
                    ComClientNode host = new ComClientNode(hname, this);
                    host.configure(conf);
                    host.setDynSender(dys);
                    host.setDynHandler(dyh);
                    host.setSendBatch(bats);
                    host.setHandleBatch(bath);
                    host.setRequestHandler(reqHandler);
                    host.open();
                    this.hostPool.add(host);
                }
            }
            for (int i = n; i < this.hostPool.size(); i++) {
                ComClientNode host = this.hostPool.removeLast();
                host.close();
            }
        }
    }

    /**
     * 返回组名称
     */
    public String getName() {
        return this.name;
    }

    /**
     * 设置请求处理器
     * @param rh 请求处理器
     */
    public void setRequestHandler(RequestHandler rh) {
        Iterator<ComClientNode> it = this.hostPool.iterator();
        while (it.hasNext()) {
            ComClientNode cc = it.next();
            cc.setRequestHandler(rh);
        }
    }

    /**
     * 设置响应处理器
     * @param rh 响应处理器
     */
    public void setResponseHandler(ResponseHandler rh) {
        this.resHandler = rh;
    }

    /**
     * 设置响应超时处理器
     * @param rh 响应超时处理器
     */
    public void setResponseTimeoutHandler(ResponseTimeoutHandler rh) {
        this.resTimeoutHandler = rh;
    }

    /**
     * 发送请求，使用默认的请求超时处理器
     * @param req 请求数据
     * @param dest 目的用户
     */
    public void sendRequest(Request req, String dest) throws IOException {
        sendRequest(req, dest, this.resHandler, this.resTimeoutHandler);
    }

    /**
     * 发送通知，不等待响应
     * @param req 请求内容
     * @param dest 目的用户
     * @throws IOException 发送失败时抛出次异常
     */
    public void sendNotify(Request req, String dest) throws IOException {
        ComSession sess = new ComSession();
        req.setSessID(sess.getSessionID());
        req.setDestUserID(this.getUserID(dest));
        this.send(req);
    }

    /**
     * 发送请求，提供响应超时处理器，可以为空
     * @param req 请求数据
     * @param dest 目的用户
     * @param rh 响应处理器，正常响应时调用
     * @param th 响应超时处理器，超时时调用
     */
    public void sendRequest(Request req, String dest, ResponseHandler rh, ResponseTimeoutHandler th) throws IOException {
        ComSession sess = new ComSession(req, rh, th);
        req.setSessID(sess.getSessionID());
        req.setDestUserID(this.getUserID(dest));
        this.cache.store(sess.getSessionID(), sess);
        try {
            this.send(req);
        } catch (IOException e) {
            this.cache.remove(sess.getSessionID());
            throw e;
        }
    }

    /**
     * 发送请求，并直接等待返回
     * @param req 请求数据
     * @param dest 目的用户
     * @return 响应对象
     * @throws IOException 通信错误
     */
    public Response request(Request req, String dest) throws IOException {
        ComSession sess = new ComSession();
        req.setSessID(sess.getSessionID());
        req.setDestUserID(this.getUserID(dest));
        cache.store(sess.getSessionID(), sess);
        try {
            this.send(req);
        } catch (IOException e) {
            this.cache.remove(sess.getSessionID());
            throw e;
        }
        Thread thread = Thread.currentThread();
        synchronized (thread) {
            while (!sess.isResponsed()) {
                try {
                    thread.wait();
                } catch (InterruptedException e) {
                }
            }
        }
        if (sess.isTimeout()) {
            throw new IOException("响应超时");
        }

        return sess.getResponse();
    }

    /**
     * 发送应答信息
     * @param res 要发送的应答信息
     * @throws IOException 发送失败时抛出该异常
     */
    public void sendResponse(Response res) throws IOException {
        this.send(res);
    }

    ComSession getSession(int sessid) {
        return (ComSession) cache.remove(new Integer(sessid));
    }

    /**
     * 使用连接发送数据
     * @param msg 包含数据对象
     * @throws IOException 发送错误时抛出该异常
     */
    private void send(UmopMessage msg) throws IOException {
        ComClientNode h = null;
        synchronized (hostPool) {
            final int size = hostPool.size();
            for (int i = 0; i < size; i++) {
                h = hostPool.removeFirst();
                hostPool.addLast(h);
                if (h.isConnect() && !h.isToShutdown()) {
                    break;
                }
            }
        }
        if (h == null || !h.isConnect() || h.isToShutdown()) {
            throw new IOException("无法与通讯服务器[" + name + "]建立连接: " + (h == null ? null : h.getAddress()));
        }
        msg.setSrcUserID(me.uid);
        msg.setSrcTermID(me.tid);
        h.sendMesg(msg);
        log.debug("mesg ", msg, " send to ", msg.getDestUserID(), " ok. (total: ", h.getSendNum(), ")");
    }
    /**
     * 发送请求数总数
     * @return 发送请求数总数
     */
    public long getSendReqNum() {
        long num = 0;
        synchronized (this.hostPool) {
            for (ComClientNode h: this.hostPool) {
                num += h.getSendReqNum();
            }
        }
        return num;
    }

    /**
     * 发送应答数总数
     * @return 发送应答数总数
     */
    public long getSendResNum() {
        long num = 0;
        synchronized (this.hostPool) {
            for (ComClientNode h: this.hostPool) {
                num += h.getSendResNum();
            }
        }
        return num;
    }

    /**
     * 发送总数
     * @return 发送总数
     */
    public long getSendNum() {
        long num = 0;
        synchronized (this.hostPool) {
            for (ComClientNode h: this.hostPool) {
                num += h.getSendNum();
            }
        }
        return num;
    }

    /**
     * 接收请求数总数
     * @return 接收请求数总数
     */
    public long getRecvReqNum() {
        long num = 0;
        synchronized (this.hostPool) {
            for (ComClientNode h: this.hostPool) {
                num += h.getRecvReqNum();
            }
        }
        return num;
    }

    /**
     * 接收应答数总数
     * @return 接收应答数总数
     */
    public long getRecvResNum() {
        long num = 0;
        synchronized (this.hostPool) {
            for (ComClientNode h: this.hostPool) {
                num += h.getRecvResNum();
            }
        }
        return num;
    }

    /**
     * 接收总数
     * @return 接收总数
     */
    public long getRecvNum() {
        long num = 0;
        synchronized (this.hostPool) {
            for (ComClientNode h: this.hostPool) {
                num += h.getRecvNum();
            }
        }
        return num;
    }

    /**
     * 获得目的用不的唯一标识
     * @param username 目的用户名
     * @return 唯一标识
     */
    private short getUserID(String username) throws IOException {
        return Short.parseShort(username);
    }

    /**
     * 关闭通讯服务
     */
    void close() {
        Iterator<ComClientNode> it = hostPool.iterator();
        while (it.hasNext()) {
            ComClientNode cc = it.next();
            cc.close();
        }
        this.cache.close();
        hostPool.clear();
    }

    static class Me {
        short uid;
        byte tid;
        String password;
    }
    
    /**
	 * @return 得到发送队列的最大大小
	 */
	public int getSendQueueMaxSize() {
		int size = 0;
		Iterator<ComClientNode> it = hostPool.iterator();
		while (it.hasNext()) {
			ComClientNode cc = it.next();
			size += cc.getSendQueueMaxSize();
		}
		return size;
	}

	/**
	 * @return 得到接收队列的最大大小
	 */
	public int getRecvQueueMaxSize() {
		int size = 0;
		Iterator<ComClientNode> it = hostPool.iterator();
		while (it.hasNext()) {
			ComClientNode cc = it.next();
			size += cc.getRecvQueueMaxSize();
		}
		return size;
	}
}
