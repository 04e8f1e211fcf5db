/*
 * Builds Apache HttpClient instances from one shared builder, created on first use, and runs GET
 * requests with either NTLM credentials or a raw Cookie header. The builder uses a TLS socket
 * factory made once at class load. getNtlmStream and getWithCookie return only the body stream of
 * the response.
 */
package com.privitra;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.BasicHttpContext;

/**
 * Use Apache HttpComponent.
 *
 */
public class HttpClientHelper
{
	private final static Logger logger=Logger.getLogger(HttpClientHelper.class.getName());

	private static SSLConnectionSocketFactory sslSocketFactory;
	private static HttpClientBuilder clientBuilder;

	static{
		SSLContext sslContext=null;
		//default trust managers and hostname verification
        try {
            // Initialising with null managers makes JSSE use its default key managers, trust store
            // and random source.
            sslContext= SSLContext.getInstance("TLS");

            sslContext.init(null, null, null);

        }catch(Exception ex){
        	logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
        if(sslContext!=null)
        	sslSocketFactory=new SSLConnectionSocketFactory(sslContext);
        
        clientBuilder=null;
	}
	
	private static CloseableHttpClient getClient(){
		// The builder is created on the first call and reused afterwards; each call still builds a
		// new client from it.
		if(clientBuilder==null){
			clientBuilder=HttpClientBuilder.create();
			clientBuilder.setSSLSocketFactory(sslSocketFactory);
		}
		
		 return clientBuilder.build();
	}
	
	/**
	 * GET with NTLM credentials.
	 * @return the response, or null if the URL is not a valid URI
	 */
	public static HttpResponse getWithNtlm(URL uri, String username,
			String password, String domain, String workstation)
			throws ClientProtocolException, IOException,
			KeyManagementException, UnrecoverableKeyException,
			NoSuchAlgorithmException, KeyStoreException {

		if(workstation==null)
			workstation="127.0.0.1";
		
		if(domain==null)
			domain="";
		
	    CloseableHttpClient httpclient = getClient();
		
		BasicCredentialsProvider bcp=new BasicCredentialsProvider();
        // The credentials apply to any host, port and realm, but only for the ntlm scheme.
        bcp.setCredentials(
                new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM, "ntlm"),
                new NTCredentials(username, password, workstation, domain));
		
		// Each call gets a fresh context, so credentials set here reach only this request.
		HttpClientContext httpContext = HttpClientContext.create();
		httpContext.setCredentialsProvider(bcp);
		
		try{
			HttpGet httpGet=new HttpGet(uri.toURI());
			// A URL that is not a valid URI is printed and yields null instead of a response.
			return httpclient.execute(httpGet, httpContext);
		}catch(URISyntaxException ex)
		{
			ex.printStackTrace();
		}		
		return null;
	}
	
	public static InputStream getNtlmStream(URL uri, String username,
			String password, String domain) throws ClientProtocolException,
			IOException, KeyManagementException, UnrecoverableKeyException,
			NoSuchAlgorithmException, KeyStoreException {

		return HttpClientHelper.getWithNtlm(uri, username, password, domain, null)
		.getEntity().getContent();
	}
	
	/**
	 * Get with cookie
	 */
	public static InputStream getWithCookie(URL url, String cookie) throws URISyntaxException, ClientProtocolException, IOException{
		HttpGet httpGet=new HttpGet(url.toURI());
		// The cookie string is sent as given, in a single Cookie header.
		httpGet.addHeader("Cookie", cookie);
		// The target host is built from the URL; getPort gives -1 when no port is written, and the
		// library then uses the scheme's default port.
		final HttpHost httpHost=new HttpHost(url.getHost(), url.getPort(), url.getProtocol());
		final BasicHttpContext httpContext=new BasicHttpContext();
		HttpResponse response=HttpClientHelper.getClient().execute(httpHost, httpGet, httpContext);
		return response.getEntity().getContent();
	}
}
