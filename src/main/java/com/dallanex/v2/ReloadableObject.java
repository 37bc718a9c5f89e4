/*
 * Minimal Reloadable base: keeps the load timestamp in a plain unsynchronized field, reached only
 * through the two accessors.
 */
package com.dallanex.v2;

/**
 * 重载对象<br />
 * 如果任一进程的配置文件更新，根节点上此标识会被触发
 * 然后将有可能引起整个系统的重新配置
 *
 */
public class ReloadableObject implements Reloadable {
	/**
	 * 最后重新装载对象的时间，
	 * 如果对象实现了Reloadable接口，系统会缓存其首次加载的时间，并在下次重装载时进行装载时间比对
     * 如果不一致，则会触发对象重装载
     */
	private long lastLoad;

	public void setLastLoad(long l) {
		lastLoad = l;
		
	}

	public long getLastLoad() {
		return lastLoad;
	}
}
