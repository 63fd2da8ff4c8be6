/*
 * Records a reply's outcome: stat="ok" on an rsp element sets mStatOK, and an error element
 * supplies a message and code. Defaults are not-ok, code -1 and an empty message. Subclasses add
 * parsing and call super.
 */
package com.brivatro.crouchingpanda;

import org.xml.sax.Attributes;

public class PetshowXmlHandler extends XmlHandler {
	boolean	mStatOK	= false;
	int mErrorCode;
	String mErrorMsg;
	
	public PetshowXmlHandler() {
		super();
		mStatOK = false;
		mErrorCode = -1;
		mErrorMsg = "";
	}
	
	public boolean isStatOK() {
		return mStatOK;
	}	
	
	public int getErrorCode() {
		return mErrorCode;
	}
	
	public String getErrorMsg() {
		return mErrorMsg;
	}
	
	@Override
	public void onEndElement(String uri, String localName, String name) {
	}
	
	@Override
	public void onStartElement(String uri, String localName, String name, Attributes attributes) {
		if (localName.equalsIgnoreCase("rsp")) {
			String x = attributes.getValue("stat");
			if (x != null && x.equalsIgnoreCase("ok")) {
				mStatOK = true;
			}
		} else if (localName.equalsIgnoreCase("error")) {
			String x = attributes.getValue("message");
			if (x != null) {
				mErrorMsg = x;
			}
			// The code attribute must hold an integer. Otherwise parseInt throws and the parse
			// ends.
			mErrorCode = Integer.parseInt(attributes.getValue("code"));
		}
	}
}
