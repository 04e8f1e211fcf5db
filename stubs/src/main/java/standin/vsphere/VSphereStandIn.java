/*
 * Stand-in for a VMware vSphere host (vCenter/ESXi SOAP API at https://HOST/sdk), which can't run here.
 * It answers, over HTTPS on 127.0.0.1, the calls that the served yavijava client makes for the VMWare tool:
 * RetrieveServiceContent, Login (user and password checked), UpdateUser (new password of that user), RetrieveProperties (the "name" of the virtual
 * machines under the root folder, or of one machine), AcquireTicket (a new ticket per call) and Logout.
 * Sessions go by the vmware_soap_session cookie; a call before a login gets the NotAuthenticated fault.
 * Start: java -cp "target/classes:target/lib/*" standin.vsphere.VSphereStandIn PORT USER PASSWORD VMNAME...
 */
package standin.vsphere;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

public class VSphereStandIn {
	private static final String ROOT = "group-d1";
	private final String user;
	private String password; // UpdateUser changes it
	private final Map<String, String> vms = new HashMap<>(); // moref -> name
	private final Map<String, String> sessions = new ConcurrentHashMap<>(); // cookie -> user, null until login
	private final SecureRandom random = new SecureRandom();
	private HttpsServer server;

	public VSphereStandIn(String user, String password, String... vmNames) {
		this.user = user;
		this.password = password;
		for (int i = 0; i < vmNames.length; i++) {
			vms.put("vm-" + (i + 1), vmNames[i]);
		}
	}

	/** Starts on 127.0.0.1:port (0 for any free port) and returns the port. */
	public int start(int port) throws Exception {
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
		server.createContext("/sdk", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static SSLContext selfSigned() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		X500Name name = new X500Name("CN=127.0.0.1");
		long now = System.currentTimeMillis();
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 86400000L), name, kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("vsphere", kp.getPrivate(), new char[0], new X509Certificate[] { cert });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, new char[0]);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private void handle(HttpExchange ex) throws IOException {
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		if (cookie == null || !sessions.containsKey(cookie)) {
			cookie = "vmware_soap_session=\"" + new BigInteger(128, random).toString(16) + "\"";
			sessions.put(cookie, "");
			ex.getResponseHeaders().add("Set-Cookie", cookie);
		}
		int status = 200;
		String body;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Element envelope = f.newDocumentBuilder().parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()))
					.getDocumentElement();
			Element call = first(first(envelope, "Body"), null);
			body = answer(call, cookie);
		} catch (Fault fault) {
			status = 500;
			body = "<soapenv:Fault><faultcode>ServerFaultCode</faultcode><faultstring>" + fault.getMessage()
					+ "</faultstring><detail><" + fault.type + "Fault xmlns=\"urn:vim25\" xsi:type=\"" + fault.type
					+ "\"/></detail></soapenv:Fault>";
		} catch (Exception e) {
			status = 500;
			body = "<soapenv:Fault><faultcode>ServerFaultCode</faultcode><faultstring>" + e
					+ "</faultstring><detail><InvalidRequestFault xmlns=\"urn:vim25\" xsi:type=\"InvalidRequest\"/></detail></soapenv:Fault>";
		}
		byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope"
				+ " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>" + body
				+ "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private String answer(Element call, String cookie) throws Fault {
		String op = call.getLocalName();
		StringBuilder r = new StringBuilder("<").append(op).append("Response xmlns=\"urn:vim25\">");
		switch (op) {
		case "RetrieveServiceContent":
			r.append("<returnval><rootFolder type=\"Folder\">").append(ROOT)
					.append("</rootFolder><propertyCollector type=\"PropertyCollector\">propertyCollector</propertyCollector>")
					.append("<about><name>VMware vCenter Server</name><fullName>vSphere stand-in</fullName>")
					.append("<vendor>VMware, Inc.</vendor><version>6.0.0</version><apiType>VirtualCenter</apiType>")
					.append("<apiVersion>6.0</apiVersion><productLineId>vpx</productLineId></about>")
					.append("<sessionManager type=\"SessionManager\">SessionManager</sessionManager>")
					.append("<accountManager type=\"HostLocalAccountManager\">ha-localacctmgr</accountManager></returnval>");
			break;
		case "Login":
			if (!user.equals(text(call, "userName")) || !password.equals(text(call, "password"))) {
				throw new Fault("InvalidLogin", "Cannot complete login due to an incorrect user name or password.");
			}
			sessions.put(cookie, user);
			r.append("<returnval><key>").append(cookie.hashCode() & 0x7fffffff).append("</key><userName>").append(user)
					.append("</userName></returnval>");
			break;
		case "UpdateUser": // HostLocalAccountManager: a new password for the stand-in's one local account
			checkLogin(cookie);
			Element account = first(call, "user");
			if (!user.equals(text(account, "id"))) {
				throw new Fault("UserNotFound", "The user " + text(account, "id") + " was not found.");
			}
			password = text(account, "password");
			break;
		case "Logout":
			checkLogin(cookie);
			sessions.remove(cookie);
			break;
		case "RetrieveProperties":
			checkLogin(cookie);
			for (Element spec : children(call, "specSet")) {
				List<String> types = new ArrayList<>(), paths = new ArrayList<>();
				for (Element ps : children(spec, "propSet")) {
					types.add(text(ps, "type"));
					for (Element p : children(ps, "pathSet")) {
						paths.add(p.getTextContent());
					}
				}
				for (Element os : children(spec, "objectSet")) {
					String obj = text(os, "obj");
					boolean traverse = ROOT.equals(obj) && !children(os, "selectSet").isEmpty();
					for (Map.Entry<String, String> vm : vms.entrySet()) {
						if (types.contains("VirtualMachine") && (traverse || vm.getKey().equals(obj))) {
							r.append("<returnval><obj type=\"VirtualMachine\">").append(vm.getKey()).append("</obj>");
							if (paths.contains("name")) {
								r.append("<propSet><name>name</name><val xsi:type=\"xsd:string\">").append(vm.getValue())
										.append("</val></propSet>");
							}
							r.append("</returnval>");
						}
					}
				}
			}
			break;
		case "AcquireTicket":
			checkLogin(cookie);
			String vm = text(call, "_this");
			if (!vms.containsKey(vm)) {
				throw new Fault("ManagedObjectNotFound", "The object 'vim.VirtualMachine:" + vm + "' has already been deleted or has not been completely created");
			}
			r.append("<returnval><ticket>").append(new BigInteger(96, random).toString(16)).append("</ticket>")
					.append("<host>127.0.0.1</host><port>443</port></returnval>");
			break;
		default:
			throw new Fault("MethodNotFound", "Method " + op + " is not served by the stand-in");
		}
		return r.append("</").append(op).append("Response>").toString();
	}

	private void checkLogin(String cookie) throws Fault {
		String u = sessions.get(cookie);
		if (u == null || u.isEmpty()) {
			throw new Fault("NotAuthenticated", "The session is not authenticated.");
		}
	}

	private static Element first(Element parent, String name) {
		List<Element> l = children(parent, name);
		return l.isEmpty() ? null : l.get(0);
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> l = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (name == null || name.equals(n.getLocalName()))) {
				l.add((Element) n);
			}
		}
		return l;
	}

	private static String text(Element parent, String name) {
		Element e = first(parent, name);
		return e == null ? null : e.getTextContent();
	}

	static class Fault extends Exception {
		private static final long serialVersionUID = 1L;
		final String type;

		Fault(String type, String message) {
			super(message);
			this.type = type;
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.out.println("usage: port user password vmName...");
			return;
		}
		String[] names = new String[args.length - 3];
		System.arraycopy(args, 3, names, 0, names.length);
		int port = new VSphereStandIn(args[1], args[2], names).start(Integer.parseInt(args[0]));
		System.out.println("vSphere stand-in on https://127.0.0.1:" + port + "/sdk");
	}
}
