/*
 * Listens for client connections and authenticates each new link from its first packet. That
 * packet must be a LoginMTMO request. The user is found by source user ID, then the remote IP and
 * the password from the body are verified, and the terminal is bound to the link. A response is
 * then sent, and the user is returned. Returning null rejects the connection. configure installs
 * this object as the listener's user router.
 */
package com.dallanex.v2.mpsp2;

import com.dallanex.exception.ConfigException;
import com.dallanex.exception.VerifyException;
import com.dallanex.util.Log4j;
import com.dallanex.util.XmlNode;
import com.dallanex.v2.Link;
import com.dallanex.v2.Listener;
import com.dallanex.v2.User;

import java.io.IOException;

/**
 * 继承Listener，通过用户保存的密码
 * 来验证客户端用户的合法性。<p>
 * 
 */
public class ComServerNode extends Listener {
	private static final Log4j log = new Log4j();

	/**
	 * 通过指定的端口号构造一个客户服务器节点
	 * @param port int
	 * @throws ConfigException
	 */
	public ComServerNode(int port) throws ConfigException {
		super(port);
	}

	/**
	 * 解析链路中的登录报文，获取用户ID及密码，进行验证
	 * 如果验证成功，发送应答到链路中
	 * 返回用户对象，失败时返回null
	 * @param link Link
	 * @return User
	 * @throws IOException
	 */
	@Override
	public User routeTo(Link link) throws IOException {
		Umop32Header header = new Umop32Header();
		// Reads one full packet, header and body, from the link.
		byte[] body = header.recvBody(link);
		if (!header.isRequest()) {
			log.warn("未登录之前收到非法响应：" + header);
			return null;
		}
		MsgType mt = header.getMsgType();
		if (mt != MsgType.LoginMTMO) {
			log.warn("未登录之前收到非法请求：" + mt);
			return null;
		}
		Request req = new Request(header);
		req.setXmlBytes(body);
		short userId = header.getSrcUserID();
		byte termId = header.getSrcTermID();
		try {
			ComUser user = ComUser.getUserByUserID(userId);
			user.verifyIP(link.getRemoteIP());
			// The body is decoded with the platform default charset and used as the password text.
			user.verifyPassword(new String(body));
			user.termLogin(termId, link);
			// The reply is built from the login request itself, so it carries the request's IDs
			// back to the client.
			Response res = req.getResponse();
			link.send(res);
			log.info("User[", user.getName(), "/", userId, "]Term[", termId,
					"] login @ ", link);
			return user;
		} catch (ConfigException e) {
			// 用户名非法
			log.info(e);
		} catch (VerifyException e) {
			// 验证失败
			log.info(e);
		}
		// An unknown user or a failed check is logged at info level only, and the connection is
		// rejected with null.
		return null;
	}

	/**
	 * 配置中间件默认的用户验证器是该类本身
	 * @param node XmlNode
	 * @throws ConfigException
	 */
	@Override
	protected void configure(XmlNode node) throws ConfigException {
		setUserRouter(this);
	}
}
