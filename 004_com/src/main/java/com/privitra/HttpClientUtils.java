/*
 * Performs HTTP GET requests with Apache HttpClient, either authenticating through NTLM or sending
 * a caller-supplied Cookie header. A TLS socket factory made once in the static initializer is put
 * into a lazily created builder, and that builder yields a new client for every request. Each
 * response is wrapped so that closing its body stream also closes the client that fetched it. The
 * fetch methods hand back that stream, so callers must close it to release the client.
 */
package com.privitra;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.BasicHttpContext;

public class HttpClientUtils {

	private static Logger logger = Logger.getLogger(HttpClientUtils.class
			.getName());
	private static X509TrustManager trustAllManager = new X509TrustManager() {
		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

		@Override
		public void checkClientTrusted(X509Certificate[] certs, String authType)
				throws CertificateException {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] certs, String authType)
				throws CertificateException {
		}
	};

	private static SSLConnectionSocketFactory sslSocketFactory;
	private static HttpClientBuilder clientBuilder;

	static {
		SSLContext ctx = null;
		try {
			ctx = SSLContext.getInstance("TLS");
			// Passing nulls makes the context use the platform's default key and trust managers;
			// if getInstance throws, ctx stays null and so does sslSocketFactory.
			ctx.init(null, null, null);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}

		if (ctx != null)
			sslSocketFactory = new SSLConnectionSocketFactory(ctx,
					SSLConnectionSocketFactory.getDefaultHostnameVerifier());
		clientBuilder = null;
	}

	/**
	 * The builder is created on the first call and reused afterwards, but build runs on every
	 * call, so each request gets its own client that closingClient later closes.
	 */
	private static CloseableHttpClient getClient() {
		if (clientBuilder == null) {

			clientBuilder = HttpClientBuilder.create();
			clientBuilder.setSSLSocketFactory(sslSocketFactory);
		}

		return clientBuilder.build();

	}

	// Closing the response body closes the client and its pool; a response without one closes it at once.
	private static HttpResponse closingClient(final HttpResponse response,
			final CloseableHttpClient client) throws IOException {
		if (response.getEntity() == null) {
			client.close();
			return response;
		}
		response.setEntity(new HttpEntityWrapper(response.getEntity()) {
			@Override
			public InputStream getContent() throws IOException {
				// A new filtering wrapper is made for each getContent call, so every stream the
				// caller obtains closes the client when it is closed.
				return new FilterInputStream(super.getContent()) {
					@Override
					public void close() throws IOException {
						try {
							// The finally block closes the client even when closing the underlying
							// stream throws.
							super.close();
						} finally {
							client.close();
						}
					}
				};
			}
		});
		return response;
	}

	public static HttpResponse executeNtlmGet(final URL url,
			final String userName, final String password,
			final String ntDomain, final String hostname)
			throws ClientProtocolException, IOException,
			KeyManagementException, UnrecoverableKeyException,
			NoSuchAlgorithmException, KeyStoreException {
		String localhost = hostname;
		String domain = ntDomain;
		if (localhost == null)
			localhost = "127.0.0.1";
		if (domain == null)
			domain = "";

		final CloseableHttpClient httpclient = getClient();
		final BasicCredentialsProvider credsProvider = new BasicCredentialsProvider();

		// The scope accepts any host, port and realm but only the ntlm scheme, so these
		// credentials are not offered to other authentication schemes.
		credsProvider.setCredentials(new AuthScope(AuthScope.ANY_HOST,
				AuthScope.ANY_PORT, AuthScope.ANY_REALM, "ntlm"),
				new NTCredentials(userName, password, localhost, domain));

		final HttpClientContext context = HttpClientContext.create();
		context.setCredentialsProvider(credsProvider);

		try {
			HttpGet httpget = new HttpGet(url.toURI());

			return closingClient(httpclient.execute(httpget, context), httpclient);

		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		// Null is returned only when the URL cannot be converted to a URI.
		return null;
	}

	public static InputStream fetchNtlmStream(final URL url,
			final String userName, final String password,
			final String ntDomain) throws ClientProtocolException, IOException,
			KeyManagementException, UnrecoverableKeyException,
			NoSuchAlgorithmException, KeyStoreException {
		HttpResponse response;

		response = executeNtlmGet(url, userName, password, ntDomain, null);

		return response.getEntity().getContent();
	}

	public static InputStream fetchWithCookie(URL url, String cookie)
			throws URISyntaxException, ClientProtocolException, IOException {
		HttpGet httpGet = new HttpGet(url.toURI());
		httpGet.addHeader("Cookie", cookie);
		// When the URL has no explicit port, getPort gives -1, and HttpHost then uses the default
		// port for the scheme.
		HttpHost targetHost = new HttpHost(url.getHost(), url.getPort(),
				url.getProtocol());

		// A fresh context is made for every call, so no cookies or authentication state carry over
		// between requests.
		BasicHttpContext localContext = new BasicHttpContext();
		CloseableHttpClient client = getClient();

		HttpResponse response = closingClient(
				client.execute(targetHost, httpGet, localContext), client);
		return response.getEntity().getContent();
	}
}
