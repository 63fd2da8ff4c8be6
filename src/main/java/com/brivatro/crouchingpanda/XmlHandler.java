package com.brivatro.crouchingpanda;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler base for the PetShow answers: mBuilder holds the text of the element that is
 * ending when onEndElement runs.
 */
public class XmlHandler extends DefaultHandler {
	protected StringBuilder mBuilder = new StringBuilder();

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) {
		// Text before a child's start is dropped, so only the innermost text reaches onEndElement.
		mBuilder.setLength(0);
		onStartElement(uri, localName, name, attributes);
	}

	@Override
	public void endElement(String uri, String localName, String name) {
		// onEndElement must read mBuilder here, before it is cleared below.
		onEndElement(uri, localName, name);
		mBuilder.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may split one element's text over several calls; appending joins them.
		mBuilder.append(ch, start, length);
	}

	public void onStartElement(String uri, String localName, String name, Attributes attributes) {
	}

	public void onEndElement(String uri, String localName, String name) {
	}
}
