package com.privitra;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;

/**
 * HTTP(S) GETs for the RD web feed: with NTLM sign-in or with an auth cookie, trusting any server
 * certificate (the feed servers are the administrator's own).
 */
public final class TrustAllHttpClient {

	private TrustAllHttpClient() {
	}

	private static HttpClientBuilder builder() throws IOException {
		try {
			return HttpClients.custom()
					.setSSLContext(new SSLContextBuilder().loadTrustMaterial(null, TrustAllStrategy.INSTANCE).build())
					.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
		} catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
			throw new IOException(e);
		}
	}

	private static CloseableHttpClient ntlmClient(String user, String password, String domain, String workstation) throws IOException {
		CredentialsProvider cp = new BasicCredentialsProvider();
		cp.setCredentials(AuthScope.ANY, new NTCredentials(user, password, workstation, domain));
		return builder().setDefaultCredentialsProvider(cp).build();
	}

	/**
	 * GET the URL signed in with NTLM; the caller reads and consumes the response.
	 */
	public static HttpResponse executeNtlm(URL url, String user, String password, String domain, String workstation)
			throws IOException, URISyntaxException {
		return ntlmClient(user, password, domain, workstation).execute(new HttpGet(url.toURI()));
	}

	public static InputStream getNtlmStream(URL url, String user, String password, String domain) throws IOException, URISyntaxException {
		return executeNtlm(url, user, password, domain, null).getEntity().getContent();
	}

	/**
	 * GET the URL sending the cookie (none when null).
	 */
	public static InputStream getCookieStream(URL url, String cookie) throws IOException, URISyntaxException {
		HttpGet get = new HttpGet(url.toURI());
		if (cookie != null)
			get.setHeader("Cookie", cookie);
		HttpResponse resp = builder().build().execute(get);
		if (resp.getStatusLine().getStatusCode() >= 400)
			throw new IOException(url + ": " + resp.getStatusLine());
		return resp.getEntity().getContent();
	}
}
