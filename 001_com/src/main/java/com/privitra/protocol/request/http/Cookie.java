package com.privitra.protocol.request.http;

import java.util.ArrayList;

/**
 * Index 0 of keyValues holds the name=value pair and attributes start at index 1, so every
 * attribute lookup skips index 0.
 */
public class Cookie {

	private ArrayList<String> keyValues = new ArrayList<String>();

	/**
	 * A null value leaves the list empty; getName, getValue and setValue then throw
	 * IndexOutOfBoundsException.
	 */
	public Cookie(String value) {
		if (value != null)
			parse(value);
	}

	public Cookie(String name, String value) {
		keyValues.add(attrToString(name, value));
	}

	/**
	 * Parse a cookie from a cookie response or request string
	 * 
	 * @param s
	 */
	public void parse(String s) {
		keyValues.clear();
		// split drops trailing empty parts, but an inner one, as in "a=1;;Secure", is kept as an
		// empty string.
		for (String part : s.split(";")) {
			part = part.trim();
			keyValues.add(part);
		}
	}

	/**
	 * Get cookie name
	 * 
	 * @return
	 */
	public String getName() {
		String nameValue = keyValues.get(0);
		int i = nameValue.indexOf('=');
		return i < 0 ? nameValue : nameValue.substring(0, i);
	}

	/**
	 * Get cookie value
	 * 
	 * @return
	 */
	public String getValue() {
		String nameValue = keyValues.get(0);
		// Without '=', indexOf gives -1 and i becomes 0, so "abc" is both the name and the value.
		int i = nameValue.indexOf('=') + 1;
		return nameValue.substring(i);
	}

	public void setValue(String value) {
		String nameValue = keyValues.get(0);
		int i = nameValue.indexOf('=');
		// Without '=', the prefix is empty and the whole part is replaced by the value alone.
		keyValues.set(0, nameValue.substring(0, i + 1) + value);
	}

	/**
	 * Get an attribute value
	 * 
	 * @param attr
	 * @return
	 */
	public String getAttribute(String attr) {
		int sz = keyValues.size();
		for (int i = 1; i < sz; i++) {
			// The name matches in any case, but the returned value keeps its stored case; bare
			// flags never match here.
			if (keyValues.get(i).toLowerCase().startsWith(attr.toLowerCase() + "="))
				return keyValues.get(i).substring(attr.length() + 1);
		}
		return null;
	}

	/**
	 * Has this attribute
	 * 
	 * @param attr
	 * @return
	 */
	public boolean hasAttribute(String attr) {
		int sz = keyValues.size();
		for (int i = 1; i < sz; i++) {
			// Only bare flags match: "Secure" counts, but "Path=/" does not count as having Path.
			if (keyValues.get(i).equalsIgnoreCase(attr))
				return true;
		}
		return false;
	}

	private String attrToString(String attribute, String value) {
		return value == null ? attribute : (attribute + "=" + value);
	}

	/**
	 * Set an attribute value, this will overwrite an exist one.
	 * 
	 * @param attr
	 * @param value
	 */
	public void setAttribute(String attr, String value) {
		int sz = keyValues.size();
		boolean found = false;
		String key = attr.toLowerCase();
		for (int i = 1; i < sz; i++) {
			String attribute = keyValues.get(i).toLowerCase();
			// Matches a bare flag or key=value and replaces every duplicate, not only the first.
			if (attribute.equals(key) || attribute.startsWith(key + "=")) {
				keyValues.set(i, attrToString(attr, value));
				found = true;
			}
		}
		if (!found) {
			keyValues.add(attrToString(attr, value));
		}
	}

	/**
	 * Remove an attribute
	 * 
	 * @param attr
	 * @return true if the attribute exist and removed.
	 */
	public boolean removeAttribute(String attr) {
		int sz = keyValues.size();
		String key = attr.toLowerCase();
		for (int i = 1; i < sz; i++) {
			String attribute = keyValues.get(i).toLowerCase();
			if (attribute.equals(key) || attribute.startsWith(key + "=")) {
				// Only the first match is removed, so a duplicate attribute stays.
				keyValues.remove(i);
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return String.join("; ", keyValues);
	}
}
