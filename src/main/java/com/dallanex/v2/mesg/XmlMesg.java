/*
 * Abstract base for messages whose body is XML. It keeps an XmlTopNode tree that put/get calls
 * build and read, or that decXml fills from raw bytes given to setXmlBytes; subclasses supply the
 * header through getMesgHeader. getBytes and toString choose the body the same way: if the top
 * node has no attributes, children or text, the raw xmlBytes are used, otherwise the tree is
 * serialized. Raw bytes reach the tree only when decXml is called.
 */
package com.dallanex.v2.mesg;

import com.dallanex.util.Log4j;
import com.dallanex.util.SAXmlDecoder;
import com.dallanex.util.XmlNode;
import com.dallanex.util.XmlTopNode;
import com.dallanex.v2.MesgHeader;
import com.dallanex.v2.Message;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * 含XML报文对 Message需要实现的一些方法
 * 
 * 含XML数据的均需要实现该类,提供更易用的接口设置XML
 * */
public abstract class XmlMesg implements Message {
	
	private static final Log4j log = new Log4j ();

	/**
	 * Raw body bytes set while decoding; stays null for messages built in code, and is what
	 * getBytes hands to header.fill while the tree is empty.
	 */
	private byte[] xmlBytes = null;
	
	/**
	 * Tree that every put, get, count and remove works on; its root tag comes from the XmlTopTag
	 * given to the constructor.
	 */
	protected final XmlTopNode xmlTopNode;
	
	/**
	 * Supplies the header that getBytes and toString put in front of the body; it is asked for
	 * again on every call.
	 */
	protected abstract MesgHeader getMesgHeader();
	
	public XmlMesg(XmlTopTag topTagName) {
		xmlTopNode = new XmlTopNode(topTagName.getString());
	}
	
	public XmlMesg(XmlTopTag topTagName, String encode) {
		xmlTopNode = new XmlTopNode(topTagName.getString(), encode);
	}
	
	/**
	 * 将所有参数全部迁移至当前对象
	 * @param --原xml对象
	 */
	public void putAll(XmlMesg xml){
		// Only the other message's tree is merged in; its raw xmlBytes are not carried over.
		xmlTopNode.putAll(xml.xmlTopNode);
	}
	
	/**
	 * 清除所有的数据
	 */
	public void reset(){
		xmlTopNode.reset();
	}
	
	/**
	 * 解码xml时,设置xml原始数据
	 * @param xmlBytes
	 */
	public void setXmlBytes(byte[] xmlBytes) {
		// Stores the array as given, without parsing it; decXml must be called afterwards before
		// get can see its values.
		this.xmlBytes = xmlBytes;
	}
	
	public byte[] getXmlBytes() {
		return xmlBytes;
	}
	
	public byte[] getBytes() throws IOException {
		MesgHeader header = getMesgHeader();
		// Example: a message received with raw bytes and re-sent without decXml or any put is
		// forwarded with its original bytes; after a single put the tree is serialized instead and
		// the raw bytes are ignored. With an empty tree and no raw bytes, fill receives null.
		if(xmlTopNode.getAttributes()==null &&
				xmlTopNode.getChilds()==null &&
				xmlTopNode.getString()==null){
			return header.fill(xmlBytes);
		}else{
			// With no encoding on the tree the text is encoded as UTF-8; an unknown charset name
			// raises UnsupportedEncodingException, which is an IOException.
			String encoding = xmlTopNode.getEncoding();
			return header.fill(xmlTopNode.toString().getBytes(encoding == null ? "UTF-8" : encoding));
		}
	}
	
	public String toString() {
		MesgHeader header = getMesgHeader();
		if(xmlTopNode.getAttributes()==null &&
				xmlTopNode.getChilds()==null &&
				xmlTopNode.getString()==null){
			// Raw bytes are turned back into text with the platform default charset, not the
			// tree's encoding; with no raw bytes the result is the header followed by only a
			// newline.
			return header.toString() + (xmlBytes == null ? "\n" : ("\n" + new String(xmlBytes)));
		}else{
			return header.toString() + '\n' + xmlTopNode.toString();
		}
	}
	
	/**
	 * 解析XML
	 */
	public void decXml() throws ParserConfigurationException, SAXException, IOException {
		// Without raw bytes there is nothing to parse, so the tree is left as it is and no
		// exception is thrown.
		if(xmlBytes==null){
			return;
		}
		long s = System.nanoTime();
		SAXmlDecoder xmlDec = new SAXmlDecoder ();
		xmlDec.decode(xmlBytes);
		// The parsed tree is merged into the existing one through putAll rather than replacing it;
		// call reset first if earlier content must not remain.
		xmlTopNode.putAll(xmlDec.getTopNode());
		log.all("xml dec use ", (System.nanoTime()-s), " nanosec");
	}
	
	/**
	 * 设置XML
	 *   	 * <xxxxxMessage>
	 *   		<tag>string</tag>
	 *   </xxxxxMessage>
	 * */
	public XmlMesg put (XmlTag tag, String string) {
		return put(tag.getString(), string);
	}
	
	@Deprecated  //用XmlTag替代
	public XmlMesg put (String tag, String string) {
		// A null value is stored as an empty string, so the element is still written, and a later
		// get returns "" rather than null.
		if(string==null){
			string = "";
		}
		XmlNode node = new XmlNode (tag);
		node.setString(string);
		xmlTopNode.setChildNode(node);
		return this;
	}
	
	@Deprecated  //用XmlTag替代
	public void remove (String tag) {
		xmlTopNode.removeChildNode(tag);
	}
	
	public void remove (XmlTag tag) {
		xmlTopNode.removeChildNode(tag.getString());
	}
	
	@Deprecated  //用XmlTag替代
	public String get (String tag) {
		// Returns null when no child has this tag, which is how a missing element is told apart
		// from an empty one.
		XmlNode ele = xmlTopNode.getChildNode(tag);
		if(ele == null)
			return null;
		return ele.getString();
	}
	
	/**
	 * 获取节点内容
	 *   		<tag>string</tag>
	 * */
	public String get (XmlTag tag) {
		return get(tag.getString());
	}
	
	public XmlMesg put (XmlTag tag, int index, XmlTag subTag, String string) {
		return put(tag.getString(), index, subTag.getString(), string);
	}
	
	@Deprecated  //用XmlTag替代
	public XmlMesg put (String tag, int index, String subTag, String string) {
		if(string==null){
			string = "";
		}
		XmlNode ele;
		// An index at or beyond the current count appends one new group element instead of
		// failing. With two "item" elements, index 2 and index 7 both append a third, so skipped
		// indexes are not padded.
		if(index < xmlTopNode.getChildNodeLength(tag)){
			ele = xmlTopNode.getChildNode(tag, index);
		}else{
			ele = new XmlNode (tag);
			xmlTopNode.addChildNode(ele);
		}
		// Within the chosen group element, an existing child with subTag is reused and only its
		// text is overwritten; otherwise a new child is created.
		XmlNode subEle = ele.getChildNode(subTag);
		if(subEle == null){
			subEle = new XmlNode(subTag);
			ele.setChildNode(subEle);
		}
		subEle.setString(string);
		return this;
	}
	
	public int count (XmlTag tag) {
		return count(tag.getString());
	}
	
	/**
	 * 获取同tag的节点数,便于作List处理
	 *   		<tag>string</tag>
	 * */
	@Deprecated  //用XmlTag替代
	public int count (String tag) {
		return xmlTopNode.getChildNodeLength(tag);
	}
	
	public String get (XmlTag tag, int index, XmlTag subTag) {
		return get(tag.getString(), index, subTag.getString());
	}

	/**
	 * 同一节点循环作List处理
	 *   		<tag>string</tag>
	 * */
	@Deprecated  //用XmlTag替代
	public String get (String tag, int index, String subTag) {
		// An index at or beyond the count returns null instead of throwing, as does a group
		// element that lacks subTag.
		if(index < xmlTopNode.getChildNodeLength(tag)){
			XmlNode ele = xmlTopNode.getChildNode(tag, index);
			XmlNode subNode = ele.getChildNode(subTag);
			if(subNode==null){
				return null;
			}
			return subNode.getString ();
		}else{
			return null;
		}
	}

	public void addNode(XmlNode ele) {
		xmlTopNode.addChildNode(ele);
	}
	
	public void putNode(XmlNode ele) {
		xmlTopNode.setChildNode(ele);
	}
	
	public void setNode(int i, XmlNode ele){
		xmlTopNode.setChildNode(i, ele);
	}
	
	public XmlNode getNode(XmlTag tag){
		return getNode(tag.getString());
	}
	
	@Deprecated  //用XmlTag替代
	public XmlNode getNode(String key){
		return xmlTopNode.getChildNode(key);
	}
	
	public XmlNode getNode(XmlTag tag, int i){
		return getNode(tag.getString(), i);
	}
	
	@Deprecated  //用XmlTag替代
	public XmlNode getNode(String key,int i){
		return xmlTopNode.getChildNode(key, i);
	}
	
	/**
	 * 当前的sub mesg标签的转换
	 * 
	 * 1.	当前xml只支持两个级别的标签（不包括顶级标签）
	 * 2.	两个同名标签则为list
	 * 
	 * @return Map<String, String>,”#”设定编号(0开始)
	 */
	public Map<String, String> getMap() {
		// Flattens the tree into at most two levels of string keys, in the order getChilds
		// iterates, with null text turned into "".
		Map<String, String> tem = new LinkedHashMap<String, String>();
		Map<String, Serializable> childs = xmlTopNode.getChilds();
		if(childs==null){
			return tem;
		}
		Set<Entry<String, Serializable>> set = childs.entrySet();
		Iterator<Entry<String, Serializable>> i = set.iterator();
		while(i.hasNext()){
			Entry<String, Serializable> e = i.next();
			Serializable se = e.getValue();
			// Repeated tags come back as an ArrayList. Leaf elements are keyed tag#n, with n
			// counting only the leaves. The children of grouped elements are keyed by the child's
			// own tag plus #m, with m counting only the groups that had at least one XmlNode
			// child.
			if(se instanceof ArrayList){
				ArrayList<XmlNode> xn = (ArrayList)se;
				int n=0;
				int m=0;
				for(int j=0;j<xn.size();j++){
					XmlNode x = xn.get(j);
					Map<String, Serializable> x2cs = x.getChilds();
					if(x2cs==null){
						String str = x.getString();
						if(str==null){
							str="";
						}
						tem.put(x.getTag()+"#"+(n++), str);
					}else{
						boolean f = false;
						Set<Entry<String, Serializable>> x2set = x2cs.entrySet();
						Iterator<Entry<String, Serializable>> x2i = x2set.iterator();
						while(x2i.hasNext()){
							Serializable x2se = x2i.next().getValue();
							// Children stored as lists are skipped, so a third level or repeated
							// tags inside a group do not appear in the map.
							if(x2se instanceof XmlNode){
								f = true;
								XmlNode x2n = (XmlNode)x2se;
								String str = x2n.getString();
								if(str==null){
									str="";
								}
								// The key uses the child tag, not the group tag. For example,
								// <item><a>1</a></item><item><a>2</a></item> gives a#0=1 and
								// a#1=2, so equal child tags under different group tags land on
								// the same keys.
								tem.put(x2n.getTag()+"#"+m, str);
							}
						}
						if(f){
							m++;
						}
					}
				}
			}else{
				// A single element is keyed by its plain tag when it is a leaf; its children are
				// keyed child#0, matching the first entry of the list form.
				XmlNode xn = (XmlNode)se;
				Map<String, Serializable> xcs = xn.getChilds();
				if(xcs==null){
					String str = xn.getString();
					if(str==null){
						str="";
					}
					tem.put(xn.getTag(), str);
				}else{
					Set<Entry<String, Serializable>> xset = xcs.entrySet();
					Iterator<Entry<String, Serializable>> xi = xset.iterator();
					while(xi.hasNext()){
						Serializable xse = xi.next().getValue();
						if(xse instanceof XmlNode){
							XmlNode xn2 = (XmlNode)xse;
							String str = xn2.getString();
							if(str==null){
								str="";
							}
							tem.put(xn2.getTag()+"#"+0, str);
						}
					}
				}
			}
		}
		return tem;
	}
	
	/**
	 * 当前所有标签List转换
	 * @return Map<String, Object>
	 */
	public Map<String, Object> getMap_3d() {
		return xmlTopNode.getMap_3d();
	}
	
	/**
	 * 设置xml节点
	 * @param map<String,String>,其中key为主标签名,例如：
	 *  	{"ret1":"1","ret2":"3"}
	 *  	<transResponse>
	 *  		<ret1>1</ret1>
	 *  		<ret2>3</ret2>
	 *  	</transResponse>
	 */
	public void putMap(Map<String, String> map) {
		// A null map throws NullPointerException; entries with a null key or null value are
		// skipped, unlike put, which stores a null value as "".
		Set<Entry<String, String>> set = map.entrySet();
		Iterator<Entry<String, String>> i = set.iterator();
		while(i.hasNext()){
			Entry<String, String> e = i.next();
			String key = e.getKey();
			String value = e.getValue();
			if(key==null || value==null){
				continue;
			}
			XmlNode node = new XmlNode(key);
			node.setString(value);
			xmlTopNode.setChildNode(node);
		}
	}
	
	/**
	 * 设置xml节点,List转换,即传入的是多层级List
	 * @param map<String, Object>,其中key为主标签名,对应的值都必须为列表
	 */
	public void putMap_3d(Map<String, Object> map){
		xmlTopNode.putMap_3d(map);
	}
	
	public XmlMesg putList(XmlTag key, List list){
		return putList(key.getString(), list);
	}
	
	/**
	 * 设置xml节点,将list以key为主标签名交给putMap_3d处理,list为null时不做处理
	 * 
	 * @param key -主标签名
	 * @param list -节点内容列表
	 * 
	 */
	@Deprecated  //用XmlTag替代
	public XmlMesg putList(String key,List list){
		// A null list leaves the message unchanged; otherwise the list is wrapped in a one-entry
		// map so putMap_3d builds the nodes.
		if(list==null){
			return this;
		}
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put(key, list);
		putMap_3d(map);
		return this;
	}
	
	public List getList(XmlTag key){
		return getList(key.getString());
	}
	
	/**
	 * 获取节点内容,如果不为列表,则元素个数为1
	 * @param key
	 * @return
	 */
	@Deprecated  //用XmlTag替代
	public List getList(String key){
		// A key that is missing yields a one-element list holding null, not an empty list; a
		// non-list value is likewise wrapped as a single element.
		Map<String, Object> map = getMap_3d();
		Object obj = map.get(key);
		if(obj instanceof List){
			return (List)obj;
		}else{
			ArrayList list = new ArrayList();
			list.add(obj);
			return list;
		}
	}
}
