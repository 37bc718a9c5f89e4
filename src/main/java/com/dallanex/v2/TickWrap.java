/*
 * Wraps one job together with its schedule (type, interval or cron rules, next run time) and its
 * running and closed flags, so the scheduler can order it and a worker thread can run it. The
 * setters and configure shift a pending next run time when the schedule changes and tell the
 * server when it moves earlier. run() chooses when to compute the next time and put the wrapper
 * back in the pool: before the job for the fixed-rate and cron types, after it for fixed delay.
 * isRunning, guarded by the wrapper's own monitor, lets only one execution of the job proceed at a
 * time.
 */
package com.dallanex.v2;

import com.dallanex.exception.ConfigException;
import com.dallanex.util.Log4j;
import com.dallanex.util.TimeUtil;
import com.dallanex.util.XmlNode;

import java.util.Calendar;

/**
 * 封装Tick，以接受调度。
 */
class TickWrap implements Comparable<TickWrap>, WorkIntf {

	private static final Log4j log = new Log4j();
	private String tickName;
	private TickIntf tick;
	private TickType type;

	/**
	 * Zero means never scheduled; the setters then assign a first run time.
	 */
	private long nextRunTime = 0L;
	private long interval;
	private CronTickInf cronInfo;

	private boolean closed = false;

	private boolean isRunning = false;

	public TickWrap(String name) {
		this.tickName = name;
	}

	public void setTick(TickIntf tick) {
		if (this.tick != tick) {
			this.tick = tick;
			log.debug("Tick[", this.tickName, "].class: ",
					this.tick.getClass().getName());
		}
	}

	public void setInterval(long interval, TickType type) {
		if (this.type != type) {
			this.type = type;
			log.debug("Tick[", this.tickName, "].tick-type: ",
					this.type);
		}

		if (this.interval != interval) {
			// 调整当前任务的下次执行时间
			if (!this.isRunning && this.nextRunTime > System.currentTimeMillis()) {
				this.nextRunTime += interval - this.interval;
				if (interval < this.interval) // 更改后的执行间隔变短
					TickServer.getInstance().moveUpTick(this);
			}
			this.interval = interval;
			if (this.nextRunTime == 0L)
				this.nextRunTime = System.currentTimeMillis() + interval;
			log.debug("Tick[",
					this.tickName,
					"].interval: ",
					this.interval / 1000L);
		}
	}

	public void setCronTickInf(CronTickInf cronInfo) {
		if (this.type != TickType.Cron) {
			this.type = TickType.Cron;
			log.debug("Tick[", this.tickName, "].tick-type: ",
					this.type);
		}
		if (this.cronInfo == null || !this.cronInfo.equals(cronInfo)) {
			// 调整当前任务的下次执行时间
			if (!this.isRunning && this.nextRunTime > System.currentTimeMillis()) {
				// Unlike setInterval, the pending time is replaced by the cron rules' next time,
				// and the server is woken only when that time is earlier.
				if (cronInfo.getNextRunTime() < this.nextRunTime) {
					// 执行时间提前
					this.nextRunTime = cronInfo.getNextRunTime();
					TickServer.getInstance().moveUpTick(this);
				} else
					this.nextRunTime = cronInfo.getNextRunTime();
			}
			this.cronInfo = cronInfo;
			if (this.nextRunTime == 0L)
				this.nextRunTime = cronInfo.getNextRunTime();
			log.debug(toString());
		}
	}

	protected void configure(XmlNode ele) throws ConfigException {
		TickIntf tick = this.tick;
		TickType type = TickType.Timer_WithFixedDelay;
		long interval = this.interval;
		CronTickInf cronInfo = null;

		if (ele.hasAttribute("class")) {
			String tickClass = ele.getAttribute("class");
			// A new instance is created only when the class name changes; otherwise the parameters
			// below are written into the existing job object.
			if (this.tick == null
					|| !this.tick.getClass().getName().equals(tickClass))
				try {
					tick = (TickIntf) CachedClassLoader.newInstance(tickClass);
				} catch (Exception e) {
					throw new ConfigException(e);
				}
		} else {
			throw new ConfigException("Tick[" + this.tickName + "]没有指定class");
		}

		if (ele.hasChildNode("Parameters")) {
			XmlNode eleParas = ele.getChildNode("Parameters");
			int n = eleParas.getChildNodeLength("Parameter");
			for (int i = 0; i < n; i++) {
				XmlNode elePara = eleParas.getChildNode("Parameter", i);
				if (!elePara.hasAttribute("name")
						|| !elePara.hasAttribute("value"))
					continue;
				String pname = elePara.getAttribute("name");
				String pvalue = elePara.getAttribute("value");
				CachedClassLoader.setField(tick, pname, pvalue);
			}
		}

		// Without a tick-type attribute the type defaults to Timer_WithFixedDelay.
		if (ele.hasAttribute("tick-type")) {
			String stype = ele.getAttribute("tick-type");
			try {
				type = TickType.valueOf(stype);
			} catch (IllegalArgumentException e) {
				StringBuffer sb = new StringBuffer("tick-type可用的值: ");
				for (TickType tt : TickType.values()) {
					sb.append(tt).append(" ");
				}
				log.info(sb);
				throw new ConfigException("错误的tick-type值：" + stype);
			}
		}

		if (type == TickType.Cron) {
			cronInfo = new CronTickInf();
			// Fields missing from the XML default to "0" for seconds and "*" for all others.
			cronInfo.setSeconds(getValue(ele, "seconds", "0"));
			cronInfo.setMinutes(getValue(ele, "minutes", "*"));
			cronInfo.setHours(getValue(ele, "hours", "*"));
			cronInfo.setDaysofmonth(getValue(ele, "daysofmonth", "*"));
			cronInfo.setMonths(getValue(ele, "months", "*"));
			cronInfo.setDaysofweek(getValue(ele, "daysofweek", "*"));
			cronInfo.setYears(getValue(ele, "years", "*"));
			cronInfo.setStartDate(getValue(ele, "startDate", "*"));
			cronInfo.setEndDate(getValue(ele, "endDate", "*"));
		} else {
			if (!ele.hasAttribute("interval")) {
				throw new ConfigException("Tick[" + this.tickName + "]没有指定interval");
			}
			// The attribute is in seconds and stored in milliseconds; for example, "30" becomes
			// 30000.
			interval = Long.parseLong(ele.getAttribute("interval")) * 1000L;
		}

		setTick(tick);
		if (type == TickType.Cron)
			setCronTickInf(cronInfo);
		else
			setInterval(interval, type);
	}

	/**
	 * 关闭Tick，但该Tick可能正在执行，需要run()配合。
	 * 
	 */
	public void close() {
		// Only sets a flag; run() checks it before starting, after waiting, and after the job, and
		// a closed wrapper is not put back in the pool, so it leaves the schedule at its next
		// turn.
		if (this.closed)
			return;
		this.closed = true;
	}

	public long getNextRunTime() {
		return this.nextRunTime;
	}

	public void run() {
		if (this.closed) {
			log.info(getWorkName(), " closed.");
			return;
		}
		long startTime = System.currentTimeMillis();

		// For these types the next occurrence is scheduled before the job runs, so a long run does
		// not delay the schedule.
		if ((TickType.Timer_AtFixedRate == this.type)
				|| (TickType.Timer_AtFixedRate_OnDoing_Skip == this.type)
				|| (TickType.Cron == this.type)) {
			if (TickType.Cron == this.type) {
				// 从刚到期的时间(或更晚的当前时间)算起, 每个到期时间只执行一次
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(Math.max(this.nextRunTime, startTime));
				this.nextRunTime = this.cronInfo.getNextRunTime(cal);
			} else
				this.nextRunTime = startTime + this.interval;
			TickServer.getInstance().reclaimTick(this);
		}

		// Overlap rule: fixed delay and OnDoing_Skip drop the run, while fixed rate and cron fall
		// through and wait for the current run to finish.
		if ((this.isRunning)
				&& ((TickType.Timer_AtFixedRate_OnDoing_Skip == this.type) || 
						(TickType.Timer_WithFixedDelay == this.type))) {
			log.info("Tick[", this.tickName, "]正在运行, 跳过此次运行!");
			return;
		}
		
		synchronized (this) {
			while (this.isRunning) {
				log.info("Tick[", this.tickName, "]正在运行, 等待结束...");
				try {
					this.wait();
				} catch (InterruptedException e) {
					// Restores the interrupt flag and gives up this run without executing the job.
					Thread.currentThread().interrupt();
					return;
				}
			}
			if (this.closed)
				return;
			this.isRunning = true;
		}
		
		if (this.tick instanceof Reloadable) {
			synchronized(this.tick) {
				// The job may be replaced by a reloaded instance before each run.
				this.tick = (TickIntf) CachedClassLoader.reload((Reloadable)this.tick);
			}
		}
		try {
			this.tick.onTick();
		} catch (Throwable t) {
			// Every Throwable is caught so that isRunning is always reset and waiting threads are
			// woken.
			log.error(t);
		}

		synchronized (this) {
			this.isRunning = false;
			// 通知等待任务结束的线程
			this.notifyAll();
		}

		if (closed) {
			log.info(getWorkName(), " closed.");
			return;
		}

		long endTime = System.currentTimeMillis();
		if (TickType.Timer_WithFixedDelay == this.type) {
			// Fixed delay counts from the end of the run; for example, an end at T with interval
			// 5000 gives a next run at T+5000.
			this.nextRunTime = endTime + this.interval;
			TickServer.getInstance().reclaimTick(this);
		}
	}

	public int compareTo(TickWrap obj) {
		// Orders wrappers by next run time; jobs due at the same moment compare as equal.
		return Long.compare(this.nextRunTime, obj.nextRunTime);
	}

	public String getWorkName() {
		return "Tick[" + this.tickName + "]";
	}

	public String toString() {
		return getWorkName() + " next execute on "
				+ TimeUtil.date("yyyy/MM/dd.HH:mm:ss.SSS", this.nextRunTime);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		TickWrap tw = (TickWrap) obj;
		// Equality is by job name only.
		return tw.tickName.equals(this.tickName);
	}

	private String getValue(XmlNode ele, String tag, String deft) {
		if (ele.hasChildNode(tag)) {
			// The child element's trimmed text, or the default when the element is absent.
			return ele.getChildNode(tag).getString().trim();
		} else {
			return deft;
		}
	}
}
