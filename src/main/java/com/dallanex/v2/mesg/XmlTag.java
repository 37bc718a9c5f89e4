/*
 * Supplies the element name that XmlMesg uses for every tag-based call.
 */
package com.dallanex.v2.mesg;

public interface XmlTag {

	public String getString ();
}
