// Stand-in for com.lastpass.saml.IdPConfig of the SAML toolkit the gateway was built with: reads
// an identity provider's SAML 2.0 metadata file (entity id, sign-in URL, signing certificate).
package com.lastpass.saml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.w3c.dom.Element;

public class IdPConfig {
	private final String entityId;
	private final String loginUrl;
	private final X509Certificate cert;

	public IdPConfig(File metadata) throws SAMLException {
		Element root = SAMLUtils.parse(metadata).getDocumentElement();
		entityId = root.getAttribute("entityID");
		Element idp = SAMLUtils.first(root, SAMLUtils.NS_MD, "IDPSSODescriptor");
		if (idp == null)
			throw new SAMLException("No IDPSSODescriptor in " + metadata);
		loginUrl = SAMLUtils.location(idp, "SingleSignOnService", SAMLUtils.BINDING_REDIRECT);
		Element c = SAMLUtils.first(idp, SAMLUtils.NS_DS, "X509Certificate");
		if (c == null)
			throw new SAMLException("No signing certificate in " + metadata);
		try {
			byte[] der = Base64.getMimeDecoder().decode(c.getTextContent().trim());
			cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
		} catch (CertificateException | IllegalArgumentException e) {
			throw new SAMLException("Bad certificate in " + metadata, e);
		}
	}

	public String getEntityId() {
		return entityId;
	}

	public String getLoginUrl() {
		return loginUrl;
	}

	public X509Certificate getCert() {
		return cert;
	}
}
