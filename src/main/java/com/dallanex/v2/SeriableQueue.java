/*
 * Keeps a named FIFO queue of Serializable objects partly in memory and partly in a file named
 * after the queue with a .seri suffix, so a large backlog and unconsumed items survive a restart.
 * Pushes go to memory until it holds sizeOnSeri objects or the file already exists, then they are
 * appended to the file; pops drain memory and refill it from the file in batches through load. The
 * inner SeriFile defines the file layout: a 16-byte header with the stored object count and the
 * position of the first object, then length-prefixed serialized records. Each queue registers
 * itself in a static pool by name and adds a shutdown hook that writes the memory part back to the
 * file.
 */
package com.dallanex.v2;

import com.dallanex.util.Formatter;
import com.dallanex.util.Log4j;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.LinkedList;

/**
 * 可序列化的队列类
 */
public class SeriableQueue implements Runnable
{
	private static final Log4j log = new Log4j();

	/**
	 * Memory threshold: once the in-memory list holds this many objects new pushes go to the file,
	 * and it is also the most objects load reads back per call.
	 */
	private final static int sizeOnSeri = 1000;

	/** 队列池*/
	private final static Hashtable<String,SeriableQueue> queuePool
		= new Hashtable<String,SeriableQueue>();

	/** 队列名字 */
	private final String name;

	/** 队列 */
	private final LinkedList<Serializable> _queue
		= new LinkedList<Serializable>();

	/** 是否已经将队列内容序列化，0-不需要，-1-无法删除文件，-2-异常 */
	private int seriState = 0;

	/** 序列化文件中的对象数量 */
	private int seriNum = 0;

	/** 记录最大值 */
	private int maxSize = 0;

	/**
	 * Loads any backlog from the file before registering, and a queue created with an existing
	 * name replaces the earlier pool entry; the hook thread calls run, which dumps memory to the
	 * file on JVM exit.
	 */
	public SeriableQueue(final String name)
	{
		this.name = name;
		load();
		queuePool.put(name, this);
		if( _queue.size() > 0 )
			log.debug(name, " Loaded ",
				_queue.size(), " Objects");
		Runtime.getRuntime().addShutdownHook(new Thread(this));
	}

	/**
	 * 获取队列池中的所有队列对象
	 */
	static SeriableQueue[] getQueues()
	{
		// Goes through Object[] because values().toArray() without an argument returns Object[],
		// which cannot be cast to SeriableQueue[].
		final Object[] objs = queuePool.values().toArray();
		final SeriableQueue[] queues = new SeriableQueue[objs.length];
		System.arraycopy(objs, 0, queues, 0, objs.length);
		return queues;
	}

	/**
	 * 依据名字获取队列对象
	 */
	public static SeriableQueue getQueue(String name)
	{
		return queuePool.get(name);
	}

	/**
	 * 获取队列名
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * 输出队列的状态(做为ServerAdmin命令的补充)
	 */
	void ls(PrintWriter out)
	{
		String msg = "ok";
		// Maps seriState to text: 0 is normal, -1 means SeriFile.close could not delete an emptied
		// file, -2 means rewriting or compacting the file threw an IOException.
		if( seriState == -1 )
			msg = "delete " + name + ".seri file failed";
		else if( seriState == -2 )
			msg = "serialize exception occur, find the detail message in the log";
		else if( seriState != 0 )
			msg = "unknow state!";
		out.println(name + "'s serialize state: " + msg);
		out.println("    size:      "
			+ Formatter.fmtNumR(size()));
		out.println("      in mem:  "
			+ Formatter.fmtNumR(_queue.size()));
		out.println("      in file: "
			+ Formatter.fmtNumR(seriNum));
		out.println("    max size:  "
			+ Formatter.fmtNumR(maxSize));
	}

	/**
	 * Appends up to sizeOnSeri objects from the head of the file to memory and sets seriNum to
	 * what is left; e.g. with 1500 stored objects 1000 are read and seriNum becomes 500. When the
	 * file runs out first, readObject throws EOFException and seriNum becomes 0; other exceptions
	 * are only logged and keep whatever was read.
	 */
	private void load()
	{
		final File f = new File(name + ".seri");
		// 文件存在并且队列序列化状态正常时才load
		// 当队列序列化发生异常时，禁止消息推入队列，
		// 否则load时会导致队列中的消息序号重置
		if( !f.exists() || seriState != 0 ) return ;
		SeriFile serif = null;
		try
		{
			serif = new SeriFile(f, true);
			for( int i=0; i<sizeOnSeri; i++ )
			{
				final Serializable obj = serif.readObject();
				// A null record is treated like the end of the file.
				if( obj == null )	throw new EOFException();
				_queue.addLast(obj);
			}
			//经过以上读取之后队列serif中还有序列化消息，
			//需要单独记录在seriNum中
			seriNum = (int)serif.getObjNum();
		}
		catch( EOFException e )
		{
			seriNum = 0;
		}
		catch( Exception e )
		{
			log.warn(e);
		}
		finally
		{
			if( serif != null )	serif.close();
		}
	}

	/**
	 * 进栈方法
	 * <p>
	 * @param obj 压入的对象
	 * <br>TODO: 如果由于磁盘满等原因无法写入序列化文件时，
	 *         需要一个报警机制。
	 */
	public void push(final Serializable obj)
	{
		synchronized (this)
		{
			final File f = new File(name + ".seri");
			// Once the file exists every push goes to it even when memory is below the threshold,
			// because pops take memory first and a newer object kept in memory would be returned
			// before older ones waiting in the file.
			if( seriState == 0 //序列化状态正常
			&& (f.exists()     //序列化文件存在或
			||  _queue.size() >= sizeOnSeri //内存队列大小超过限制
			))
			{
				SeriFile serif = null;
				try
				{
					//适当地超出序列化的大小限制也可以
					//以便于读的时候多load一些序列化文件。
					serif = new SeriFile(f, false);
					serif.writeObject(obj);
					// seriNum follows the header count, which includes the objects already in the
					// file.
					seriNum = (int)serif.getObjNum();
				}
				catch( Exception e )
				{
					log.error(e);
					// 无法写入文件时放入内存队列
					_queue.addLast(obj);
				}
				finally
				{
					if( serif != null )	serif.close();
				}
			}
			else
			{
				_queue.addLast(obj);
			}
			// maxSize keeps the peak of memory plus file objects until getMaxSize resets it.
			final int size = _queue.size() + seriNum;
			if( size>maxSize )  maxSize = size;
		}
	}

	public void push(final Serializable[] objs)
	{
		synchronized (this)
		{
			final File f = new File(name + ".seri");
			if( seriState == 0 //序列化状态正常
			&& (f.exists()     //序列化文件存在或
			||  _queue.size() >= sizeOnSeri //内存队列大小超过限制
			))
			{
				SeriFile serif = null;
				// i is declared outside the try so the catch knows where writing stopped; the
				// failing object and all after it go to memory, and null entries are skipped on
				// both paths.
				int i = 0;
				try
				{
					//适当地超出序列化的大小限制也可以
					//以便于读的时候多load一些序列化文件。
					serif = new SeriFile(f, false);
					for( ; i<objs.length; i++ )
						if( objs[i] != null )	serif.writeObject(objs[i]);
					seriNum = (int)serif.getObjNum();
				}
				catch( Exception e )
				{
					log.error(e);
					// 未写入文件的对象放入内存队列
					for( ; i<objs.length; i++ )
						if( objs[i] != null )	_queue.addLast(objs[i]);
				}
				finally
				{
					if( serif != null )	serif.close();
				}
			}
			else
			{
				for( int i=0; i<objs.length; i++ )
					if( objs[i] != null )	_queue.addLast(objs[i]);
			}
			final int size = _queue.size() + seriNum;
			if( size>maxSize )  maxSize = size;
		}
	}

	/**
	 * 出栈方法
	 * <p>
	 */
	public Serializable pop()
	{
		synchronized (this)
		{
			if( _queue.isEmpty() )
				load();
			// removeFirst throws NoSuchElementException when both memory and file are empty, so
			// callers check isEmpty first.
			return _queue.removeFirst();
		}
	}

	public Serializable[] pop(final int number)
	{
		synchronized (this)
		{
			if( _queue.isEmpty() )
				load();
			final Serializable[] objs;
			// Only refills when memory is empty, so the result holds at most what memory holds;
			// e.g. 300 objects left in memory give 300 even if the file has more, and an empty
			// queue gives an empty array.
			if( _queue.size() > number )
				objs = new Serializable[number];
			else
				objs = new Serializable[ _queue.size() ];
			for( int i=0; i<objs.length; i++ )
				objs[i] = _queue.removeFirst();
			return objs;
		}
	}

	/**
	 * 判断队列是否为空
	 */
	public boolean isEmpty()
	{
		synchronized (this)
		{
			// Loading here keeps a queue whose objects are only in the file from being reported
			// empty.
			if( _queue.isEmpty() )
				load();
			return _queue.isEmpty();
		}
	}

	/**
	 * 将队列seri状态复位，经过seri失败之后，需要手工的将问题处理之后调用
	 * <p>
	 */
	public void reset()
	{
		seriState = 0;
	}

	/**
	 * 获取队列的seri状态
	 * <p>
	 */
	public int state()
	{
		return seriState;
	}

	/**
	 * 获取队列的大小
	 * <p>
	 */
	public int size()
	{
		// seriNum is only refreshed by push and load.
		return _queue.size() + seriNum;
	}

	/**
	 * 将队列序列化到文件
	 * <p>
	 */
	public void close()
	{
		// Writes the memory part into the file with the first object flagged beFirst, so
		// firstObjPos points to it and these older objects are read before the records near the
		// start of the file; memory is then cleared and the queue leaves the pool. An empty queue
		// returns early and stays in the pool.
		synchronized( this )
		{
			if( _queue.size() == 0 )return ;
			SeriFile serif = null;
			try
			{
				serif = new SeriFile(new File(name + ".seri"), false);
				for( int i=0; i<_queue.size(); i++ )
					serif.writeObject(_queue.get(i), (i==0));
				log.debug(name, " Dumped ",
					serif.getObjNum(), " Objects");
			}
			catch( Exception e )
			{
				log.warn(e);
			}
			finally
			{
				if( serif != null )
					serif.close();
			}
			_queue.clear();
			queuePool.remove(name);
		}
	}

	public void run()
	{
		close();
	}

	/**
	 * Opens the queue file for one pass; the header is only rewritten, or the emptied file
	 * deleted, in close, so each instance must be closed, as every caller does in finally.
	 */
	private class SeriFile
	{
		/** 序列文件对象 */
		private final File file;

		/** 序列化文件对象 */
		private final RandomAccessFile RACFile;

		/** 文件打开模式 */
		private final boolean doRead;

		/** 对象数量 */
		private long objNum = 0;

		/** 队列中第一个对象位置 */
		private long firstObjPos = 16;

		/**
		 * An existing file has its header read, and in read mode the pointer moves to firstObjPos.
		 * A missing file is an error in read mode, while in write mode it is created with count 0
		 * and firstObjPos 16, just past the header.
		 */
		private SeriFile(final File f, final boolean read)
		throws IOException
		{
			this.file = f;
			this.doRead = read;
			if( file.exists() )
			{
				this.RACFile = new RandomAccessFile(file, "rw");
				try
				{
					objNum = RACFile.readLong();
					firstObjPos = RACFile.readLong();
					if( doRead )
						RACFile.seek(firstObjPos);
				}
				catch( IOException e )
				{
					RACFile.close();
					throw e;
				}
			}
			else
			{
				if( doRead )
					throw new FileNotFoundException(file.getName() + "没有找到");
				this.RACFile = new RandomAccessFile(file, "rw");
				RACFile.writeLong(objNum);
				RACFile.writeLong(firstObjPos);
			}
		}

		public void writeObject(final Object obj, final boolean beFirst)
		throws IOException
		{
			//在RACFile.length()向后缩短的情况下，firstObjPos指向
			//了过期的地址
			if(beFirst) firstObjPos = RACFile.length();
			RACFile.seek(RACFile.length());
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			final ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(obj);
			oos.flush();
			final byte[] buf = bos.toByteArray();
			// Each record is a 4-byte length followed by a complete ObjectOutputStream stream, so
			// every record is decoded on its own.
			RACFile.writeInt(buf.length);
			RACFile.write(buf);
			objNum ++;
		}

		public void writeObject(final Object obj)
		throws IOException
		{
			writeObject(obj, false);
		}

		public Serializable readObject()
		throws IOException, ClassNotFoundException
		{
			// A zero count is how load learns the file is exhausted.
			if( objNum == 0 )
				throw new EOFException();
			int n = 0;
			try
			{
				n = RACFile.readInt();
			}
			catch( EOFException e )
			{
				// At the end of the file reading wraps to the first record after the 16-byte
				// header, where the records that precede firstObjPos begin.
				RACFile.seek(16);
				n = RACFile.readInt();
			}
			final byte[] buf = new byte[n];
			final int r = RACFile.read(buf);
			if( r != n )
				throw new IOException("读文件错误："+r+"/"+n);
			final ObjectInputStream ois = new ObjectInputStream(
				new ByteArrayInputStream(buf));
			final Serializable obj = (Serializable)ois.readObject();
			objNum --;
			return obj;
		}

		public long getObjNum()
		{
			return objNum;
		}

		public void close()
		{
			// An emptied file is deleted rather than rewritten; if deletion fails seriState
			// becomes -1, which stops push from using the file and load from reading it.
			if( objNum == 0 )
			{
				try {RACFile.close();} catch( IOException e ){}
				if( !file.delete() )
				{
					seriState = -1;
					log.error("删除文件[", file.getName(), "]失败!");
				}
				return ;
			}
			else try
			{
				// After reading, the unread bytes from rp up to rs are copied down to firstObjPos
				// in chunks of rp - firstObjPos bytes and the file is cut at the last write; e.g.
				// head 16, read up to 1016, length 3016: 2000 bytes move to 16..2016 in two chunks
				// and the length becomes 2016.
				if( doRead )
				{
					long rp = RACFile.getFilePointer(), rs = RACFile.length();
					// A read pointer below firstObjPos means reading wrapped: only the bytes up to
					// the old firstObjPos are unread, and they move to just after the header,
					// which becomes the new head.
					if( rp < firstObjPos ) //do coversion
					{
						rs = firstObjPos;
						firstObjPos = 16;
					}
					long wp = firstObjPos;
					int bufLen = (int)(rp - wp);
					if( bufLen>0 )
					{
						// 将未读的数据前移到已读部分，压缩文件
						for( int i=0; rp<=rs; i++ )
						{
							if( rs - rp < bufLen )
								bufLen = (int)(rs - rp);
							final byte[] buf = new byte[bufLen];
							RACFile.seek(rp);
							final int r = RACFile.read(buf);
							if( r<=0 )
							{
								// If nothing could be read on the first pass, the head resets to
								// just after the header.
								if( i==0 )
									firstObjPos = 16;
								break;
							}
							rp = RACFile.getFilePointer();
							RACFile.seek(wp);
							RACFile.write(buf, 0, r);
							wp = RACFile.getFilePointer();
							if( r<bufLen ) break;
						}
						RACFile.setLength(wp);
					}
				}
				RACFile.seek(0);
				RACFile.writeLong(objNum);
				RACFile.writeLong(firstObjPos);
				RACFile.close();
			}
			catch( IOException e )
			{
				// -2 blocks further file use by push and load until reset is called.
				seriState = -2;
				log.error(name, " occur exception: ", e.toString());
				log.error(e);
				try {RACFile.close();} catch( IOException x ){}
			}
		}
	}

	/**
	 * 返回历史最大值，并且清零重新计数
	 */
	public synchronized int getMaxSize()
	{
		// Returns the peak since the last call and starts a new period from zero; e.g. a peak of
		// 2500 is returned once, and the next call reports only later peaks.
		final int size = maxSize;
		maxSize = 0;
		return size;
	}
}
