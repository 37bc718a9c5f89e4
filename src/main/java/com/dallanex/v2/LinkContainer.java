/*
 * Holds configured XML "Link" nodes keyed by their id attribute. One shared instance is exposed
 * statically, set by the most recent constructor call. getLinkNode() throws ConfigException for an
 * unknown id.
 */
package com.dallanex.v2;

import com.dallanex.exception.ConfigException;
import com.dallanex.util.XmlNode;

import java.util.HashMap;

/**
 * 连接管理者
 *
 */
public class LinkContainer {

	private static LinkContainer instance = null;
	
	private HashMap<String, XmlNode> linkMap = new HashMap<String, XmlNode>();

	
	public LinkContainer() {
		instance = this;
	}

	public static LinkContainer getInstance() {
		return instance;
	}
	
	public void configure(XmlNode node) throws ConfigException {
		HashMap<String, XmlNode> map = new HashMap<String, XmlNode>();
		
		int n = node.getChildNodeLength("Link");
		for (int i = 0; i < n; i++) {
			XmlNode lnkNode = node.getChildNode("Link", i);
			
			String id = lnkNode.getAttribute("id");
			if (id == null) {
				throw new ConfigException("第[" + (i + 1) + "]个Link没有指定id");
			} else {
				map.put(id, lnkNode);
			}
		}
		
		// The new map is fully built first, so a Link without an id throws before the live map
		// changes; a duplicate id keeps the later node.
		synchronized(linkMap) {
			linkMap.clear();
			linkMap.putAll(map);
		}
	}
	
	public XmlNode getLinkNode(String id) throws ConfigException {
		XmlNode node;
		
		synchronized(linkMap) {
			node = linkMap.get(id);
			if (node == null) {
				throw new ConfigException("Link[" + id + "]没有定义");
			}
		}
		
		return node;
	}
}
