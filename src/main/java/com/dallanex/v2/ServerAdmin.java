/*
 * Runs the admin console for the server: routeTo greets a new link, checks the administrator's
 * name, source IP and password, and returns the Administrator; setMesgOwner then stores that owner
 * and builds the prompt. After that, handle receives each LineMesg line, dispatches ls, kill,
 * reset, help and q/exit, and prints the prompt again. The ls family, kill and reset read server
 * singletons such as Server, SeriableQueue, ThreadsPool and Cache. Most of them format output into
 * a StringWriter and send it in one admin.print call. A bad argument raises
 * InvalidCommandException, which handle catches to print the usage for that command.
 */
package com.dallanex.v2;

import com.dallanex.exception.ConfigException;
import com.dallanex.exception.VerifyException;
import com.dallanex.util.Formatter;
import com.dallanex.util.Log4j;
import com.dallanex.v2.mesg.LineMesg;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * <pre>
 * 服务器管理端业务逻辑类
 * 1、管理端初始化,登录验证,
 * 2、获取/重置Server的运行状态
 *   2.1 重置消息队列
 *   2.2 显示/断开连接信息
 *   2.3 显示缓存信息
 *   2.4 显示线程池信息
 * 3、断开连接命令
 * 4、退出管理程序
 * <pre>
 */
public class ServerAdmin extends ReloadableObject implements MesgHandler, UserRouter
{
  /**
   * Banner that routeTo prints when a link connects, followed by the local port.
   */
  private static final String version = "Server AdminTool v0.95_051216";

  private static final Log4j log = new Log4j();

  /**
   * Formats the epoch-millisecond connect times in ls_links using the system default time zone.
   */
  private static final DateTimeFormatter dateFmt = DateTimeFormatter.ofPattern( "yyyy/MM/dd HH:mm:ss.SSS" ).withZone( ZoneId.systemDefault() );

  /**
   * Set only in setMesgOwner, so setMesgOwner must run before handle prints any prompt.
   */
  private String prompt;

  /**
   * Last command line that finished without an exception; typing "r" replays it.
   */
  private String lastLine = null;

  /**
   * The connected administrator that all output goes to, set by setMesgOwner; this is not the
   * local variable of the same name in routeTo.
   */
  private Administrator admin;

  /**
   * 实现MesgHandler的接口, 用于处理LineMesg
   */
  public boolean handle( Message msg )
  {
    // The cast assumes only LineMesg objects are routed to this handler.
    LineMesg lmsg = ( LineMesg )msg;
    String line = lmsg.getLine();
    log.info( prompt, line );
    if( line.length() > 0 ) {
      // The last character is tested before trimming, so a trailing control character is not
      // stripped first.
      char c = line.charAt( line.length() - 1 );
      // Control character 3 returns false without printing a prompt, unlike every other path,
      // which returns true.
      if( c == '\3' ) {
        return false;
      }
      // Control character 4 disconnects the administrator, just as q/exit does.
      if( c == '\4' ) {
        admin.disconnect();
        return true;
      }
      // A line of only spaces trims to empty, so the tokenizer finds no command and only the
      // prompt is printed.
      line = line.trim();
      // "r" is swapped for the stored line before tokenizing; because the stored line is assigned
      // back to itself, repeated "r" keeps replaying the same command.
      if( line.equals( "r" ) && lastLine != null ) {
        line = lastLine;
      }
      StringTokenizer st = new StringTokenizer( line );
      try {
        if( st.hasMoreTokens() ) {
          String cmd = st.nextToken();
          if( cmd.equals( "ls" ) ) {
            ls( st );
            // lastLine is updated only after the command returns normally, so a command that
            // throws is not remembered for "r".
            lastLine = line;
          }
          else if( cmd.equals( "kill" ) ) {
            kill( st );
            lastLine = line;
          }
          else if( cmd.equals( "reset" ) ) {
            reset( st );
            lastLine = line;
          }
          else if( cmd.equals( "q" ) || cmd.equals( "exit" ) ) {
            admin.disconnect();
            return true;
          }
          else if( cmd.equals( "help" ) ) {
            if( st.hasMoreTokens() ) {
              help( st.nextToken() );
            }
            else {
              help( null );
            }
            lastLine = line;
          }
          else {
            // An unknown word is passed to help, which falls through to its "unrecognized command"
            // branch; lastLine is left unchanged.
            help( cmd );
          }
        }
      }
      catch( InvalidCommandException e ) {
        admin.println( "错误的命令格式: " + line );
        // e.cmd names the command whose arguments were wrong, so only that command's usage is
        // shown.
        help( e.cmd );
      }
      catch( ConfigException e ) {
        admin.println( e.getMessage() );
      }
      admin.print( prompt );
      return true;
    }
    else {
      admin.print( prompt );
      return true;
    }
  }

  /**
   * 帮助
   * @param cmd 命令
   */
  private void help( String cmd )
  {
    // With no argument, help prints the list of commands; otherwise it prints the syntax of one
    // command.
    if( cmd == null ) {
      admin.println( "help   - 显示帮助" );
      admin.println( "ls     - 显示运行信息" );
      admin.println( "kill   - 断开连接" );
      admin.println( "reset  - 重置队列" );
      admin.println( "q/exit - 退出" );
      return;
    }
    if( cmd.equals( "help" ) ) {
      admin.println( "help [命令] - 显示命令帮助信息" );
    }
    else if( cmd.equals( "ls" ) ) {
      admin.println( "ls user [用户名]  - 显示用户信息" );
      admin.println( "ls host [主机名]  - 显示主机信息" );
      admin.println( "ls queue [队列名] - 显示队列信息" );
      admin.println( "ls link(s)        - 显示连接信息" );
      admin.println( "ls thread(s)      - 显示线程信息" );
      admin.println( "ls cache          - 显示缓存信息" );
    }
    else if( cmd.equals( "kill" ) ) {
      admin.println( "kill user 用户名 [连接编号] - 断开指定用户的连接" );
      admin.println( "kill host 主机名 [连接编号] - 断开指定主机的连接" );
    }
    else if( cmd.equals( "reset" ) ) {
      admin.println( "reset 队列名 - 重置指定队列的状态" );
    }
    else if( cmd.equals( "exit" ) || cmd.equals( "q" ) ) {
      admin.println( "q/exit - 退出" );
    }
    else {
      admin.println( "不能识别的命令: " + cmd );
      admin.println( "help - 显示帮助" );
    }
  }

  /**
   * 列出运行状态信息
   * @param st 命令行分析器
   * @throws InvalidCommandException 未知命令
   * @throws ConfigException 配置异常
   */
  private void ls( StringTokenizer st )
    throws InvalidCommandException, ConfigException
  {
    // A bare "ls" has no subtype, so it is rejected with the ls usage.
    if( st.countTokens() < 1 ) {
      throw new InvalidCommandException( "ls" );
    }
    String type = st.nextToken();
    if( type.equals( "user" ) ) {
      ls_user( st );
    }
    else if( type.equals( "host" ) ) {
      ls_host( st );
    }
    else if( type.equals( "queue" ) ) {
      ls_queue( st );
    }
    else if( type.equals( "thread" ) || type.equals( "threads" ) ) {
      ls_threads();
    }
    else if( type.equals( "link" ) || type.equals( "links" ) ) {
      ls_links();
    }
    else if( type.equals( "cache" ) ) {
      ls_cache();
    }
    else {
      throw new InvalidCommandException( "ls" );
    }
  }

  /**
   * ls user [用户名]
   * 显示用户信息
   * @param st 命令行分析器
   * @throws ConfigException 配置异常
   */
  private void ls_user( StringTokenizer st )
    throws ConfigException
  {
    StringWriter buf = new StringWriter();
    PrintWriter out = new PrintWriter( buf );
    // With a name, only that user's details are printed; without one, every user in UserContainer
    // is listed with a running index, for example "user[0]:", padded to ten characters.
    if( st.hasMoreTokens() ) {
      String username = st.nextToken();
      User user = Server.getInstance().getUser( username );
      user.ls( out );
    }
    else {
      Iterator<User> it = UserContainer.getInstance().iterator();
      out.println( "          name             login status" );
      out.println( "--------- ---------------- ------------" );
      for( int i = 0; it.hasNext(); i++ ) {
        User user = it.next();
        out.println( Formatter.fmtStrL( "user[" + i + "]: ", 10 )
          + Formatter.fmtStrL( user.getName(), 16 )
          + ( user.isConnect() ? " login" : " not login" ) );
      }
    }
    out.flush();
    admin.print( buf.toString() );
  }

  /**
   * ls host [主机名]
   * 显示主机信息
   * @param st 命令行分析器
   * @throws ConfigException 配置异常
   */
  private void ls_host( StringTokenizer st )
    throws ConfigException
  {
    StringWriter buf = new StringWriter();
    PrintWriter out = new PrintWriter( buf );
    // Same layout as ls_user, but it reads from HostContainer and shows whether each host is
    // connected.
    if( st.hasMoreTokens() ) {
      String hostname = st.nextToken();
      Host host = Server.getInstance().getHost( hostname );
      host.ls( out );
    }
    else {
      Iterator<Host> it = HostContainer.getInstance().iterator();
      out.println( "          name             connect status" );
      out.println( "--------- ---------------- --------------" );
      for( int i = 0; it.hasNext(); i++ ) {
        Host host = it.next();
        out.println( Formatter.fmtStrL( "host[" + i + "]: ", 10 )
          + Formatter.fmtStrL( host.getName(), 16 )
          + ( host.isConnect() ? " connected" : " not connected" ) );
      }
    }
    out.flush();
    admin.print( buf.toString() );
  }

  /**
   * ls queue [队列名]
   * 显示队列信息
   * @param st 命令行分析器
   */
  private void ls_queue( StringTokenizer st )
  {
    StringWriter buf = new StringWriter();
    PrintWriter out = new PrintWriter( buf );
    if( st.hasMoreTokens() ) {
      String qname = st.nextToken();
      SeriableQueue queue = SeriableQueue.getQueue( qname );
      // An undefined queue name is reported in the output instead of raising an error.
      if( queue == null ) {
        out.println( "queue[" + qname + "] is not defined." );
      }
      else {
        queue.ls( out );
      }
    }
    else {
      SeriableQueue[] queues = SeriableQueue.getQueues();
      out.println( "           name                                 size state" );
      out.println( "---------- -------------------------------- -------- -----" );
      for( int i = 0; i < queues.length; i++ ) {
        SeriableQueue queue = queues[ i ];
        // The index column is padded to eleven characters, one more than for users and hosts, to
        // match the queue header.
        out.println( Formatter.fmtStrL( "queue[" + i + "]: ", 11 )
          + Formatter.fmtStrL( queue.getName(), 32 ) + " "
          + Formatter.fmtNumR( queue.size() ) + "    "
          + queue.state() );
      }
    }
    out.flush();
    admin.print( buf.toString() );
  }

  /**
   * ls thread(s)
   * 显示线程池的状态信息
   */
  private void ls_threads()
  {
    StringWriter buf = new StringWriter();
    PrintWriter out = new PrintWriter( buf );
    ThreadsPool.getInstance().ls( out );
    out.flush();
    admin.print( buf.toString() );
  }

  /**
   * ls link(s)
   * 显示连接信息
   */
  private void ls_links()
  {
    // Unlike the other listings, this one prints each row directly with admin.println instead of
    // buffering the output.
    Link[] links = Link.getLinks();
    admin.println( "          info                          connect time" );
    admin.println( "--------- ----------------------------- -----------------------" );
    for( int i = 0; i < links.length; i++ ) {
      admin.println( Formatter.fmtStrL( "link[" + i + "]: ", 10 )
          + Formatter.fmtStrL( links[ i ].toString(), 30 )
          + dateFmt.format( Instant.ofEpochMilli( links[ i ].getConnectTime() ) ) );
    }
  }

  /**
   * ls cache
   * 显示缓存信息
   */
  private void ls_cache()
  {
    StringWriter buf = new StringWriter();
    PrintWriter out = new PrintWriter( buf );
    // The cache is looked up by the server's own name.
    Cache.getCache( Server.getInstance().getName() ).ls( out );
    out.flush();
    admin.print( buf.toString() );
  }

  /**
   * kill host|user name [linkIndex]
   * kill host h1 [1]
   * kill user u1 [1]
   * 断开特定的连接
   * @param st 命令行分析器
   */
  private void kill( StringTokenizer st )
    throws InvalidCommandException, ConfigException
  {
    // The type and the name are both required; the link index is optional and is read later by
    // kill_lw.
    if( st.countTokens() < 2 ) {
      throw new InvalidCommandException( "kill" );
    }
    String type = st.nextToken();
    String name = st.nextToken();
    if( type.equals( "user" ) ) {
      User user = Server.getInstance().getUser( name );
      kill_lw( user, st );
      // After the disconnect, the target is listed again by passing its name in a fresh tokenizer,
      // so the administrator sees its new state.
      ls_user( new StringTokenizer( name ) );
    }
    else if( type.equals( "host" ) ) {
      Host host = Server.getInstance().getHost( name );
      kill_lw( host, st );
      ls_host( new StringTokenizer( name ) );
    }
    else {
      throw new InvalidCommandException( "kill" );
    }
  }

  /**
   * 断开指定编号的连接, 未指定编号时断开全部连接
   * @param lw 连接所属的用户或主机
   * @param st 命令行分析器
   * @throws InvalidCommandException 连接编号不是数字
   */
  private void kill_lw( LinkWrap lw, StringTokenizer st )
    throws InvalidCommandException
  {
    if( st.hasMoreTokens() ) {
      try {
        int index = Integer.parseInt( st.nextToken() );
        // The index must lie in [0, getMaxLinksCount()); for example, "kill user u1 1" disconnects
        // link 1, while an out-of-range index only prints "not exist!".
        if( 0 <= index && index < lw.getMaxLinksCount() ) {
          lw.disconnect( index );
          admin.println( "link[" + index + "] disconnected." );
        }
        else {
          admin.println( "link[" + index + "] not exist!" );
        }
      }
      catch( NumberFormatException e ) {
        // A non-numeric index is turned into the kill usage error, so handle prints the kill help.
        throw new InvalidCommandException( "kill" );
      }
    }
    else {
      // With no index given, every link of the user or host is disconnected.
      lw.disconnect();
    }
  }

  /**
   * reset [queueName]
   * 重置队列状态
   * @param st 命令行分析器
   * @throws InvalidCommandException 未知命令
   */
  private void reset( StringTokenizer st )
    throws InvalidCommandException
  {
    if( !st.hasMoreTokens() ) {
      throw new InvalidCommandException( "reset" );
    }
    String qname = st.nextToken();
    // Resetting an undefined queue prints a message; a defined queue is reset and then shown again
    // through ls_queue.
    SeriableQueue queue = SeriableQueue.getQueue( qname );
    if( queue == null ) {
      admin.println( "queue[" + qname + "] is not defined." );
    }
    else {
      queue.reset();
      ls_queue( new StringTokenizer( qname ) );
    }
  }

  /**
   * <pre>
   * 服务器连接管理端口认证实现
   * 验证管理员名称, 来源IP及登录密码
   * </pre>
   */
  public User routeTo( Link link )
    throws IOException
  {
    link.println( version + " connect at port " + link.getLocalPort() );
    String username = null;
    Administrator admin = null;
    String passwd;
    // Blank login names loop back without using up an attempt; an unknown name takes one away, so
    // the third unknown name returns null with no further message.
    int i = 3;
    while( true ) {
      link.print( "login: " );
      username = link.readLine();
      if( username.trim().length() == 0 ) {
        continue;
      }
      admin = Server.getInstance().getAdministrator( username );
      if( admin == null ) {
        log.warn( "未知管理员[", username, "]" );
        if( --i > 0 ) {
          link.println( "未知管理员!" );
        }
        else {
          return null;
        }
      }
      else {
        try {
          // A failed IP check reaches the outer catch, which ends the login at once without asking
          // for a password.
          admin.verifyIP( link.getRemoteIP() );
          try {
            // An empty password is tried first; if it passes, the administrator logs in without
            // being asked for one.
            admin.verifyPassword( "" );
          }
          catch( VerifyException e ) {
            // The count goes 3 to 2 to 1, each time with a message saying how many tries are left;
            // the third failure is rethrown to the outer catch, which returns null.
            int passwordTries = 3;
            while( true ) {
              link.print( username + "'s password: " );
              passwd = link.readLine();
              try {
                admin.verifyPassword( passwd );
                break;
              }
              catch( VerifyException ve ) {
                log.warn( ve.getMessage() );
                if( --passwordTries > 0 ) {
                  link.println( ve.getErrMesssage() + ", 你还有 " + passwordTries + " 次尝试机会" );
                }
                else {
                  throw ve;
                }
              }
            }
          }
          // The first prompt is printed here because handle prints the prompt only after each line
          // it processes.
          link.print( admin.getName() + "> " );
          return admin;
        }
        catch( VerifyException e ) {
          log.warn( e.getMessage() );
          link.println( e.getErrMesssage() );
          return null;
        }
      }
    }
  }

  /**
   * 设置命令行的提示符
   */
  public void setMesgOwner( LinkWrap owner ) {
    // The owner is cast to Administrator, so the prompt becomes, for example, "root> " for an
    // administrator named root.
    admin = (Administrator)owner;
    prompt = admin.getName() + "> ";
  }

  /**
   * 命令行未知异常
   */
  private class InvalidCommandException extends Exception
  {
    private static final long serialVersionUID = 2206545016891700785L;

    /**
     * The name of the command whose usage help should show when this exception is caught in
     * handle.
     */
    public final String cmd;

    public InvalidCommandException( String cmd )
    {
      this.cmd = cmd;
    }
  }
}
