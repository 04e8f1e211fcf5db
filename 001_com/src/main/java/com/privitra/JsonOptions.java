package com.privitra;

/**
 * How a data store writes its rows as JSON.
 */
public class JsonOptions {
	public static final JsonOptions options = new JsonOptions();

	public boolean prettyPrinting;
	public boolean htmlEscaping;
}
