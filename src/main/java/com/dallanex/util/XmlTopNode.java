/*
 * Extends XmlNode with the encoding from the XML declaration. It merges one tree into another and
 * converts the children to and from nested maps and lists, and its toString puts the declaration
 * in front of the element.
 */
package com.dallanex.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * XML顶级节点,带有XML声明的编码
 */
public class XmlTopNode extends XmlNode {
	private static final long serialVersionUID = 1L;

	private String encoding;

	public XmlTopNode(String tag) {
		this(tag, null);
	}

	public XmlTopNode(String tag, String encoding) {
		super(tag);
		this.encoding = encoding;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * 取属性,不存在时返回缺省值
	 */
	public String getAttribute(String name, String def) {
		// hasAttribute is used here instead of a null check, so an attribute stored with a null
		// value returns null rather than def.
		return hasAttribute(name) ? getAttribute(name) : def;
	}

	/**
	 * 将另一节点的内容、属性和子节点并入当前节点
	 */
	public void putAll(XmlTopNode node) {
		// The text, each attribute and each child tag of the other node overwrite this node's
		// entries one at a time; tags and attributes not present in the other node are kept.
		if (node.getString() != null) {
			setString(node.getString());
		}
		if (node.getAttributes() != null) {
			for (Map.Entry<String, String> e : node.getAttributes().entrySet()) {
				setAttribute(e.getKey(), e.getValue());
			}
		}
		if (node.getChilds() != null) {
			for (Serializable se : node.getChilds().values()) {
				if (se instanceof ArrayList) {
					// The existing children of that tag are removed first, so the incoming list
					// replaces them instead of being added to them. The child objects are added
					// themselves, not copies.
					removeChildNode(((ArrayList<XmlNode>) se).get(0).getTag());
					for (XmlNode child : (ArrayList<XmlNode>) se) {
						addChildNode(child);
					}
				} else {
					setChildNode((XmlNode) se);
				}
			}
		}
	}

	/**
	 * 清除所有的数据
	 */
	public void reset() {
		clear();
	}

	/**
	 * 子节点转为Map: 标签对应其内容,同标签多个或含下级节点时对应其内容或下级Map的List
	 */
	public Map<String, Object> getMap_3d() {
		return getMap_3d(this);
	}

	/**
	 * A leaf child becomes its text, and every other child becomes a list. For example,
	 * <r><a>1</a><b>2</b><b>3</b><c><d>4</d></c></r> gives {a="1", b=["2","3"], c=[{d="4"}]}.
	 */
	private static Map<String, Object> getMap_3d(XmlNode node) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		if (node.getChilds() == null) {
			return map;
		}
		for (Map.Entry<String, Serializable> e : node.getChilds().entrySet()) {
			Serializable se = e.getValue();
			if (se instanceof XmlNode && ((XmlNode) se).getChilds() == null) {
				map.put(e.getKey(), ((XmlNode) se).getString());
				continue;
			}
			List<Object> list = new ArrayList<Object>();
			for (XmlNode child : se instanceof ArrayList ? (ArrayList<XmlNode>) se : List.of((XmlNode) se)) {
				list.add(child.getChilds() == null ? child.getString() : getMap_3d(child));
			}
			map.put(e.getKey(), list);
		}
		return map;
	}

	/**
	 * 按Map设置子节点: 值为内容、下级Map或二者的List
	 */
	public void putMap_3d(Map<String, Object> map) {
		putMap_3d(this, map);
	}

	private static void putMap_3d(XmlNode node, Map<String, Object> map) {
		for (Map.Entry<String, Object> e : map.entrySet()) {
			// Each key replaces all existing children of that tag.
			node.removeChildNode(e.getKey());
			Object value = e.getValue();
			// A single value is wrapped with List.of, which throws NullPointerException when the
			// value is null; non-map values are stored with String.valueOf.
			for (Object o : value instanceof List ? (List<Object>) value : List.of(value)) {
				XmlNode child = new XmlNode(e.getKey());
				if (o instanceof Map) {
					putMap_3d(child, (Map<String, Object>) o);
				} else {
					child.setString(String.valueOf(o));
				}
				node.addChildNode(child);
			}
		}
	}

	@Override
	public String toString() {
		// The encoding attribute is written only when an encoding is set.
		return "<?xml version=\"1.0\"" + (encoding == null ? "" : " encoding=\"" + encoding + "\"") + "?>" + super.toString();
	}
}
