package com.privitra;

import com.privitra.http.HttpOutStream;
import com.privitra.http.HttpTool;
import com.privitra.http.Response;
import com.privitra.protocol.HttpHeader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

/**
 * Answers a request for a file: the file itself, a 404 when there is none, or, where listing is
 * allowed, a page that lists a folder.
 */
public final class StaticResponse {

	/** The reason phrase of each HTTP status code. */
	public static final Map<Integer, String> statusTexts = Response.STATUS_TBL;

	private StaticResponse() {
	}

	/**
	 * @param file the file or folder asked for, null when there is none
	 * @param noContent true to send the header only (HEAD)
	 * @param forceDownload true to send the file as an attachment
	 * @param allowListing true to answer a folder with the list of its files
	 */
	public static void writeFileResponse(File file, HttpOutStream out, boolean noContent, HttpHeader header,
			boolean forceDownload, boolean allowListing) throws IOException {
		if (allowListing && file != null && file.isDirectory()) {
			writeListing(file, out, noContent, header.getPath());
		} else {
			Response.toStream(file == null ? null : file.toPath(), out, noContent, header, forceDownload, false);
		}
	}

	private static void writeListing(File dir, HttpOutStream out, boolean noContent, String path) throws IOException {
		int q = path.indexOf('?');
		String base = q == -1 ? path : path.substring(0, q);
		if (!base.endsWith("/")) {
			base += "/";
		}
		String title = escape(HttpTool.decode(base));
		StringBuilder html = new StringBuilder("<html><head><title>").append(title).append("</title></head><body><h1>")
				.append(title).append("</h1><ul>");
		File[] files = dir.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				String name = f.getName() + (f.isDirectory() ? "/" : "");
				html.append("<li><a href=\"").append(escape(base)).append(HttpTool.encodeURIComponent(f.getName()))
						.append(f.isDirectory() ? "/" : "").append("\">").append(escape(name)).append("</a></li>");
			}
		}
		byte[] body = html.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8);
		out.write(Response.HTTP1_1);
		out.write(Response.HTTP_OK_LN);
		out.write(Response.CONTENT_TYPE);
		out.write("text/html");
		out.write(Response.CHARSET_UTF8_LN);
		out.write(Response.CONTENT_LENGTH);
		out.write(body.length + "\r\n");
		out.write(Response.CACHE_CONTROL_LN);
		out.write(Response.CONNECTION_COLSE_LN);
		if (Response.getExtraHeaders() != null) {
			out.write(Response.getExtraHeaders());
		}
		out.writeln();
		if (!noContent) {
			out.write(body);
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
