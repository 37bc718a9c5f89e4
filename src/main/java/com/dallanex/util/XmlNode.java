/*
 * Models an XML element with a tag, optional text, attributes in insertion order, and children
 * grouped by tag. A tag with one child maps to that XmlNode, and a tag with several children maps
 * to an ArrayList of them. addChildNode switches between these two shapes, and the getters read
 * both. A null map means there are no attributes or no children, and the decoder and the map
 * conversions test for that null.
 */
package com.dallanex.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * XML节点<br>
 * 子节点按标签保存: 单个为XmlNode,同标签多个为ArrayList&lt;XmlNode&gt;,
 * 无属性或无子节点时对应的Map为null
 */
public class XmlNode implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String tag;

	private String string = null;

	private LinkedHashMap<String, String> attributes = null;

	/**
	 * Because children are keyed by tag, children with the same tag stay together in the order
	 * they were added, and the first appearance of each tag fixes where that group goes.
	 */
	private LinkedHashMap<String, Serializable> childs = null;

	public XmlNode(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}

	public String getString() {
		return string;
	}

	public void setString(String string) {
		this.string = string;
	}

	public String getAttribute(String name) {
		return attributes == null ? null : attributes.get(name);
	}

	public boolean hasAttribute(String name) {
		return attributes != null && attributes.containsKey(name);
	}

	public void setAttribute(String name, String value) {
		if (attributes == null) {
			attributes = new LinkedHashMap<String, String>();
		}
		attributes.put(name, value);
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	/**
	 * Returns the node's own map, not a copy, so changes made through it change this node.
	 */
	public Map<String, Serializable> getChilds() {
		return childs;
	}

	public XmlNode getChildNode(String tag) {
		return getChildNode(tag, 0);
	}

	/**
	 * For a list, an index past the end gives null. For a single child, only index 0 finds it.
	 */
	public XmlNode getChildNode(String tag, int i) {
		Serializable se = childs == null ? null : childs.get(tag);
		if (se instanceof ArrayList) {
			ArrayList<XmlNode> list = (ArrayList<XmlNode>) se;
			return i < list.size() ? list.get(i) : null;
		}
		return i == 0 ? (XmlNode) se : null;
	}

	public int getChildNodeLength(String tag) {
		Serializable se = childs == null ? null : childs.get(tag);
		if (se instanceof ArrayList) {
			return ((ArrayList) se).size();
		}
		// The count is 0 for an absent tag, 1 for a single child, or the list size.
		return se == null ? 0 : 1;
	}

	public boolean hasChildNode(String tag) {
		return childs != null && childs.containsKey(tag);
	}

	/**
	 * 设置子节点,替换同标签的所有子节点
	 */
	public void setChildNode(XmlNode node) {
		if (childs == null) {
			childs = new LinkedHashMap<String, Serializable>();
		}
		childs.put(node.getTag(), node);
	}

	/**
	 * 替换同标签的第i个子节点
	 */
	public void setChildNode(int i, XmlNode node) {
		// With a list, position i is replaced and must already exist. With a single child or none,
		// i is ignored and the whole tag entry is replaced.
		Serializable se = childs == null ? null : childs.get(node.getTag());
		if (se instanceof ArrayList) {
			((ArrayList<XmlNode>) se).set(i, node);
		} else {
			setChildNode(node);
		}
	}

	/**
	 * 追加一个同标签的子节点
	 */
	public void addChildNode(XmlNode node) {
		// One child is stored bare. Adding a second child with the same tag moves both into a new
		// list, and later ones are appended to it.
		Serializable se = childs == null ? null : childs.get(node.getTag());
		if (se == null) {
			setChildNode(node);
		} else if (se instanceof ArrayList) {
			((ArrayList<XmlNode>) se).add(node);
		} else {
			ArrayList<XmlNode> list = new ArrayList<XmlNode>();
			list.add((XmlNode) se);
			list.add(node);
			childs.put(node.getTag(), list);
		}
	}

	public void removeChildNode(String tag) {
		if (childs != null) {
			childs.remove(tag);
			// The map is set back to null when it is emptied, so a null map keeps meaning that the
			// node has no children.
			if (childs.isEmpty()) {
				childs = null;
			}
		}
	}

	/**
	 * 清空节点内容、属性和子节点
	 */
	protected void clear() {
		string = null;
		attributes = null;
		childs = null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		append(sb);
		return sb.toString();
	}

	private void append(StringBuilder sb) {
		sb.append('<').append(tag);
		if (attributes != null) {
			for (Map.Entry<String, String> e : attributes.entrySet()) {
				sb.append(' ').append(e.getKey()).append("=\"");
				escape(sb, e.getValue());
				sb.append('"');
			}
		}
		sb.append('>');
		if (string != null) {
			escape(sb, string);
		}
		// Children are written one tag group after another, so <r><a/><b/><a/></r> comes back out
		// as <r><a></a><a></a><b></b></r>. The text is written before all the children.
		if (childs != null) {
			for (Serializable se : childs.values()) {
				if (se instanceof ArrayList) {
					for (XmlNode node : (ArrayList<XmlNode>) se) {
						node.append(sb);
					}
				} else {
					((XmlNode) se).append(sb);
				}
			}
		}
		sb.append("</").append(tag).append('>');
	}

	/**
	 * Replaces < > & and the double quote with entities; the double quote matters because
	 * attribute values are written inside double quotes.
	 */
	private static void escape(StringBuilder sb, String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
	}
}
