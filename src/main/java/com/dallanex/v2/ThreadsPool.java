/*
 * Keeps a singleton pool of worker threads that run WorkIntf jobs. workerSet holds every live
 * worker, and workerPool holds the idle ones; workerPool also serves as the lock and wait monitor
 * for the shared counters. doWork uses the most recently freed idle worker, or starts a new one
 * while activeNum is below max, or blocks until a worker returns to the pool. A worker waits on
 * its own monitor for a job, runs it, and puts itself back at the front of the pool. If it stays
 * idle for reclaim seconds while above min, it removes itself and ends. configure applies min,
 * then max, then reclaim.
 */
package com.dallanex.v2;

import com.dallanex.exception.ConfigException;
import com.dallanex.util.Formatter;
import com.dallanex.util.Log4j;
import com.dallanex.util.XmlNode;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * 线程池
 */
public class ThreadsPool 
{
  private static final Log4j log = new Log4j(); 

  /**
   * Set by the constructor, so a second constructor call, including one from outside getInstance,
   * throws.
   */
  private static ThreadsPool instance = null; 
  
  private final HashSet<_Worker> workerSet = new HashSet<_Worker>();
  
  private final LinkedList<_Worker> workerPool = new LinkedList<_Worker>();

  /**
   * Number of workers kept alive; only idle workers above this count are retired.
   */
  private int min = 0;
  
  private int max = 100;
  
  /**
   * Idle timeout in seconds; the worker multiplies it by 1000 for Object.wait, and a value of 0
   * makes the wait have no timeout.
   */
  private int reclaim = 300;
  
  private int workID = 0;

  /**
   * 在工作的和正在等待的线程数量
   */
  private int activeNum = 0;
  
  /**
   * ThreadsPool是单例的,构造函数只能调用一次.
   */
  public ThreadsPool()
  {
    synchronized( ThreadsPool.class ) {
      if( instance != null ) {
        throw new RuntimeException( "ThreadsPool只能有一个实例, 使用ThreadsPool.getInstance()获取." );
      } else {
        instance = this;
      }
    }
  }

  /**
   * 获取ThreadsPool的实例
   * @return ThreadsPool实例
   */
  public static synchronized ThreadsPool getInstance()
  {
    if( instance == null ) {
      // The constructor stores itself in instance, so the new object does not need to be assigned
      // here.
      new ThreadsPool();
    }
    return( instance );
  }
  
  /**
   * <pre>
   * 在线程池中执行一个工作
   * 1、如果有等待的线程,在正在等待的线程上执行
   * 2、如果没有线程等待,且线程数少于最大值,创建新线程执行
   * 3、如果没有线程等待,且线程数等于最大值,等待线程空闲
   * </pre>
   * @param r 要执行的工作
   */
  public void doWork( WorkIntf r )
  {
    synchronized( workerPool ) {
      _Worker w = null;
      // A new worker is started before it has a job; it sees work as null and waits, and w.doWork
      // below sets the job and notifies it.
      if( workerPool.isEmpty() && activeNum < max ) {
        w = new _Worker();
        w.start();
      } else {
        // The loop re-checks the pool after each wake-up, because notifyAll in a finishing worker
        // can wake several callers for one free worker.
        while( workerPool.isEmpty() ) {
          log.warn( "线程池吃紧！！！！" );
          try {
          workerPool.wait();
          } catch( InterruptedException ignr ) {}
        }
        // Idle workers are added with addFirst and taken with removeFirst, so the most recently
        // freed worker is reused first and older ones can reach the reclaim timeout.
        w = workerPool.removeFirst();
      }
      w.doWork( r );
    }
  }
  
  /**
   * 判断是否所有的线程都是空闲的
   * @return true空闲 | false
   */
  public boolean isAllIdle()
  {
    synchronized( workerPool ) {
      // The pool is idle when every worker in workerSet is also in the idle list; otherwise each
      // worker's current job is logged before the same test is returned.
      if( workerSet.size() == workerPool.size() ) {
        return( true );
      } else {
        log.debug( "Active: ", activeNum, "/", max, ", Idle: ", workerPool.size() );
        _Worker worker;
        Iterator<_Worker> it = workerSet.iterator();
        while( it.hasNext() ) {
          worker = it.next();
          if( worker.work != null ) {
            log.info( worker.getName(), " doing ", worker.work.getWorkName() );
          } else {
            log.debug( worker.getName(), " is idle" );
          }
        }
        return( workerSet.size() == workerPool.size() );
      }
    }
  }

  void ls( PrintWriter out )
  {
    _Worker worker;
    // The summary line is read before the lock is taken; the per-worker rows are read while
    // workerPool is held.
    out.println( "Active: " + activeNum + "/" + max + ", Idle: " + workerPool.size() );
    out.println( "name         doing                            class" );
    out.println( "------------ -------------------------------- ------------------------------------------" );
    synchronized( workerPool ) {
      Iterator<_Worker> it = workerSet.iterator();
      while( it.hasNext() ) {
        worker = it.next();
        if( worker.work != null ) {
          out.println( Formatter.fmtStrL( worker.getName(), 12 ) + " " 
            + Formatter.fmtStrL( worker.work.getWorkName(), 32 ) + " "
            + worker.work.getClass().getName() );
        } else {
          out.println( Formatter.fmtStrL( worker.getName(), 12 ) + " idle" );
        }
      }
    }
  }
  
  /**
   * <pre>
   * 线程工作单元
   * </pre>
   */
  private class _Worker extends Thread
  {
    private WorkIntf work = null;
    
    public _Worker()
    {
      // The constructor runs while doWork or setMin holds workerPool, which is why the counters
      // are changed here without a separate lock.
      activeNum++;
      setName( "PWorker#" + ( ++workID ) );
      workerSet.add( this );
    }
    
    public void doWork( WorkIntf r )
    {
      synchronized( this ) {
        this.work = r;
        // Setting work and calling notify under the worker's own monitor pairs with the null
        // re-check before wait in run, so a job that arrives before the wait begins is not missed.
        notify();
      }
    }
    
    public void run()
    {
      log.debug( getName(), " started." );
      while( true ) {
        try {
          while( true ) {
            if( work == null ) {
              synchronized( this ) {
                try {
                  if( work == null )
                    wait( reclaim * 1000 );
                } catch( InterruptedException e ) {}
              }
              synchronized( workerPool ) {
                if( work == null ) {
                  // idle past the reclaim time: retire this worker if above the minimum
                  if( workerPool.contains( this ) && activeNum > min ) {
                    activeNum--;
                    workerPool.remove( this );
                    workerSet.remove( this );
                    log.debug( getName(), " reclaimed." );
                    return;
                  }
                  continue;
                }
              }
            }

            String workName = work.getWorkName();
            log.all( "doing ", workName );
            try {
              work.run();
            } catch( Throwable t ) {
              log.error( t );
            } finally {
              // work is cleared before the worker rejoins the pool, so doWork never hands a job to
              // a worker that still reports an old one.
              work = null;
              synchronized( workerPool ) {
                workerPool.addFirst( this );
                // notifyAll wakes callers blocked in doWork that are waiting for an idle worker.
                workerPool.notifyAll();
              }
              log.all( workName, "done. Active: ", activeNum, "/", max, 
                ", Idle: ", workerPool.size() );
            }
          }
        } catch( Throwable t ) {
          log.error( t );
        }
      }
    }
  }

  public void setMin( int min )
  {
    synchronized( workerPool ) {
      if( this.min != min ) {
        // Only missing workers are created; for example, min 5 with 2 existing workers starts 3
        // new idle ones, and lowering min creates none.
        int n = min - workerSet.size();
        if( n > 0 ) {
          _Worker w;
          for( int i = 0; i < n; i++ ) {
            w = new _Worker();
            w.start();
            workerPool.addLast( w );
          }
        }
        this.min = min;
        log.debug( "Threads.min: ", this.min );
      }
    }
  }
  
  public void setMax( int max )
  {
    // A max below the current min is ignored, so configure sets min first.
    if( max < min ) {
      return;
    }
    if( this.max != max ) {
      this.max = max;
      log.debug( "Threads.max: ", this.max );
    }
  }
  
  public void setReclaim( int reclaim )
  {
    // Negative values are ignored; 0 is accepted.
    if( reclaim < 0 ) {
      return;
    }
    if( this.reclaim != reclaim ) {
      this.reclaim = reclaim;
      log.debug( "Threads.reclaim: ", this.reclaim );
    }
  }
  
  protected void configure( XmlNode node )
    throws ConfigException
  {
    if( node.hasAttribute( "min" ) ) {
      // A non-numeric attribute makes Integer.parseInt throw NumberFormatException, which ends
      // configure.
      int min = Integer.parseInt( node.getAttribute( "min" ) );
      setMin( min );
    }
    if( node.hasAttribute( "max" ) ) {
      int max = Integer.parseInt( node.getAttribute( "max" ) );
      setMax( max );
    }
    if( node.hasAttribute( "reclaim" ) ) {
      int reclaim = Integer.parseInt( node.getAttribute( "reclaim" ) );
      setReclaim( reclaim );
    }
  }
}
