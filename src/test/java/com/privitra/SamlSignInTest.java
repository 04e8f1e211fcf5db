package com.privitra;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privitra.gateway.GatewayConf;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.http.HttpOutStream;
import com.privitra.http.handler.HttpResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * samlcallback: the IdP's signed response signs the user of the user list in, with the session
 * cookies and a redirect to the login page; a response altered after signing does not.
 */
class SamlSignInTest {
	private static final String SP = "urn:privitra:test:sp";
	private static final String IDP = "urn:privitra:test:idp";

	@TempDir
	static Path dir;
	private static KeyPair idpKey;

	@BeforeAll
	static void setUp() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		idpKey = g.generateKeyPair();
		X500Name name = new X500Name("CN=Test IdP");
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
				new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000), name, idpKey.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(idpKey.getPrivate())));
		String md = "urn:oasis:names:tc:SAML:2.0:metadata";
		Path idp = dir.resolve("idp.xml");
		Files.writeString(idp, "<md:EntityDescriptor xmlns:md=\"" + md + "\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" entityID=\"" + IDP
				+ "\"><md:IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\"><md:KeyDescriptor use=\"signing\">"
				+ "<ds:KeyInfo><ds:X509Data><ds:X509Certificate>" + Base64.getEncoder().encodeToString(cert.getEncoded())
				+ "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>"
				+ "<md:SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\" Location=\"http://127.0.0.1:9/sso\"/>"
				+ "</md:IDPSSODescriptor></md:EntityDescriptor>");
		Path sp = dir.resolve("sp.xml");
		Files.writeString(sp, "<md:EntityDescriptor xmlns:md=\"" + md + "\" entityID=\"" + SP + "\"><md:SPSSODescriptor "
				+ "protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\"><md:AssertionConsumerService "
				+ "Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\" Location=\"http://127.0.0.1/samlcallback\" index=\"0\"/>"
				+ "</md:SPSSODescriptor></md:EntityDescriptor>");
		Path users = dir.resolve("users.json");
		Files.writeString(users, "{\"users\":[{\"name\":\"eve@privitra.test\",\"password\":\"x\",\"servers\":[]}]}");
		Path conf = dir.resolve("gateway.conf");
		Files.writeString(conf, "user=" + users + "\nserver=" + dir.resolve("servers.json") + "\nidpMetadata=" + idp
				+ "\nspMetadata=" + sp + "\n");
		GatewayConf.load(conf.toString());
		UserDataManager.init();
	}

	private static String response(String email) throws Exception {
		Instant now = Instant.now();
		String xml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
				+ " ID=\"_r1\" Version=\"2.0\" IssueInstant=\"" + now + "\"><samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/>"
				+ "</samlp:Status><saml:Assertion ID=\"_a1\" Version=\"2.0\" IssueInstant=\"" + now + "\"><saml:Issuer>" + IDP + "</saml:Issuer>"
				+ "<saml:Subject><saml:NameID>eve</saml:NameID></saml:Subject><saml:Conditions NotBefore=\"" + now.minusSeconds(60)
				+ "\" NotOnOrAfter=\"" + now.plusSeconds(300) + "\"><saml:AudienceRestriction><saml:Audience>" + SP
				+ "</saml:Audience></saml:AudienceRestriction></saml:Conditions><saml:AttributeStatement><saml:Attribute Name=\"EmailAddress\">"
				+ "<saml:AttributeValue>" + email + "</saml:AttributeValue></saml:Attribute></saml:AttributeStatement></saml:Assertion></samlp:Response>";
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		Element assertion = (Element) doc.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion").item(0);
		assertion.setIdAttribute("ID", true);
		XMLSignatureFactory sf = XMLSignatureFactory.getInstance("DOM");
		Reference ref = sf.newReference("#_a1", sf.newDigestMethod(DigestMethod.SHA256, null),
				Collections.singletonList(sf.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
		SignedInfo si = sf.newSignedInfo(sf.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
				sf.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(ref));
		DOMSignContext ctx = new DOMSignContext(idpKey.getPrivate(), assertion, assertion.getElementsByTagNameNS("*", "Subject").item(0));
		sf.newXMLSignature(si, null).sign(ctx);
		StringWriter w = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(w));
		return w.toString();
	}

	private static String post(String xml) throws Exception {
		SamlResponseHandler h = new SamlResponseHandler();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String body = "SAMLResponse=" + URLEncoder.encode(Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)), "UTF-8");
		assertTrue(body.length() <= 5020, "fits the POST limit of the handler");
		h.handlePost(body, new HttpResponse(new HttpOutStream(out)));
		return out.toString("ISO-8859-1");
	}

	@Test
	void signedResponseSignsTheUserIn() throws Exception {
		String answer = post(response("eve@privitra.test"));
		assertTrue(answer.startsWith("HTTP/1.1 302"), answer);
		assertTrue(answer.contains("Location: /login.html"), answer);
		assertTrue(answer.contains("svSession="), answer);
	}

	@Test
	void alteredResponseIsRefused() throws Exception {
		String answer = post(response("eve@privitra.test").replace("eve@privitra.test", "mallory@privitra.test"));
		assertFalse(answer.contains("svSession="), answer);
	}
}
