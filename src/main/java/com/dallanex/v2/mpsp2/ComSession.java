/*
 * Correlates a request with its response through a session ID. A synchronous session captures the
 * thread that creates it and notifies that Thread object's monitor when a response or timeout
 * arrives. An asynchronous session instead calls a ResponseHandler or ResponseTimeoutHandler,
 * logging when none is set. IDs come from a static counter unless ComConfig installs a
 * SequenceIntf.
 */
package com.dallanex.v2.mpsp2;

import com.dallanex.util.Log4j;
import com.dallanex.util.SequenceIntf;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 表示一次对话，通身分配一个编号（在需要等待响应的情况下）来标识。
 * 通身在发送请求的同时创建一个对话，并存储起来。当收到响应时，
 * 根据响应中携带的sessid来找到该对话，通知请求端，并结束该会话。<p>
 * 
 */
class ComSession {
	private static final Log4j log = new Log4j();

	private static AtomicInteger nextSessID = new AtomicInteger(0);
	private static SequenceIntf seqFactory;

	public static void setSeqFactory(SequenceIntf seq) {
		seqFactory = seq;
	}

	/**
	 * 每个请求包都唯一标识一个会话ID
	 * @return int
	 */
	public static int nextSessionID() {
		// The default counter starts at 1, and values from a custom factory are truncated to int.
		if (seqFactory == null)
			return nextSessID.incrementAndGet();
		else
			return (int) seqFactory.nextSeq();
	}

	private boolean sync;
	private int sessid;
	private Request request;
	private ResponseHandler resHandler;
	private ResponseTimeoutHandler rtHandler;

	private Thread thread; // 同步使用
	private Response response; // 同步使用
	private boolean isTimeout = false;

	/**
	 * 同步模式的对话。
	 */
	public ComSession() {
		this.sync = true;
		this.sessid = nextSessionID();
		// The creating thread is captured, so waking goes to whoever waits on that Thread object's
		// monitor.
		this.thread = Thread.currentThread();
	}

	/**
	 * 异步模式的对话
	 * @param req Request
	 * @param handler ResponseHandler
	 * @param timeoutHandler ResponseTimeoutHandler
	 */
	public ComSession(Request req, ResponseHandler handler,
			ResponseTimeoutHandler timeoutHandler) {
		this.sync = false;
		this.sessid = nextSessionID();
		this.request = req;
		this.resHandler = handler;
		this.rtHandler = timeoutHandler;
	}

	/**
	 * 获取该对话对应的会话id
	 * @return int
	 */
	public int getSessionID() {
		return sessid;
	}

	/**
	 * 判断该对话是否已经有应答
	 * @return boolean
	 */
	public boolean isResponsed() {
		// A timeout also counts as answered, so a waiter can stop on either outcome.
		return this.isTimeout || this.response != null;
	}

	/**
	 * 判断交易是否超时
	 * @return boolean
	 */
	public boolean isTimeout() {
		return isTimeout;
	}

	/**
	 * getResponse
	 * @return Response
	 */
	public Response getResponse() {
		return response;
	}

	/**
	 * 通知会话超时
	 */
	public void setResponseTimeout() {
		if (sync) {
			// The flag is set under the same lock that is notified, so a thread waiting on that
			// monitor sees the flag once it wakes.
			synchronized (thread) {
				isTimeout = true;
				thread.notify();
			}
		} else {
			// In async mode there is no lock. Without a timeout handler the request is only
			// logged.
			isTimeout = true;
			if (rtHandler == null) {
				log.info("响应超时：", request);
			} else {
				rtHandler.onTimeout(request);
			}
		}
	}

	/**
	 * 设置会话的应答报文对象
	 * @param res Response
	 */
	public void setResponse(Response res) {
		if (sync) {
			synchronized (thread) {
				this.response = res;
				thread.notify();
			}
		} else {
			this.response = res;
			if (this.resHandler == null) {
				log.info("没有定义ResponseHandler，收到响应：", res);
			} else {
				resHandler.doResponse(res);
			}
		}
	}
}
