package com.privitra.http.handler;

import com.privitra.http.HttpTool;

import java.util.Map;

/**
 * A GET request as handlers see it: its path with the query parameters parsed.
 */
public class HttpRequest {

	private final String path;

	/** The path with the query, as getPath() gives it. */
	public final String uri;

	private final Map<String, String> parameters;

	public HttpRequest(String path) {
		this.path = path;
		this.uri = path;
		this.parameters = HttpTool.queryToMap(path);
	}

	public String getPath() {
		return path;
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public Map<String, String> getParameters() {
		return parameters;
	}
}
