/*
 * Writes whole HTTP/1.1 responses to an HttpOutStream: status line, headers, a blank line and the
 * body, after which the stream is closed to match the Connection: close header. An instance wraps
 * one stream and collects Set-Cookie values through addCookie, and only sendRedirect writes those
 * values out. The static sendText family picks the status line from Response.STATUS_TBL, adds the
 * shared origin and extra headers from Response, and backs the instance's sendText and sendJson.
 * IOExceptions while writing are printed, not rethrown.
 */
package com.privitra.http.handler;

import com.privitra.http.HttpOutStream;
import com.privitra.http.HttpTool;
import com.privitra.http.Response;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

public class HttpResponse {
	private HttpOutStream output;
	/**
	 * Set-Cookie values built by createCookie, kept in the order they were added; only
	 * sendRedirect writes them.
	 */
	private ArrayList<String> cookies = new ArrayList<String>();

	/**
	 * Constructor,using HttpOutStream instead of OutStream in HttpServer
	 * 
	 * @param out
	 */
	public HttpResponse(HttpOutStream out) {
		this.output = out;
	}

	public HttpOutStream getOuputStream() {
		return output;
	}

	private final static void writeCookie(HttpOutStream output,
			ArrayList<String> cookies) throws IOException {
		Iterator<String> it = cookies.iterator();
		while (it.hasNext()) {
			String c = it.next();
			output.writeln("Set-Cookie: " + c);
		}
	}

	private final void writeCookie() throws IOException {
		HttpResponse.writeCookie(output, cookies);
	}


	/**
	 * Send a redirct message to browser, so browser will send a request with a
	 * new URL
	 * 
	 * @param url
	 */
	public void sendRedirect(String url) {
		try {
			output.writeln("HTTP/1.1 302 Found");
			output.writeln("Location: " + url);
			output.writeln("Content-Type: text/plain");
			output.writeln("Content-Length: " + url.length());
			output.writeln("Content-Type: text/plain; charset=ISO-8859-1");
			output.writeln("Connection: close");
			writeCookie();
			// The blank line ends the headers; the body is the URL text, whose length was declared
			// above.
			output.writeln();
			output.write(url);
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void addCookie(String cookie, String value, String path) {
		// Passes no domain and a maxAge of 0, so the cookie gets neither a Domain nor an Expires
		// attribute.
		addCookie(cookie, value, null, path, 0);
	}

	public void addCookie(String cookie, String value, String path, boolean secure, boolean httpOnly) {
		addCookie(cookie, value, null, path, 0, secure, httpOnly);
	}

	public void addCookie(String cookie, String value, String path, boolean secure) {
		addCookie(cookie, value, path, secure, false);
	}

	/**
	 * Adding a Cookie into the HTTP response
	 * 
	 * @param cookie
	 *            cookie name
	 * @param value
	 *            cookie value
	 * @param domain
	 *            cookie domain
	 * @param path
	 *            cookie path
	 * @param maxAgeSeconds
	 */
	public void addCookie(String cookie, String value, String domain,
			String path, long maxAgeSeconds) {
		String c = createCookie(cookie, value, domain, path, maxAgeSeconds);
		cookies.add(c);
	}

	/**
	 * As {@link #addCookie(String, String, String, String, long)}, marking the cookie Secure and/or
	 * HttpOnly.
	 */
	public void addCookie(String cookie, String value, String domain,
			String path, long maxAgeSeconds, boolean secure, boolean httpOnly) {
		String c = createCookie(cookie, value, domain, path, maxAgeSeconds);
		// The flags go after createCookie's attributes, for example "sid=<value>; Path=/; Secure;
		// HttpOnly".
		if (secure) {
			c += "; Secure";
		}
		if (httpOnly) {
			c += "; HttpOnly";
		}
		cookies.add(c);
	}

	public static String createCookie(String name, String value, String domain,
			String path, long maxAge) {
		StringBuilder s = new StringBuilder();
		// Only the value passes through HttpTool.encode; the name is written as given. Attributes
		// follow in the order Domain, Expires, Path, each left out when null or, for Expires, when
		// maxAge is not positive.
		s.append(name + "=" + HttpTool.encode(value));
		if (domain != null) {
			s.append("; Domain=").append(domain);
		}
		if (maxAge > 0) {
			Date nd = new Date();
			// maxAge is in seconds; for example, 3600 puts Expires one hour after now, formatted
			// in GMT with US month names.
			nd.setTime(nd.getTime() + maxAge * 1000);
			SimpleDateFormat sdf = new SimpleDateFormat(
					"dd MMM yyyy HH:mm:ss z", Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			s.append("; Expires=").append(sdf.format(nd));
		}
		if (path != null) {
			s.append("; Path=").append(path);
		}
		return s.toString();
	}

	public static void writeError(HttpOutStream output, Throwable t) {
		// Uses the message, or toString when the message is null, always with status 500.
		HttpResponse.sendText(output, t.getMessage() != null ? t.getMessage() : t.toString(), 500);
	}


	public static void sendText(HttpOutStream output, String text) {
		HttpResponse.sendText(output, text, 0);
	}

	public static void sendText(HttpOutStream output, String text, int status) {
		HttpResponse.sendText(output, text, status, "text/plain");
	}

	public static void sendText(HttpOutStream output, String text, int status,
			String contentType) {
		HttpResponse.sendText(output, text, status, contentType, null);
	}

	public static void sendText(HttpOutStream output, String text, int status,
			String contentType, String cookie) {
		String sline = Response.STATUS_TBL.get(status);
		// A status without a STATUS_TBL entry falls back to 200 OK; with an entry, the line reads
		// "HTTP/1.1 <status> <entry>".
		if (sline == null) {
			sline = "HTTP/1.1 200 OK";
		} else {
			sline = "HTTP/1.1 " + status + " " + sline;
		}
		try {
			output.writeln(sline);
			output.writeln("Content-Length: " + text.length());
			output.writeln("Content-Type: " + contentType + "; charset=ISO-8859-1");
			output.writeln("Connection: close");
			// These are written with write, not writeln, so any line endings must come from the
			// values themselves.
			output.write(Response.ACCESS_ORIGINON_LN);
			if (Response.getExtraHeaders() != null) {
				output.write(Response.getExtraHeaders());
			}
			if (cookie != null) {
				output.writeln("Set-Cookie: " + cookie);
			}
			output.writeln();
			output.write(text);
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void sendBaiscAuthReq(HttpOutStream output){
		try {
			// A 401 with a Basic challenge and an empty body; unlike sendText, it also writes
			// CACHE_CONTROL_LN.
			output.writeln("HTTP/1.1 401 "+Response.STATUS_TBL.get(401));
			output.writeln("Content-Type: text/plain");
			output.writeln("Content-Length: 0"); 
			output.writeln("Content-Type: text/plain; charset=ISO-8859-1");
			output.writeln("Connection: close");
			output.writeln("WWW-Authenticate: Basic realm=\"Credentials for Remote Connection\"");
			output.write(Response.CACHE_CONTROL_LN);
			output.write(Response.ACCESS_ORIGINON_LN);
			if (Response.getExtraHeaders() != null) {
				output.write(Response.getExtraHeaders());
			}
			output.writeln();
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * The instance forms write to the wrapped stream and send none of the collected cookies.
	 */
	public void sendText(String text, int status){
		sendText(output, text, status);
	}
	
	public void sendJson(String text, int status){
		sendText(output, text, status, "application/json");
	}
	
	public static String errorJson(String msg){
			// msg is inserted verbatim; for example, errorJson("bad") gives {"error":"bad"}.
			return new StringBuilder().append("{\"error\":\"").append(msg).append("\"}").toString();
	}
}
