/*
 * Login hook that Host.connect runs on each new Link before wrapping it.
 */
package com.dallanex.v2;

import java.io.IOException;

public interface HostLogin {

	public void doLogin(Link link) throws IOException;

}
