/*
 * A test Host login that logs in by sending one newline-terminated line: "login " followed by the
 * user field.
 */
package com.dallanex.test;

import com.dallanex.v2.HostLogin;
import com.dallanex.v2.Link;

import java.io.IOException;

/**
 * 测试用的Host登录: 发送一行"login 用户名"
 */
public class TestLogin implements HostLogin {
	private String user;

	public void doLogin(Link link) throws IOException {
		link.send(("login " + user + "\n").getBytes());
	}
}
