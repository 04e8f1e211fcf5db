// Stand-in for com.data2act.tinyradius.packet.AccessRequest (a vendor build of TinyRadius);
// the served org.tinyradius AccessRequest does the work.
package com.data2act.tinyradius.packet;

import com.data2act.tinyradius.attribute.RadiusAttribute;

public class AccessRequest extends org.tinyradius.packet.AccessRequest {

	public AccessRequest(String userName, String userPassword) {
		super(userName, userPassword);
	}

	public void addAttribute(RadiusAttribute attribute) {
		addAttribute(attribute.getAttribute());
	}
}
