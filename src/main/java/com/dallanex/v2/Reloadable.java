package com.dallanex.v2;

/** 
 * 此接口用于重载 <br />
 * 如果任一进程的配置文件更新，根节点上此标识会被触发
 * 然后将有可能引起整个系统的重新配置
 * 
 */
public interface Reloadable {

	/**
	 * 设置最后加载时间
	 * @param l
	 * @see CachedClassLoader.reload();
	 */
	public void setLastLoad(long l);

	/**
	 * 获得最后加载时间
	 * @return
	 * @see CachedClassLoader.reload();
	 */
	public long getLastLoad();

}
