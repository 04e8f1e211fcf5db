// Stand-in for com.lastpass.saml.SPConfig of the SAML toolkit the gateway was built with: reads
// the service provider's (the gateway's) SAML 2.0 metadata file.
package com.lastpass.saml;

import java.io.File;

import org.w3c.dom.Element;

public class SPConfig {
	private final String entityId;
	private final String acs;

	public SPConfig(File metadata) throws SAMLException {
		Element root = SAMLUtils.parse(metadata).getDocumentElement();
		entityId = root.getAttribute("entityID");
		Element sp = SAMLUtils.first(root, SAMLUtils.NS_MD, "SPSSODescriptor");
		if (sp == null)
			throw new SAMLException("No SPSSODescriptor in " + metadata);
		acs = SAMLUtils.location(sp, "AssertionConsumerService", SAMLUtils.BINDING_POST);
	}

	public String getEntityId() {
		return entityId;
	}

	public String getAcs() {
		return acs;
	}
}
