/*
 * Element names for the "mp"-rooted messages of Xml32Mesg. Each is the same string as the
 * like-named constant there, so the tag and string forms of put and get reach the same element.
 */
package com.dallanex.v2.mesg;

public enum Xml32Tag implements XmlTag {
	
	FCODE 		("fcode"), MOBILE ("mobile"), TM ("tm"), MSGFROM ("msgfrom"), 
	MSGTO ("msgto"), TRACE ("trace"), DT ("dt"), USERNAME ("username"), 
	PWD ("pwd"), RCODE ("rcode"), MEMO ("memo"), DSTID ("dstid"), SRCID ("srcid"), 
	FEETYPE ("feetype"), FEECODE ("feecode"), SERVICEID ("serviceid"), PID ("pid"),
	UDHI ("udhi"), ATTM ("attm"), VALIDTM ("validtm"), 
	MSGFMT ("msgfmt"), MSGCON ("msgcon"),
	MSGID ("msgid"), REQTIME ("reqtime"), DOTIME ("dotime"), SMSTAT ("smstat"),
	FILENAME ("filename"), MSGNUM ("msgnum"), MD5 ("md5");
	
	private String tag;
	
	Xml32Tag (String tag) {
		this.tag = tag;
	}
	
	public String getString () {
		return tag;
	}

}
