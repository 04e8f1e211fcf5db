// Stand-in for com.data2act.tinyradius.attribute.RadiusAttribute (a vendor build of TinyRadius);
// wraps an attribute of the served org.tinyradius library.
package com.data2act.tinyradius.attribute;

public class RadiusAttribute {
	private final org.tinyradius.attribute.RadiusAttribute attribute;

	public RadiusAttribute(org.tinyradius.attribute.RadiusAttribute attribute) {
		this.attribute = attribute;
	}

	public org.tinyradius.attribute.RadiusAttribute getAttribute() {
		return attribute;
	}

	public String getAttributeValue() {
		return attribute.getAttributeValue();
	}

	@Override
	public String toString() {
		return attribute.toString();
	}
}
