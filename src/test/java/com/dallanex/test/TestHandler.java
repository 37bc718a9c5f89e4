/*
 * A test message handler for line messages. It prints each line with the owner's name and then
 * acts on the first word of the line: storing into or removing from the shared Cache, sending
 * through a named Host, or sending back over one of the owner's own connections. Lines that start
 * with any other word are only printed.
 */
package com.dallanex.test;

import com.dallanex.v2.Cache;
import com.dallanex.v2.Host;
import com.dallanex.v2.LinkWrap;
import com.dallanex.v2.MesgHandler;
import com.dallanex.v2.Message;
import com.dallanex.v2.mesg.LineMesg;

import java.io.IOException;

/**
 * 测试用的插件处理器: 打印收到的行; "cache K V"存入Cache, "remove K"移出, "send HOST TEXT"经Host发送,
 * "sendto N TEXT"经本用户的第N个连接发回
 */
public class TestHandler implements MesgHandler {
	private String tag = "handler";
	private LinkWrap owner;

	public void setMesgOwner(LinkWrap owner) {
		this.owner = owner;
	}

	public boolean handle(Message msg) {
		String line = ((LineMesg) msg).getLine();
		System.out.println(tag + "@" + owner.getName() + ": " + line);
		// The limit of 3 splits the line into at most three parts, so the text in the last part
		// may contain spaces; for example, "send h a b" gives ["send", "h", "a b"].
		String[] w = line.split(" ", 3);
		try {
			if (w[0].equals("cache")) {
				Cache.getInstance().store(w[1], w[2]);
			} else if (w[0].equals("remove")) {
				Cache.getInstance().remove(w[1]);
			} else if (w[0].equals("send")) {
				// A newline is added so the receiving side can read the text as one line.
				Host.getHost(w[1]).sendBytes((w[2] + "\n").getBytes());
			} else if (w[0].equals("sendto")) {
				owner.sendBytes((w[2] + "\n").getBytes(), Integer.parseInt(w[1]));
			}
		} catch (IOException e) {
			// Only an IOException from storing or sending makes handle return false. Other
			// exceptions, such as those from a line with too few words or a non-numeric N, leave
			// the method.
			return false;
		}
		return true;
	}
}
