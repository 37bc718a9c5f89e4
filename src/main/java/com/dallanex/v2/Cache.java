/*
 * Keeps named in-memory key/value caches whose entries expire a fixed number of seconds after they
 * were first stored. A monitor task runs on the thread pool and sleeps on the cache lock until the
 * oldest entry's deadline. It then moves that key and value as a pair onto a timeout queue and
 * wakes the resident processor. The processor drains the queue in batches, starts up to
 * dynProcessor extra workers when the backlog grows, and passes each pair to the configured
 * TimeoutHandler outside the lock. Instances are registered by name in a shared table, and close
 * writes unprocessed entries to a file that the next cache with the same name reads back.
 */
package com.dallanex.v2;

import com.dallanex.exception.ConfigException;
import com.dallanex.exception.HandlerAttrException;
import com.dallanex.util.Log4j;
import com.dallanex.util.XmlNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 
 * 内存缓存<br>
 * 实现了设置超时时间，当一条或多条数据超时则调用用户设置的[可设定]的超时处理器<br>
 * HashMap查找快，LinkedHashMap维护超时队列. 
 *
 */
public class Cache implements TimeoutHandler, WorkIntf
{
	private static final Log4j log = new Log4j();
	/** 缓存实例列表,特殊处理,在同进程的不同thread中可以通过调用本类的<code>Cache.getCache()</code>获取同名Cache实例. */
	private static final Hashtable<String,Cache> cacheTable = new Hashtable<String,Cache>();
	/** 缓存名称,用于实例区分. */
	private final String cacheName;
	/** 缓存体容器. */
	private final LinkedHashMap<_CacheKey,Object> cache = new LinkedHashMap<_CacheKey,Object>(16, 0.75f);
	/** 保存已超时的对象(key和value依次存放),等待调用<code>{@link com.dallanex.v2.Cache#handler handler}</code>处理. */
	private final LinkedList<Object> queueTimeout = new LinkedList<Object>();
	/** Cache中存放的对象超时时间,单位秒. */
	private int timeout = 0;
	/** Cache中存放的对象超时后的处理类对象,默认为<code>{@link com.dallanex.v2.Cache Cache}</code>实现的方法. */
	private TimeoutHandler handler = null;
	/** 常驻超时处理线程. */
	private _TimeoutProcessor mainProcessor = new _TimeoutProcessor();
	/** 动态超时处理线程可启动的最大数. */
	private int dynProcessor = 5;
	/** 每批从超时队列取出处理的对象数. */
	private int procBatch = 5;
	/** 超时监控线程在等待超时时未完成的第一个存放在Cache中的key. */
	private _CacheKey waitKey = null;
	/** 用于多线程控制 - 超时监控线程 */
	private boolean monitoring = false;
	/** 超时监控线程最长空闲时间[毫秒] */
	private int maxIdle = 60000;

	/* 构造函数 */
	public Cache(String name)
	{
		// Names are unique per process; the instance is registered before persisted data is
		// loaded.
		if(cacheTable.containsKey(name))
			throw new RuntimeException("同名cache已经存在["+name+"]，如要获取同名cache实例，请用Cache.getCache()方法");
		cacheName = name;
		cacheTable.put(name, this);
		// Restores entries saved by close under this name; with timeout still 0 nothing expires
		// until setTimeout or configure turns it on.
		loadCache();
	}

	/**
	 * 获取指定的已经存在的Cache实例.
	 * <p><u>说明:</u>指定名称的Cache实例须要已经创建
	 * @param name (Cache名称).
	 * @return 已经创建的Cache实例.
	 */
	public static Cache getCache(String name)
	{
		return cacheTable.get(name);
	}

	/**
	 * 获取服务器的Cache实例.
	 * <p><u>说明:</u>该Cache实例须要已经创建
	 * @return 已经创建的Cache实例.
	 */
	public static Cache getInstance()
	{
		// Looks up the cache registered under the server's name; returns null if none was created.
		return cacheTable.get(Server.getInstance().getName());
	}

	/**
	 * 存放对象.
	 * <p><u>说明:</u>以Object类型值对象的key关键字放入Cache中
	 * @param key (Object类型key关键字),object (任意Object值对象). key不能为null,value可以为null.
	 * @exception NullPointerException 如果key的值 == null.
	 */
	public void store(Object key, Object value)
	{
		if(key == null)
			throw new NullPointerException("key值不能为null");
		synchronized(cache)
		{
			// The new wrapper carries the current time. When the key already exists, LinkedHashMap
			// keeps the original wrapper and its insertion position, so storing again only
			// replaces the value and does not postpone its expiry.
			cache.put(new _CacheKey(key), value);
			// The first entry in an empty cache starts monitoring again, because the monitor may
			// have exited after idling. Later stores need no wake-up, since they go to the tail
			// and cannot expire before the head.
			if((timeout > 0) && (cache.size() == 1))
				startupMonitor();
		}
	}
	/**
	 * 启动超时检测线程
	 */
	public void startupMonitor()
	{
		synchronized(cache)
		{
			// If a monitor is already running, notify wakes it from its idle or deadline wait so
			// it rereads the head of the cache.
			if(!monitoring)
			{
				monitoring = true;
				ThreadsPool.getInstance().doWork(this);
				log.debug("启动超时监控线程");
			}
			else
			{
				cache.notify();
			}
		}
	}
	/**
	 * 读取对象.
	 * <p><u>说明:</u>读取存放的在Cache中由key值指定对象,对象不会从Cache中删除
	 * @param key (Object类型key关键字).
	 * @return object (存放在Cache中的对象). key不存在返回null.
	 * @exception NullPointerException 如果key的值 == null.
	 */
	public Object peek(Object key)
	{
		if(key == null)
			throw new NullPointerException("key值不能为null");
		synchronized(cache)
		{
			// Lookup matches on the user key alone, because _CacheKey equality ignores the
			// timestamp.
			return cache.get(new _CacheKey(key));
		}
	}

	/**
	 * 删除对象.
	 * <p><u>说明:</u>从Cache中删除由key值指定的对象,删除动作不会触发超时处理
	 * @param key (Object类型key关键字).
	 * @return object (存放在Cache中的对象). key不存在返回null.
	 * @exception NullPointerException 如果key的值 == null.
	 */
	public Object remove(Object key)
	{
		if(key == null)
			throw new NullPointerException("key值不能为null");
		_CacheKey mk = new _CacheKey(key);
		Object obj;
		synchronized(cache)
		{
			obj = cache.remove(mk);
			// If the removed entry is the one the monitor is waiting on, clearing waitKey and
			// notifying makes it restart with the new oldest entry instead of expiring a key that
			// is gone.
			if((waitKey != null) && waitKey.equals(mk))
			{
				waitKey = null;
				cache.notify();
			}
		}
		return obj;
	}

	/**
	 * 配置
	 * @param node
	 * @throws ConfigException
	 */
	protected void configure(XmlNode node) throws ConfigException
	{
		// Defaults to 3600 seconds when the node has no timeout attribute; a non-numeric value
		// throws NumberFormatException.
		int timeout = 3600;
		TimeoutHandler handler = this.handler;
		if(node.hasAttribute("timeout"))
			timeout = Integer.parseInt(node.getAttribute("timeout"));

		if(timeout > 0)
		{
			// 未配置处理器时使用自身的缺省处理
			try
			{
				// A missing Handler element or class attribute falls through to the catch below,
				// which installs this cache's own logging handler.
				if(!node.hasChildNode("Handler"))
					throw new HandlerAttrException();
				XmlNode nodeHandler = node.getChildNode("Handler");
				if(!nodeHandler.hasAttribute("class"))
					throw new HandlerAttrException();
				String handlerClass = nodeHandler.getAttribute("class");
				// An existing handler of the same class is kept and only has its parameters
				// applied again, so its other state survives reconfiguration.
				if((this.handler == null) || !this.handler.getClass().getName().equals(handlerClass))
				{
					try
					{
						handler = (TimeoutHandler)CachedClassLoader.newInstance(handlerClass);	
					}
					catch(Exception e)
					{
						throw new ConfigException(e);
					}
				}
				if(nodeHandler.hasChildNode("Parameters"))
				{
					XmlNode nodeParas = nodeHandler.getChildNode("Parameters");
					int nlPara = nodeParas.getChildNodeLength("Parameter");
					for(int i = 0;i < nlPara;i ++)
					{
						XmlNode nodePara = nodeParas.getChildNode("Parameter",i);
						if(nodePara.hasAttribute("name") && nodePara.hasAttribute("value"))
						{
							String pname = nodePara.getAttribute("name");
							String pvalue = nodePara.getAttribute("value");
							// Each Parameter's string is converted to the handler field's type by
							// setField; entries lacking name or value are skipped.
							CachedClassLoader.setField(handler, pname, pvalue);
						}
					}
				}
			}
			catch(HandlerAttrException e)
			{
				log.all("Cache",e.getMessage());
				handler = this;
			}
		}
		// When timeout is 0 or negative, no handler is read from the node and the current one is
		// passed on, with null becoming this cache.
		setTimeout(timeout, handler);
	}
	/**
	 * 超时监控线程的工作名称
	 * <p>WorkIntf接口:
	 * @see com.dallanex.v2.WorkIntf
	 */
	public String getWorkName()
	{
		return "超时监控进程";
	}

	/**
	 * 超时监控线程
	 * <p>Runnable接口:
	 * @see java.lang.Runnable
	 */
	public void run()
	{
		// Set after one full maxIdle wait with an empty cache, so the task exits at the next empty
		// check and gives its thread back to the pool.
		boolean exitOnEmpty;
		monitor:
		while(timeout > 0)
		{
			synchronized(cache)
			{
				exitOnEmpty = false;
				while(true)
				{
					if(!cache.isEmpty())
					{
						Iterator<_CacheKey> keys = cache.keySet().iterator();
						// The head of the LinkedHashMap is the oldest insertion and so the next
						// entry to expire.
						waitKey = keys.next();
						// Remaining time in milliseconds: with timeout 30 s, timein 1000 and now
						// 21000 this gives 30000 + 1000 - 21000 = 10000 ms to wait.
						long waitToTimeout = timeout * 1000 + waitKey.timein - System.currentTimeMillis();
						while(waitToTimeout > 0)
						{
							try
							{
								// Wakes early on notify from store, remove, setTimeout or close;
								// the checks below decide whether to keep waiting, restart or
								// quit.
								cache.wait(waitToTimeout);
							}
							catch(InterruptedException e){}
							if(timeout <= 0)
							{
								// 超时机制停用,退出
								monitoring = false;
								break monitor;
							}
							if(waitKey == null)
								//已经移出,重新取第一条
								continue monitor;
							// Recomputed after each wake because setTimeout may have changed the
							// timeout during the wait.
							waitToTimeout = timeout * 1000 + waitKey.timein - System.currentTimeMillis();
						}
						// Key and value go in as two consecutive queue elements, the pair layout
						// the processor and ls rely on. The resident processor is started or woken
						// under the queue lock.
						synchronized(queueTimeout)
						{
							queueTimeout.addLast(waitKey);
							queueTimeout.addLast(cache.remove(waitKey));
							mainProcessor.startup();
						}
						//已经移出,重新取第一条
						continue monitor;
					}
					// Cache Empty

					if((timeout <= 0) || exitOnEmpty)
					{
						// 超时机制停用或空闲超出,退出
						monitoring = false;
						break monitor;
					}

					long start = System.currentTimeMillis();
					try
					{
						cache.wait(maxIdle);
					}
					catch(InterruptedException e){}
					if(timeout <= 0)
					{
						// 超时机制停用,退出
						monitoring = false;
						break monitor;
					}
					// Only a wait that ran the full maxIdle counts as idle; an earlier notify just
					// lets the loop recheck the cache.
					if(System.currentTimeMillis() - start >= maxIdle)
					{
						//空闲超出,退出
						exitOnEmpty = true;
					}
				}
			}
		}
		// Reached after any break, or at once if timeout was already 0, so a later startupMonitor
		// submits a new task.
		monitoring = false;
		log.debug("超时监控线程退出");
	}

	/**
	 * 超时缺省处理
	 * <p>TimeoutHandler接口:
	 * @see com.dallanex.v2.TimeoutHandler#handler
	 */
	public void handler(Object key, Object value)
	{
		// Default handler when none is configured: logs each expired pair and discards it.
		log.info("timeout object: key=",key,";value=",value);
	}

	/**
	 * 加载上次关闭时保存到文件中的缓存数据,加载后删除该文件.
	 * @see com.dallanex.v2.Cache#close
	 */
	private void loadCache()
	{
		// Relative to the working directory and built from the cache name, matching the file close
		// writes.
		File file = new File("Cache."+cacheName+".seri");
		if(!file.exists())
			return;
		try (FileInputStream fin = new FileInputStream(file))
		{
			ObjectInputStream in = new ObjectInputStream(fin);
			// Read order must match close: first the pending timeout queue, then the map with its
			// original timestamps, so restored entries keep counting from when they were first
			// stored.
			LinkedList<Object> queueTimeout = (LinkedList<Object>)in.readObject();
			LinkedHashMap<_CacheKey,Object> cache = (LinkedHashMap<_CacheKey,Object>)in.readObject();
			this.queueTimeout.addAll(queueTimeout);
			this.cache.putAll(cache);
			log.debug("Cache Loaded ",cache.size(),
				" Objects");
			fin.close();
		}
		catch (FileNotFoundException e){}
		catch (IOException e)
		{
			log.warn(e);
		}
		catch (ClassNotFoundException e)
		{
			log.warn(e);		
		}
		catch(Throwable t)
		{
			log.warn(t);
		}
		finally
		{
			// The file is deleted whether or not reading succeeded, so the next cache of this name
			// does not read it again.
			file.delete();
		}
	}
	/**
	 * 关闭缓存.
	 * <p>仍有未处理的对象时保存到文件中,下次创建同名Cache时加载.
	 * @see com.dallanex.v2.Cache#loadCache
	 */
	public void close()
	{
		// Zeroing timeout before the notifies makes the monitor exit when it wakes. Setting
		// handler to null under the queue lock stops processors from taking further batches.
		timeout = 0;
		synchronized(cache)
		{
			cache.notify();
		}
		synchronized(queueTimeout)
		{
			queueTimeout.notify();
			// 处理线程不再取出超时对象, 余下的在下面保存
			handler = null;
		}
		cacheTable.remove(cacheName);
		log.info("Cache close.");
		// The cache lock is taken before the queue lock, the same order the monitor uses when it
		// appends to the queue while holding the cache lock.
		synchronized(cache)
		{
			synchronized(queueTimeout)
			{
				if((queueTimeout.size() == 0) && (cache.size() == 0))
					return;

				// ObjectOutputStream needs every stored key and value to be serializable; if
				// writing throws, the exception is logged and the in-memory data is not cleared.
				try (FileOutputStream fout = new FileOutputStream("Cache."+cacheName+".seri"))
				{
					ObjectOutput out = new ObjectOutputStream(fout);
					out.writeObject(queueTimeout);
					out.writeObject(cache);
					out.flush();
					fout.close();
					queueTimeout.clear();
					cache.clear();
				}
				catch (Exception e)
				{
					log.warn(e);
				}
			}
		}
	}

	/**
	 * 设置超时
	 * @param timeout 超时时间. 时间单位:秒
	 * @param handler 超时处理类实现. 为null时使用自身的缺省处理.
	 */
	public void setTimeout(int timeout, TimeoutHandler handler)
	{
		// The handler is set first so a processor started below already sees it.
		setTimeoutHandler(handler);
		// Enabling starts the monitor and processor for data already present, such as entries
		// loaded from file. Disabling stores the new value before notifying, so the woken tasks
		// exit. Changing one positive value to another only updates the field, which the monitor
		// uses on its next recomputation.
		if((this.timeout <= 0) && (timeout > 0))
		{
			this.timeout = timeout;
			log.debug("Cache.timeout: ",this.timeout);
			if(cache.size() > 0)
				startupMonitor();
			if(queueTimeout.size() > 0)
				mainProcessor.startup();
		}
		else if((this.timeout > 0) && (timeout <= 0))
		{
			this.timeout = timeout;//在notify之前设置timeout,这样在超时监听线中的处理可直接退出
			log.debug("Cache.timeout: ",this.timeout);
			synchronized(cache)
			{
				cache.notify();
			}
			synchronized(queueTimeout)
			{
				queueTimeout.notifyAll();
			}
		}
		else if(this.timeout != timeout)
		{
			this.timeout = timeout;
			log.debug("Cache.tim, t: ",this.timeout);
		}
	}

	/**
	 * 更改超时监听处理类
	 * @param handler 超时处理类实现. 为null时使用自身的缺省处理.
	 */
	public void setTimeoutHandler(TimeoutHandler handler)
	{
		// Null is replaced by this cache, so handler stays non-null after this call until close
		// clears it.
		if(handler == null)
			handler = this;
		
		if(this.handler != handler)
		{
			this.handler = handler;
			if(this.handler != null)
				log.debug("Cache.Handler: ",this.handler.getClass().getName());
		}
	}


	/**
	 * 超时处理线程
	 *
	 */
	private class _TimeoutProcessor implements WorkIntf
	{
		/**
		 * Guarded by the queue lock; tells startup whether to submit the resident task or only
		 * wake it.
		 */
		private boolean working = false;
		private boolean dynamic = false;
		/**
		 * Only the resident instance's counter is used; dynamic tasks decrement it through
		 * _processor.
		 */
		private AtomicInteger dynNumber = new AtomicInteger(0);
		private final _TimeoutProcessor _processor;
		/**
		 * Length of one idle round in milliseconds; the resident task exits after 10 full idle
		 * rounds and a dynamic task after 1.
		 */
		private long maxIdle = 6000L;

		/**
		 * 构造常驻处理线程
		 *
		 */
		public _TimeoutProcessor()
		{
			// The resident instance builds the single dynamic instance it hands to the pool; every
			// dynamic thread runs that same object and shares its fields.
			_processor = new _TimeoutProcessor(this);
		}
		/**
		 * 构造动态处理线程
		 * @param p 常驻处理线程.
		 */
		public _TimeoutProcessor(_TimeoutProcessor p)
		{
			dynamic = true;
			_processor = p;
		}

		/**
		 * 启动
		 */
		public void startup()
		{
			synchronized(queueTimeout)
			{
				if(working)
					queueTimeout.notifyAll();
				else
				{
					working = true;
					// Only the resident processor is started here; dynamic ones are launched from
					// run when the backlog is large.
					ThreadsPool.getInstance().doWork(_TimeoutProcessor.this);
					log.debug("启动常驻超时处理器");
				}
			}
		}

		/* runnable */
		public void run()
		{
			_CacheKey[] mks;
			Object[] values;
			TimeoutHandler h;
			int exitOnEmpty;
			boolean runnable = true;
			while(runnable)
			{
				synchronized(queueTimeout)
				{
					exitOnEmpty = 0;
					while(queueTimeout.isEmpty())
					{
						// This exit check runs only while the queue is empty, so pairs already
						// queued are still drained after timeout turns 0, as long as a handler
						// remains.
						if(!((timeout <= 0) || (dynamic && (exitOnEmpty > 0)) || (exitOnEmpty >= 10)))
						{
							long start = System.currentTimeMillis();
							try
							{
								queueTimeout.wait(maxIdle);
							}
							catch(InterruptedException e){}
							if(System.currentTimeMillis() - start >= maxIdle)
								exitOnEmpty += 1;
						}
						else
						{
							working = false;
							runnable = false;
							break;
						}
					}
					if(!runnable)
						break;
					// 缓存已关闭, 余下的超时对象由close()保存
					h = handler;
					// A null handler means close has run; the task stops and leaves the remaining
					// pairs in the queue for close to persist.
					if(h == null)
					{
						working = false;
						break;
					}
					// Pairs are taken in batches of at most procBatch. With procBatch 5, 24 queue
					// elements are 12 pairs; 5 are taken and 7 remain.
					int size = queueTimeout.size()/2;
					if(size >= procBatch)
					{
						mks = new _CacheKey[procBatch];
						values = new Object[procBatch];
					}
					else
					{
						mks = new _CacheKey[size];
						values = new Object[size];
					}
					for(int i = 0; i < mks.length; i += 1)
					{
						mks[i] = (_CacheKey)queueTimeout.removeFirst();
						values[i] = queueTimeout.removeFirst();
					}
					size -= mks.length;
					log.all("尚有[",size,"]个超时对象待处理");
					// Continuing that example with no dynamic tasks running: 7 >= 5*1 starts one,
					// then 7 >= 5*2 fails. Each further task needs another procBatch of backlog,
					// up to dynProcessor.
					while(!dynamic && (dynNumber.intValue() < dynProcessor) &&
							(size >= procBatch*(dynNumber.intValue() + 1)))
					{
						//启动动态处理线程
						// 所有动态线程共享一个_TimeoutProcessor对象实例
						ThreadsPool.getInstance().doWork(_processor);
						int n = dynNumber.incrementAndGet();
						log.debug("启动动态超时处理器,总共:",n,", 队列中剩余:",size);
					}
				}
				//动态reload
				if(h instanceof Reloadable)
					//只允许一个线程
					synchronized(mainProcessor)
					{
						// One thread at a time checks for a newer class file. The reloaded
						// instance replaces the shared handler, so other processors use it from
						// their next batch; the null check skips this after close.
						if(handler != null)
							h = handler = (TimeoutHandler)CachedClassLoader.reload((Reloadable)handler);
				}
				// Handlers run outside the queue lock so the monitor can keep appending. A
				// RuntimeException from one pair is logged and the rest of the batch still runs.
				for(int i = 0;i < mks.length;i ++)
				{
					log.all("timeout=",timeout,"; current=",System.currentTimeMillis(),"; timein=",mks[i].timein);
					try
					{
						h.handler(mks[i].key, values[i]);
					}
					catch(RuntimeException e)
					{
						log.error(e);
					}
				}
			}
			if(dynamic)
			{
				// Dynamic tasks decrement the resident's counter, so the resident can start new
				// ones later.
				int n = _processor.dynNumber.decrementAndGet();
				log.debug("动态超时处理器退出,剩余:",n);
			}
			else
				log.debug("常驻超时处理器退出,剩余:",dynNumber);
		}

		/**
		 * 名称
		 */
		public String getWorkName()
		{
			return "超时处理进程";
		}
	}

	/**
	 * 内部使用的封装key值的包装类 : 其中时间用于控制超时间隔
	 */
	private static class _CacheKey implements Serializable
	{
		private static final long serialVersionUID = -1555308198957030398L;
		/** 用户的缓存key关键字. */
		public final Object key;
		/** 该对象放到缓存中的时间. */
		public final long timein;

		/**
		 * 内部构造函数
		 * @param k 用户指定的key对象.
		 */
		public _CacheKey(Object k)
		{
			key = k;
			timein = System.currentTimeMillis();
		}

		/**
		 * equals
		 * <p>Object方法:
		 * @see java.lang.Object#equals
		 */
		public boolean equals(Object o)
		{
			// Equality and hash use only the user key, so a new wrapper built for lookup or
			// removal matches the stored one whatever its timestamp.
			return key.equals(((_CacheKey)o).key);
		}

		/**
		 * hashCode
		 * <p>Object方法:
		 * @see java.lang.Object#hashCode
		 */
		public int hashCode()
		{
			return key.hashCode();
		}

		/**
		 * toString
		 * <p>Object方法:
		 * @see java.lang.Object#toString
		 */
		public String toString()
		{
			return key.toString();
		}
	}

	/**
	 * The queue holds two elements per expired pair, hence the division when reporting pairs
	 * awaiting handling.
	 */
	void ls(PrintWriter out)
	{
		out.println(cacheName+": object(s) in cache: "+cache.size());
		out.println(cacheName+": object(s) waiting handle because of timeout: "+(queueTimeout.size()/2));
	}

	/**
	 * With accessOrder false, putting keys 3 and 1 again and getting key 2 leave insertion order
	 * unchanged, so the iterator prints 1, 2, 3; the cache's expiry order relies on this
	 * behaviour.
	 */
	public static void main(String[] args) {
		 LinkedHashMap<String,String> map = new LinkedHashMap<String, String>(16,0.75F,false);
		 map.put("1", "12341");
		 map.put("2", "12342");
		 map.put("3", "12343");
		 map.put("3", "4323");
		 map.put("3", "123223");
		 map.put("3", "43122222123");
		 map.put("1", "12341");
		 map.get("2");
		 Iterator<String> it = map.keySet().iterator();
		 System.out.println(it.next());
		 System.out.println(it.next());
		 System.out.println(it.next());
	}
}
