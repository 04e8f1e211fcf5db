// Stand-in for com.lastpass.saml.SAMLInit of the SAML toolkit the gateway was built with; the JDK's
// XML and XML-signature classes need no set-up, so this only checks they are there.
package com.lastpass.saml;

import javax.xml.crypto.dsig.XMLSignatureFactory;

public class SAMLInit {
	private static boolean done;

	public static synchronized void initialize() throws SAMLException {
		if (done)
			return;
		try {
			XMLSignatureFactory.getInstance("DOM");
		} catch (RuntimeException e) {
			throw new SAMLException("No XML signature support", e);
		}
		done = true;
	}
}
