package com.dallanex.v2.mpsp2;

import com.dallanex.exception.ConfigException;
import com.dallanex.exception.VerifyException;
import com.dallanex.util.Log4j;
import com.dallanex.util.XmlNode;
import com.dallanex.v2.Link;
import com.dallanex.v2.Message;
import com.dallanex.v2.Operator;
import com.dallanex.v2.User;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * 基于32字节头的消息配置类,其中消息ID是Long类型.数据采用xml表示.
 * <p>
 * 最大登陆数设置实际是设置所有终端的连接数之和.
 */
public class ComUser extends User {
    private final static Log4j log = new Log4j();

    private final static Map<Short,ComUser> uidToUser = new HashMap<Short,ComUser>();

    /**
     * 获得指定id定义的User.
     * @return 指定id的User
     */
    public static ComUser getUserByUserID(short uid)throws ConfigException{
        ComUser user = uidToUser.get(new Short(uid));
        if(user == null)
            throw new ConfigException("没有id="+uid+"的用户定义");
        return user;
    }

    private Short userID;

    private final Map<Byte,ComUserTerm> termMap = new HashMap<Byte,ComUserTerm>();
    private final Map<String,Byte> link2TermMap = new HashMap<String,Byte>();
    private final ComUnit cunit = new ComUnit(this, null);

    /**
     * 用户的标识.
     * @param name 用户名字
     */
    public ComUser(String name){
        super(name);
    }

    /**
     * 当前不支持验证
     */
    @Override
    public void verifyPassword(String password)throws VerifyException{
    }

    /**
     * 获得User的ID.
     * @return User的ID
     */
    public Short getUserID(){
        return userID;
    }

    /**
     * 发消息到本用户的终端.
     * @param mesg 要发送的Message
     */
    @Override
    public void sendMesg(Message mesg)throws IOException{
        if(mesg instanceof UmopMessage){
            UmopMessage umop = (UmopMessage)mesg;
            synchronized(termMap){
                int linkIndex = -1;
                short srcUserId = umop.getSrcUserID();
                byte srcTermId = umop.getSrcTermID();
                short destUserId = umop.getDestUserID();
                
                byte destTermId = umop.getDestTermID();
                if(destTermId < 0){
                    destTermId = calDestTermID();
                    if(destTermId >= 0){
                        umop.setDestTermID(destTermId);
                        ComUserTerm term = termMap.get(new Byte(destTermId));
                        if(term == null)
                            throw new IOException("User["+userID+"]Term["+destTermId+"]未定义");
                        try{
                            linkIndex = term.getLink();
                        }catch(NoSuchElementException e){
                            linkIndex = -1;
                            log.info("User[",userID,"]Term[",destTermId,"]没有登录,自动路由");
                        }
                    }
                }else{//指定目的终端
                    ComUserTerm term = termMap.get(new Byte(destTermId));
                    if(term == null)
                        throw new IOException("User["+userID+"]Term["+destTermId+"]未定义");
                    try{
                        linkIndex = term.getLink();
                    }catch(NoSuchElementException e){
                        log.warn("User[",userID,"]Term[",destTermId,"]没有登录.");
                        throw new IOException("User["+userID+"]Term["+destTermId+"]没有登录.");
                    }
                }
                super.sendBytes(umop.getBytes(),linkIndex);
                log.debug("transfer mesg {", umop, "} from [", srcUserId, "/", srcTermId, "] to [", destUserId, "/",destTermId, "]");
            }
        }else{//直接发消息
            super.sendMesg(mesg);
        }
    }

    @Override
    public Message parse(Link link)throws IOException{
        return cunit.parse(link);
    }

    /**
     * 消息处理.
     * @return false 不处理本消息,消息将丢弃
     */
    @Override
    public boolean handle(Message msg){
        UmopMessage umop = (UmopMessage)msg;
        if(umop.getMsgType() == MsgType.Business){
            final short srcUserId = umop.getSrcUserID();
            final byte srcTermId = umop.getSrcTermID();
            final short destUserId = umop.getDestUserID();
            //测试消息头有效性
            if(srcUserId == 0 || srcTermId == 0 || destUserId == 0){
                log.warn("错误的消息头: ",umop.header);
            }else try{
                ComUser user = getUserByUserID(destUserId);
                user.sendMesg(umop);//根据目的地址转发
                return true;
            }catch(ConfigException e){
                log.warn(e);
            }catch(IOException e){
                log.warn(e);
            }
            return false;
        }else if(msg instanceof Request){
            Request req = (Request)msg;
            log.debug("Request: ", req);
            try{
                sendMesg(req.getResponse());
                return true;
            }catch(IOException e){
                log.warn(e);
                return false;
            }
        }
            
        log.debug("Response: ", msg);
        return true;
   }

    
    protected Byte calDestTermID(){
        byte termId = -1;
        for(Map.Entry<Byte,ComUserTerm> entry : termMap.entrySet()){
            Byte tid = entry.getKey();
            ComUserTerm t = entry.getValue();
            if(!t.isConnected())
                continue;
            termId = tid.byteValue();//如果有一个激活的就找到终端
            if(termId != this.lastTermID){
                lastTermID = termId;
                break;
            }
        }   
        log.debug("calDestTermID()... ",termId);
        return termId;
    }

    private byte lastTermID;
    
    void termLogin(byte termId,Link link)throws ConfigException{
        synchronized(this.termMap){
            ComUserTerm term = this.termMap.get(new Byte(termId));
            if(term == null)
                throw new ConfigException("User["+userID+"]没有定义Term["+termId+"]");
            
            //判断term连接数是否已满
            if(term.getActiveLinkCount() >= term.getMaxLinks())
                throw new ConfigException("User["+userID+"]Term["+termId+
                        "]已经达到最大连接["+term.getMaxLinks()+"]，不允许新的连接");
            term.verifyIP(link.getRemoteIP());
            this.link2TermMap.put(link.toString(),new Byte(termId));
        }
    }

    /**
     * 连接断开的时候调用.
     */
    @Override
    protected void onUnwrap(int index,Link link){
        super.onUnwrap(index, link);
        synchronized(this.termMap){
            Byte tid = link2TermMap.remove(link.toString());
            if(tid == null){
                log.warn("没有找到[",link,"]对应的终端");
                return;
            }
            ComUserTerm term = this.termMap.get(tid);
            if(term == null){
                log.warn("User[",userID,"]的Term[",tid,"]定义已经删除");
                return;
            }
            term.removeLink(index);
        }
    }

    /**
     * accept成功的时候调用.
     */
    @Override
    protected void onWrap(int index,Link link){
        super.onWrap(index, link);
        synchronized(this.termMap){
            Byte tid = link2TermMap.get(link.toString());
            if(tid == null){
                log.warn("没有找到[",link,"]对应的终端");
                return;
            }
            ComUserTerm term = this.termMap.get(tid);
            if(term == null){
                log.warn("User[",userID,"]的Term[",tid,"]定义已经删除");
                return;
            }
            term.addLink(index);
        }
    }

    @Override
    protected void configure(XmlNode node)throws ConfigException{
        super.configure(node);
        super.setSync(false);
        super.setSyncSend(false);
        super.setOperatorOverMaxLinks(Operator.CloseLast);
        
        if(node.hasAttribute("id")){
            this.userID = new Short(node.getAttribute("id"));
            uidToUser.put(this.userID,this);

            int maxLinks = 0;
    
            Map<Byte, ComUser.ComUserTerm> map = new HashMap<Byte, ComUser.ComUserTerm>();
            if(node.hasChildNode("Terms")){
                XmlNode nodeTerms = node.getChildNode("Terms");
                int n = nodeTerms.getChildNodeLength("Term");
                for (int i = 0; i < n; i++) {
                    XmlNode nodeTerm = nodeTerms.getChildNode("Term", i);
                    if (!nodeTerm.hasAttribute("id"))
                        throw new ConfigException("User[" + name + "]的第[" + i + "]个Term没有指定id");
                    Byte tid = new Byte(nodeTerm.getAttribute("id"));
                    ComUserTerm term = this.termMap.get(tid);
                    if(term == null)
                        term = new ComUserTerm(tid);
                    term.configure(nodeTerm);
                    
                    maxLinks += term.getMaxLinks();
                    map.put(tid, term);
                }
            }

            synchronized (this.termMap) {
                Iterator<Map.Entry<Byte , ComUser.ComUserTerm>> it = this.termMap.entrySet().iterator();
                while(it.hasNext()){
                    Map.Entry<Byte , ComUser.ComUserTerm> eTerm = it.next();
                    Byte tid = eTerm.getKey();
                    ComUserTerm term = eTerm.getValue();
                    if(!map.containsKey(tid))
                        term.close();
                }
                this.termMap.clear();
                this.termMap.putAll(map);
            }
    
            super.setMaxLinksCount(maxLinks);
    
        }else
            throw new ConfigException("User[" + name + "]没有指定id");
    }

    private class ComUserTerm{
        private final Byte termID;
        private int maxLinks = 1;
        private Set<String> setIP = new HashSet<String>();
        private LinkedList<Integer> linkPool = new LinkedList<Integer>();
        
        /**
         * 终端的标识.
         * @param tid 终端id
         */
        public ComUserTerm(Byte tid){
            this.termID = tid;
            log.debug("User[",userID,"]Term[" , this.termID , "] load.");
        }
        public Byte getTermID(){
            return this.termID;
        }
        /**
         * <p>max-links: 有效数字，缺省=1
         */
        public void configure(XmlNode node)throws ConfigException{
            int max = 1;
            if(node.hasAttribute("max-links"))
                max = Integer.parseInt(node.getAttribute("max-links"));
    
            Set<String> setIP = new HashSet<String>();
            if(node.hasAttribute("ip")){
                String avalue = node.getAttribute("ip");
                try{
                    InetAddress ia = InetAddress.getByName(avalue);
                    String ip = ia.getHostAddress();
                    setIP.add(ip);
                }catch(UnknownHostException e){
                    throw new ConfigException(e);
                }
            }
            
            if(node.hasChildNode("IPs")){
                XmlNode nodeIPs = node.getChildNode("IPs");
                int n = nodeIPs.getChildNodeLength("IP");
                for(int i=0;i<n;){
                    String ipn = nodeIPs.getChildNode("IP", i).getString();
                    try{
                        InetAddress ia = InetAddress.getByName(ipn);
                        String ip = ia.getHostAddress();
                        setIP.add(ip);
                        ++i;
                    }catch(UnknownHostException e){
                        throw new ConfigException(e);
                    }
                }
            }
            this.setPermitIPs(setIP);
            this.setMaxLinks(max);
        }
        public void verifyIP(String ip)throws ConfigException{
            if(setIP.size() > 0)
                if(!setIP.contains(ip))
                    throw new ConfigException("User["+userID+"]Term[" + termID+"]不允许" + ip + "登录");
        }
        public void addLink(int index){
            synchronized(this.linkPool){
                this.linkPool.addLast(new Integer(index));
                log.info("User[",userID,"]Term[",this.termID,"] have ",this.linkPool.size()," connection(s)");
            }
        }
        public void removeLink(int index){
            synchronized(this.linkPool){
                if(this.linkPool.remove(new Integer(index))){
                    if(this.linkPool.size() == 0)
                        log.info("User[",userID,"]Term[",this.termID,"] disconnected");
                    else
                        log.info("User[",userID,"]Term[",this.termID,"] have ",this.linkPool.size()," connection(s)");
                }
            }
        }
        public int getLink(){
            synchronized(this.linkPool){
            Integer idx = this.linkPool.getLast();
                return idx.intValue();
            }
        }
        public boolean isConnected(){
            return linkPool.size()>0;
        }
        public int getActiveLinkCount(){
            return linkPool.size();
        }
        public void setPermitIPs(Set<String> setIP){
            Iterator<String> it = this.setIP.iterator();
            while(it.hasNext()){
                String ip = it.next();
                if(!setIP.contains(ip))
                    log.debug("User[",userID,"]Term[",termID,"].IP: -",ip);
            }
            it = setIP.iterator();
            while(it.hasNext()){
                String ip = it.next();
                if(!this.setIP.contains(ip))
                    log.debug("User[",userID,"]Term[",termID,"].IP: +",ip);
            }
            this.setIP.clear();
            this.setIP.addAll(setIP);
        }
        public int getMaxLinks(){
            return this.maxLinks;
        }
        public void setMaxLinks(int max){
            if(max < this.maxLinks){
                synchronized(this.linkPool){
                    while(linkPool.size()>max){
                        int lnkIdx = linkPool.removeFirst().intValue();
                        ComUser.this.disconnect(lnkIdx);
                    }
                }
            }
            if(max != this.maxLinks){
                this.maxLinks = max;
                log.debug("User[",userID,"]Term[",termID,"].max-links="+maxLinks);
            }
        }
        public void close(){
            synchronized(this.linkPool){
                if(maxLinks == 0)
                    return;
                this.maxLinks = 0;
                while(linkPool.size()>0){
                    int lnkIdx = linkPool.removeFirst().intValue();
                    ComUser.this.disconnect(lnkIdx);
                }
            }
            log.info("User[",userID,"]Term[",this.termID,"] closed.");
        }
    }
}
