/*
 * Administrator user whose link settings are completed in the XML before the generic User
 * configuration runs, and which writes text to its newest link.
 */
package com.dallanex.v2;

import com.dallanex.exception.ConfigException;
import com.dallanex.util.XmlNode;
import com.dallanex.v2.parser.LineReader;

import java.io.IOException;

class Administrator extends User {
	public Administrator(String name) throws ConfigException{
		super(name);
	}
	@Override
	protected void configure(XmlNode node) throws ConfigException {
		XmlNode linkNode=node.getChildNode("Link");
		if(linkNode==null){
			linkNode=new XmlNode("Link");
			node.setChildNode(linkNode);
		}
		if(!linkNode.hasAttribute("receive-timeout")){
			linkNode.setAttribute("receive-timeout", "300");
		}
		if(!linkNode.hasAttribute("send-timeout")){
			linkNode.setAttribute("send-timeout", "5");
		}
		XmlNode msgNode=linkNode.getChildNode("Message");
		if(msgNode==null){
			msgNode=new XmlNode("Message");
			linkNode.setChildNode(msgNode);
		}
		msgNode.setAttribute("parser", LineReader.class.getName());
		XmlNode handNode=linkNode.getChildNode("Handler");
		if(handNode==null){
			handNode=new XmlNode("Handler");
			linkNode.setChildNode(handNode);
		}
		handNode.setAttribute("class", ServerAdmin.class.getName());
		handNode.setAttribute("sync", "true");
		handNode.setAttribute("async", "false");
		super.configure(node);
	}
	public void println(String line) {
		// Output goes only to the newest link; with no link, or on IOException, the text is
		// silently dropped.
		Link link=getLastLink();
		if(link!=null){
			try {
				link.println(line);
			}catch (IOException e) {}
		}
	}
	public void print(String line) {
		Link link=getLastLink();
		if(link!=null){
			try {
				link.print(line);
			} catch (IOException e) {}
		}
	}
}
