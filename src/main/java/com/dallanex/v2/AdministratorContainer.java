/*
 * Holds the active administrators by name and rebuilds that set from configuration, reusing
 * existing objects for names still listed and closing those dropped. The map is swapped under its
 * own lock, so getAdministrator sees either the old or the new set.
 */
package com.dallanex.v2;

import com.dallanex.exception.ConfigException;
import com.dallanex.util.XmlNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AdministratorContainer {
	/**
	 * Set by every constructor call, so the latest container wins; null until one is built.
	 */
	private static AdministratorContainer instance=null;
	private HashMap<String,Administrator> adminMap=new HashMap<String,Administrator>();
	public AdministratorContainer(){
		instance=this;
	}
	public static AdministratorContainer getInstance(){
		return instance;
	}
	public void configure(XmlNode node) throws ConfigException {
		HashMap<String,Administrator> map=new HashMap<String,Administrator>();
		// 默认Administrator配置
		if(node==null){node=new XmlNode("Administrators");}
		// With no Administrator entries, one default named admin, bound to the loopback address,
		// is added to the node.
		if(!node.hasChildNode("Administrator")){
			XmlNode admin=new XmlNode("Administrator");
			admin.setAttribute("name", "admin");
			admin.setAttribute("password", "changeme");
			admin.setAttribute("ip", "127.0.0.1");
			node.setChildNode(admin);
		}

		// 配置所有Administrator
		int n=node.getChildNodeLength("Administrator");
		for (int i=0;i<n;i++) {
			XmlNode nodeAdmin=node.getChildNode("Administrator",i);
			String name=nodeAdmin.getAttribute("name");
			// Position is 1-based; a throw leaves adminMap unchanged, though earlier reused
			// entries were already reconfigured.
			if(name==null) {
				throw new ConfigException("第["+(i+1)+"]个Administrator没有指定name");
			}
			// Lookup is against the previously active set, so a name already running keeps its
			// object.
			Administrator admin=adminMap.get(name);
			if(admin==null){
				admin=new Administrator(name);
				admin.configure(nodeAdmin);
			}else{
				admin.configure(nodeAdmin);
			}
			map.put(name, admin);
		}
		synchronized(adminMap){
			Iterator<Map.Entry<String, Administrator>> it=adminMap.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<String, Administrator> eAdmin=it.next();
				String username=eAdmin.getKey();
				Administrator admin=eAdmin.getValue();
				if(!map.containsKey(username)){
					admin.close();
				}
			}
			adminMap.clear();
			adminMap.putAll(map);
		}
	}
	public Administrator getAdministrator(String name){
		synchronized(adminMap){
			return adminMap.get(name);
		}
	}
	public void close() {
		Iterator<Map.Entry<String, Administrator>> it=adminMap.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, Administrator> eAdmin=it.next();
			Administrator admin=eAdmin.getValue();
			admin.close();
		}
	}
}
