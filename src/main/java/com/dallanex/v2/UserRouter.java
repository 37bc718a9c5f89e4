package com.dallanex.v2;

import java.io.IOException;

/**
 * USER路由接口用户选择后端通道  
 */
public interface UserRouter {
	/**
	 * 后端通道路由实现
	 * @return 选择的User
	 */
	public User routeTo(Link link) throws IOException;
}
