// Stand-in for com.lastpass.saml.SAMLUtils of the SAML toolkit the gateway was built with:
// the helpers the gateway calls, over the JDK's XML classes.
package com.lastpass.saml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SAMLUtils {
	static final String NS_MD = "urn:oasis:names:tc:SAML:2.0:metadata";
	static final String NS_SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
	static final String NS_SAMLP = "urn:oasis:names:tc:SAML:2.0:protocol";
	static final String NS_DS = "http://www.w3.org/2000/09/xmldsig#";
	static final String BINDING_REDIRECT = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
	static final String BINDING_POST = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";

	private static final SecureRandom random = new SecureRandom();

	/**
	 * A new request id: "_" and 20 random bytes in hex (an id must not start with a digit).
	 */
	public static String generateRequestId() {
		byte[] b = new byte[20];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder("_");
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	static DocumentBuilder builder() throws SAMLException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			return f.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new SAMLException(e.getMessage(), e);
		}
	}

	static Document parse(File file) throws SAMLException {
		try {
			return builder().parse(file);
		} catch (SAXException | IOException e) {
			throw new SAMLException(file + ": " + e.getMessage(), e);
		}
	}

	static Document parse(InputStream in) throws SAMLException {
		try {
			return builder().parse(in);
		} catch (SAXException | IOException e) {
			throw new SAMLException(e.getMessage(), e);
		}
	}

	static Element first(Element parent, String ns, String name) {
		NodeList list = parent.getElementsByTagNameNS(ns, name);
		return list.getLength() == 0 ? null : (Element) list.item(0);
	}

	/**
	 * The Location of the first service element of that name with the binding (any binding when
	 * none has it).
	 */
	static String location(Element parent, String name, String binding) {
		NodeList list = parent.getElementsByTagNameNS(NS_MD, name);
		String any = null;
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			if (binding.equals(e.getAttribute("Binding")))
				return e.getAttribute("Location");
			if (any == null)
				any = e.getAttribute("Location");
		}
		return any;
	}
}
