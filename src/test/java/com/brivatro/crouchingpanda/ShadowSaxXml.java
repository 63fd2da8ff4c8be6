package com.brivatro.crouchingpanda;

import android.util.Xml;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.XMLReader;

/**
 * Xml.parse(InputStream, Encoding, ContentHandler) needs Android's native expat, which the host
 * lacks: its reader here is the JDK's namespace-aware SAX reader.
 */
@Implements(Xml.class)
public class ShadowSaxXml {
	/**
	 * Roboletric calls this instead of Xml.newXMLReader for code run under a config that lists
	 * this shadow.
	 */
	@Implementation
	protected static XMLReader newXMLReader() {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Without this, the JDK reader gives empty local names and no namespace URIs to the
			// handler.
			factory.setNamespaceAware(true);
			return factory.newSAXParser().getXMLReader();
		} catch (Exception e) {
			// newXMLReader declares no checked exceptions, so JDK parser setup failures are
			// rethrown unchecked.
			throw new RuntimeException(e);
		}
	}
}
