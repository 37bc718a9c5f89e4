/*
 * Runs one daemon scheduler thread that holds wrapped timed jobs in a pool and hands each job to
 * the worker pool when it falls due. The thread reads the pool's first entry as the job due
 * soonest and sleeps on the pool's monitor until then. Jobs enter the pool through addTick or
 * configure, and wrappers return through reclaimTick. moveUpTick and removeTick wake the thread
 * when the head of the pool changes. The pool's monitor guards the pool and is also the
 * wait/notify channel, so every change that can move the earliest deadline must notify while
 * holding it.
 */
package com.dallanex.v2;

import com.dallanex.exception.ConfigException;
import com.dallanex.util.Log4j;
import com.dallanex.util.SortedList;
import com.dallanex.util.XmlNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 调度器。一个Tick实现一个定时任务。
 */
public class TickServer extends Thread {
	private static final Log4j log = new Log4j();
	/**
	 * Set by the constructor and created on demand by getInstance; a second construction throws.
	 */
	private static TickServer instance = null;
	private final HashMap<String, TickWrap> tickMap = new HashMap<String, TickWrap>();
	/**
	 * The run loop treats first() as the job with the smallest next run time.
	 */
	private final SortedList tickPool = new SortedList();

	public TickServer() {
		if (TickServer.instance != null)
			throw new RuntimeException("TickServer只能有一个实例, 使用TickServer.getInstance()获取.");
		// Daemon, so the scheduler never keeps the JVM alive; the thread starts before instance is
		// assigned.
		this.setDaemon(true);
		this.start();
		TickServer.instance = this;
	}

	public static TickServer getInstance() {
		if (TickServer.instance == null)
			new TickServer();
		else
			log.debug("instance = ", TickServer.instance);
		return TickServer.instance;
	}

	public void addTick(String name, TickIntf tick, TickType type, long interval) {
		TickWrap tw = new TickWrap(name);
		tw.setTick(tick);
		tw.setInterval(interval, type);
		this.tickMap.put(name, tw);
		synchronized (this.tickPool) {
			this.tickPool.add(tw);
			this.tickPool.notifyAll();
		}
	}

	/**
	 * Same as the interval variant, except the first run time comes from the cron rules.
	 */
	public void addTick(String name, TickIntf tick, CronTickInf cronInfo) {
		TickWrap tw = new TickWrap(name);
		tw.setTick(tick);
		tw.setCronTickInf(cronInfo);
		this.tickMap.put(name, tw);
		synchronized (this.tickPool) {
			this.tickPool.add(tw);
			this.tickPool.notifyAll();
		}
	}

	public void removeTick(String name) {
		TickWrap tw = this.tickMap.get(name);
		tw.close();
		boolean noti = false;
		synchronized (this.tickPool) {
			if (this.tickPool.size() == 0)
				return;
			// Only removing the head changes how long the scheduler must sleep, so only that case
			// notifies.
			if (this.tickPool.first() == tw)
				noti = true;
			if (this.tickPool.remove(tw))
				log.info(tw.getWorkName(), " closed.");
			if (noti)
				this.tickPool.notifyAll();
		}
	}

	protected void configure(XmlNode node) throws ConfigException {
		HashMap<String, TickWrap> map = new HashMap<String, TickWrap>();
		int n = node.getChildNodeLength("Tick");
		for (int i = 0; i < n; i++) {
			XmlNode nodeTick = node.getChildNode("Tick", i);
			String name = nodeTick.getAttribute("name");
			if (name == null)
				throw new ConfigException("第[" + (i + 1) + "]个Tick没有指定name");
			// An existing wrapper is reconfigured in place rather than replaced, so a running or
			// pending job keeps its state and its place in the pool.
			TickWrap tick = this.tickMap.get(name);
			if (tick == null) {
				tick = new TickWrap(name);
				tick.configure(nodeTick);
			} else {
				tick.configure(nodeTick);
			}
			map.put(name, tick);
		}
		synchronized (this.tickPool) {
			for (Iterator<Map.Entry<String, TickWrap>> itTick = this.tickMap
					.entrySet().iterator(); itTick.hasNext();) {
				Map.Entry<String, TickWrap> eTick = itTick.next();
				String tickname = eTick.getKey();
				// Names absent from the new config are closed and taken out of the pool before the
				// map is swapped.
				if (!map.containsKey(tickname))
					removeTick(tickname);
			}
			this.tickMap.clear();
			this.tickMap.putAll(map);
			this.tickPool.addAll(map.values());
			this.tickPool.notifyAll();
		}
	}

	/**
	 * 收回一个Tick，即把TickWrap加入到tickPool中。各种情况都可以调用此方法收回TickWrap。
	 * 
	 * @param tw
	 */
	void reclaimTick(TickWrap tw) {
		synchronized (this.tickPool) {
			this.tickPool.add(tw);
			// A notify is needed only when the returned job becomes the new head, since its
			// deadline is then earlier than the one the thread is waiting for.
			if (this.tickPool.first() == tw)
				this.tickPool.notifyAll();
		}
	}

	/**
	 * 提前一个Tick的执行。当一个Tick的执行间隔变短，或是提前执行，就要调用该方法。
	 * 
	 * @param tw
	 */
	void moveUpTick(TickWrap tw) {
		// Notifies when tw is the head or now precedes the head, so the sleeping thread recomputes
		// its wait.
		long nextRunTime = tw.getNextRunTime();
		synchronized (this.tickPool) {
			TickWrap first = (TickWrap) this.tickPool.first();
			if (first == tw || nextRunTime < first.getNextRunTime())
				this.tickPool.notifyAll();
		}
	}

	@Override
	public void run() {
		ThreadsPool threadsPool = ThreadsPool.getInstance();
		while (true) {
			try {
				TickWrap tick;
				for (;;) {
					synchronized (this.tickPool) {
						for (;;) {
							if (this.tickPool.size() == 0) {
								log.all("没有tick, 等待...");
								try {
									// Interrupts are swallowed; the loop simply rechecks the pool.
									this.tickPool.wait();
								} catch (InterruptedException e1) {
								}
								continue;
							}
							tick = (TickWrap) this.tickPool.first();
							long timeToRun = tick.getNextRunTime()
									- System.currentTimeMillis();
							// Anything due within 10 ms runs now; for example, a job due at now+5
							// is taken at once, while one due at now+2000 makes the thread wait
							// 2000 ms or until notified.
							if (timeToRun < 10L) {
								tick = (TickWrap) this.tickPool.removeFirst();
								break;
							}

							log.all("等待 ", timeToRun,
									" ms 执行 ", tick.getWorkName(), " ...");

							// Wakes on timeout or notify, then loops to re-read the head, which
							// may have changed.
							this.tickPool.wait(timeToRun);
						}
					}
					threadsPool.doWork(tick);
				}
			} catch (Exception e) {
				// Any exception is logged and the outer loop restarts, so the scheduler thread
				// never exits.
				log.warn(e);
			}
		}
	}
}
