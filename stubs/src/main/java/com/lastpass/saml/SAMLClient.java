// Stand-in for com.lastpass.saml.SAMLClient of the SAML toolkit the gateway was built with:
// builds the AuthnRequest for the HTTP-Redirect binding and validates the IdP's signed Response
// (JDK XML signature, IdP certificate from its metadata, status, audience and time conditions).
package com.lastpass.saml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SAMLClient {
	private static final long SKEW_MS = 60_000;

	private final SPConfig sp;
	private final IdPConfig idp;

	public SAMLClient(SPConfig sp, IdPConfig idp) {
		this.sp = sp;
		this.idp = idp;
	}

	public IdPConfig getIdPConfig() {
		return idp;
	}

	public SPConfig getSPConfig() {
		return sp;
	}

	/**
	 * @return the AuthnRequest deflated and in base64, as the HTTP-Redirect binding sends it.
	 */
	public String generateAuthnRequest(String requestId) throws SAMLException {
		String xml = "<samlp:AuthnRequest xmlns:samlp=\"" + SAMLUtils.NS_SAMLP + "\" xmlns:saml=\"" + SAMLUtils.NS_SAML
				+ "\" ID=\"" + requestId + "\" Version=\"2.0\" IssueInstant=\"" + Instant.now() + "\" Destination=\""
				+ esc(idp.getLoginUrl()) + "\" ProtocolBinding=\"" + SAMLUtils.BINDING_POST + "\""
				+ (sp.getAcs() == null ? "" : " AssertionConsumerServiceURL=\"" + esc(sp.getAcs()) + "\"") + ">"
				+ "<saml:Issuer>" + esc(sp.getEntityId()) + "</saml:Issuer></samlp:AuthnRequest>";
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (DeflaterOutputStream dos = new DeflaterOutputStream(bos, new Deflater(Deflater.DEFLATED, true))) {
			dos.write(xml.getBytes(StandardCharsets.UTF_8));
		} catch (java.io.IOException e) {
			throw new SAMLException(e.getMessage(), e);
		}
		return Base64.getEncoder().encodeToString(bos.toByteArray());
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	/**
	 * Check the base64 Response from the IdP and return the subject and attributes of its
	 * assertion.
	 */
	public AttributeSet validateResponse(String base64Response) throws SAMLException {
		byte[] xml;
		try {
			xml = Base64.getMimeDecoder().decode(base64Response);
		} catch (IllegalArgumentException e) {
			throw new SAMLException("Response is not base64", e);
		}
		Document doc = SAMLUtils.parse(new ByteArrayInputStream(xml));
		Element response = doc.getDocumentElement();
		if (!SAMLUtils.NS_SAMLP.equals(response.getNamespaceURI()) || !"Response".equals(response.getLocalName()))
			throw new SAMLException("Not a SAML response");
		Element code = SAMLUtils.first(response, SAMLUtils.NS_SAMLP, "StatusCode");
		if (code == null || !code.getAttribute("Value").endsWith(":Success"))
			throw new SAMLException("Sign-in failed at the IdP: " + (code == null ? "no status" : code.getAttribute("Value")));
		NodeList assertions = response.getElementsByTagNameNS(SAMLUtils.NS_SAML, "Assertion");
		if (assertions.getLength() != 1)
			throw new SAMLException("Expected one assertion, found " + assertions.getLength());
		Element assertion = (Element) assertions.item(0);
		if (response.hasAttribute("ID"))
			response.setIdAttribute("ID", true);
		if (assertion.hasAttribute("ID"))
			assertion.setIdAttribute("ID", true);

		if (!verified(response) && !verified(assertion))
			throw new SAMLException("No valid IdP signature on the response or assertion");

		Element issuer = SAMLUtils.first(assertion, SAMLUtils.NS_SAML, "Issuer");
		if (issuer != null && idp.getEntityId() != null && !idp.getEntityId().isEmpty()
				&& !idp.getEntityId().equals(issuer.getTextContent().trim()))
			throw new SAMLException("Unknown issuer: " + issuer.getTextContent());
		checkConditions(assertion);

		Element nameId = SAMLUtils.first(assertion, SAMLUtils.NS_SAML, "NameID");
		Map<String, List<String>> attrs = new LinkedHashMap<String, List<String>>();
		NodeList list = assertion.getElementsByTagNameNS(SAMLUtils.NS_SAML, "Attribute");
		for (int i = 0; i < list.getLength(); i++) {
			Element a = (Element) list.item(i);
			List<String> values = attrs.computeIfAbsent(a.getAttribute("Name"), k -> new ArrayList<String>());
			NodeList vs = a.getElementsByTagNameNS(SAMLUtils.NS_SAML, "AttributeValue");
			for (int j = 0; j < vs.getLength(); j++)
				values.add(vs.item(j).getTextContent().trim());
		}
		return new AttributeSet(nameId == null ? null : nameId.getTextContent().trim(), attrs);
	}

	/**
	 * True when the element holds, as a direct child, a signature by the IdP's key over itself.
	 */
	private boolean verified(Element signed) throws SAMLException {
		for (Node n = signed.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && SAMLUtils.NS_DS.equals(n.getNamespaceURI()) && "Signature".equals(n.getLocalName())) {
				try {
					DOMValidateContext ctx = new DOMValidateContext(idp.getCert().getPublicKey(), n);
					ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.TRUE);
					XMLSignature sig = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
					List<?> refs = sig.getSignedInfo().getReferences();
					if (refs.size() != 1 || !("#" + signed.getAttribute("ID")).equals(((Reference) refs.get(0)).getURI()))
						return false;
					return sig.validate(ctx);
				} catch (MarshalException | XMLSignatureException e) {
					throw new SAMLException("Bad signature: " + e.getMessage(), e);
				}
			}
		}
		return false;
	}

	private void checkConditions(Element assertion) throws SAMLException {
		Element cond = SAMLUtils.first(assertion, SAMLUtils.NS_SAML, "Conditions");
		if (cond == null)
			return;
		long now = System.currentTimeMillis();
		try {
			if (cond.hasAttribute("NotBefore") && now + SKEW_MS < Instant.parse(cond.getAttribute("NotBefore")).toEpochMilli())
				throw new SAMLException("Assertion not yet valid");
			if (cond.hasAttribute("NotOnOrAfter") && now - SKEW_MS >= Instant.parse(cond.getAttribute("NotOnOrAfter")).toEpochMilli())
				throw new SAMLException("Assertion expired");
		} catch (DateTimeParseException e) {
			throw new SAMLException("Bad time in conditions", e);
		}
		NodeList audiences = cond.getElementsByTagNameNS(SAMLUtils.NS_SAML, "Audience");
		if (audiences.getLength() == 0)
			return;
		for (int i = 0; i < audiences.getLength(); i++) {
			if (audiences.item(i).getTextContent().trim().equals(sp.getEntityId()))
				return;
		}
		throw new SAMLException("Assertion is not for " + sp.getEntityId());
	}
}
