package com.dallanex.v2.mpsp2;

import com.dallanex.exception.SendTimeoutException;
import com.dallanex.util.Log4j;
import com.dallanex.v2.Link;
import com.dallanex.v2.LinkWrap;
import com.dallanex.v2.Message;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.LinkedHashMap;
import java.util.LinkedList;

class ComUnit{
    private final static Log4j log = new Log4j();

    private LinkedHashMap<Long,UmopMessage> sendWindow = null;
    private LinkedList<Long> recvWindow = new LinkedList<Long>();
    private LinkWrap linkWrap;
    private boolean isActive = true;
    private boolean isToDown = false;
    private ComConfig config;
    
    public ComUnit(LinkWrap lw,ComConfig config){
        this.linkWrap = lw;
        sendWindow = new LinkedHashMap<Long,UmopMessage>(config.getMaxWindowSize(),(float)0.75);
        this.config = config;
    }

    public void sendMesg(UmopMessage mesg)throws SendTimeoutException,IOException{
        
        mesg.setEncoding(this.config.getEncoding());

        final long start = System.nanoTime();
        final long timeSTO = start + config.getSendTimeout() * 1000000L;
        checkInWindow(mesg, timeSTO);
        linkWrap.sendBytes(mesg.getBytes());
        waitToAck(mesg, timeSTO);
        log.all("sendMesg() ",mesg.getSessID()," use ",System.nanoTime()-start," nanosec");
    }
    
    /**
     * 检查是否可以放入等待窗口.
     * @param mesg 即将发送的消息对象
     */
    private void checkInWindow(UmopMessage mesg, long timeSTO)throws SendTimeoutException{
        //如果发送窗口size不大于0,则表示不使用窗口
        if(config.getMaxWindowSize() <= 0)
            return;
        final long start = System.nanoTime();
        synchronized(this.sendWindow){
            while (sendWindow.size() >= config.getMaxWindowSize()) {
                long wt = (timeSTO - System.nanoTime())/1000000;
                if (wt > 0) {
                    try{
                        sendWindow.wait(wt);
                    }catch(InterruptedException e2){}
                }else{
                    throw new SendTimeoutException("等待空闲发送窗口超时");//sendTimeout
                }
            }
            sendWindow.put(mesg.getMsgID(), mesg);
        }
        log.all("checkInWindow() ",mesg.getSessID()," use ",System.nanoTime()-start," nanosec");
    }
    
    /**
     * 等待应答包.
     * @param mesg 等待应答的消息
     * @throws SendTimeoutException 如果等待超时, 抛出异常
     */
    private void waitToAck(UmopMessage mesg, long timeSTO)throws SendTimeoutException{
        //如果发送窗口size不大于0,则表示不使用窗口
        if(config.getMaxWindowSize() <= 0)
            return;
        final long start = System.nanoTime();
        synchronized(mesg){
            while(!mesg.isAced()){
                long wt = (timeSTO - System.nanoTime())/1000000;
                if (wt > 0) {
                    try{
                        mesg.wait(wt);
                    }catch(InterruptedException e2){}
                }else{
                    //消息ack超时.从发送窗口撤掉
                    synchronized(sendWindow){
                        sendWindow.remove(mesg.getMsgID());
                        sendWindow.notifyAll();
                    }
                    throw new SendTimeoutException("等待ACK超时");//ackTimeout
                }
            }
        }
        log.all("waitToAck() ", mesg.getSessID(), " use ", System.nanoTime()-start, " nanosec");
    }
    
    public Message parse(Link link)throws IOException{
        final Umop32Header header = new Umop32Header();
        byte[] body;

        L:while(true){
            body = recvBody(header, link);
            if(header.isAck()){
                checkOutWindow(header);
            }else if(header.getMsgType() == MsgType.Shutdown ){//收到关闭消息
                this.isToDown = true;
            }else if(header.getMsgType() == MsgType.Active){//仅仅做连接激活
                if(header.isRequest()){//需要激活回应
                    //准备应答消息
                    header.setRequest(false);
                    linkWrap.sendBytes(header.fill(null));
                }
            }else{
                //按自定义类返回数据
                break L;
            }
        }
        
        //如果是业务消息,回应ack,并检查是否重复报文
        if(header.getMsgType() == MsgType.Business){
            //封装header发回ack包
            //应答ack包不包含数据
            header.setAck(true);
            linkWrap.sendBytes(header.fill(null));
            header.setAck(false);

            //如果窗口为0,则不检查了
            if(config.getMaxWindowSize() > 0){
                Long msgid = header.getMsgID();
                //检查是否重号
                if(recvWindow.contains(msgid))
                    log.info("重复报文: ",msgid);
                else{
                    //检查是否需要收缩
                    if(recvWindow.size() >= config.getMaxWindowSize() * 2)
                        while(recvWindow.size() > config.getMaxWindowSize())
                            recvWindow.removeLast();
                    //保存到最前面
                    recvWindow.addFirst(msgid);
                }
            }
        }
        UmopMessage res;
        if(header.isRequest()){
            res = new Request(header);
            res.setEncoding(this.config.getEncoding());
            ((Request)res).setXmlBytes(body);
        }else{
            res = new Response(header);
            res.setEncoding(this.config.getEncoding());
            ((Response)res).setXmlBytes(body);
        }
        return res;
    }
    
    private byte[] recvBody(Umop32Header header, Link link)throws IOException{
        try{
            byte[] body = header.recvBody(link);
            isActive = true;
            return body;
        }catch(SocketTimeoutException e1){
            if(!isActive){
                //抛出IO异常,真实断开连接
                throw new IOException("连接激活失败");
            }else{
                isActive = false;
                //第一次超时,只抛出超时异常
                throw e1;
            }
        }           
    }

    private void checkOutWindow(Umop32Header header){
        //如果发送窗口size不大于0,则表示不使用窗口
        if(config.getMaxWindowSize() <= 0)
            return;
        //收到业务报文的ack,从发送窗口撤掉
        if(header.getMsgType() == MsgType.Business)
        {
            UmopMessage wmesg;
            synchronized(this.sendWindow){
                wmesg = sendWindow.remove(header.getMsgID());
                //唤醒等待有空闲窗口等待发送的线程
                sendWindow.notifyAll();
            }
            if(wmesg != null){
                synchronized(wmesg){
                    wmesg.setAced();
                    wmesg.notify();
                }
            }else
                log.info("收到超时的ack, sessid=",header.getSessid());
        }
        
    }

    
    public boolean isToShutdown(){
        return isToDown;
    }
    public void setToShutdown(boolean isToDown){
        this.isToDown = isToDown;
    }
}
