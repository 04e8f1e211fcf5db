// Stand-in for com.lastpass.saml.AttributeSet of the SAML toolkit the gateway was built with:
// the subject and attributes of a validated assertion.
package com.lastpass.saml;

import java.util.List;
import java.util.Map;

public class AttributeSet {
	private final String nameId;
	private final Map<String, List<String>> attributes;

	public AttributeSet(String nameId, Map<String, List<String>> attributes) {
		this.nameId = nameId;
		this.attributes = attributes;
	}

	public String getNameId() {
		return nameId;
	}

	public Map<String, List<String>> getAttributes() {
		return attributes;
	}
}
