/*
 * Root element names; XmlMesg's constructors use them to name the top node.
 */
package com.dallanex.v2.mesg;

public enum XmlTopTag implements XmlTag{
	
	XMOP ("xmlMobile"),
	
	UMOP ("XmlUmop"),
	
	MP   ("mp");
	
	private String tag;
	
	XmlTopTag (String tag) {
		this.tag = tag;
	}
	
	public String getString () {
		return tag;
	}

}
