// Stand-in for com.data2act.tinyradius.util.RadiusClient (a vendor build of TinyRadius);
// the served org.tinyradius RadiusClient does the work.
package com.data2act.tinyradius.util;

import com.data2act.tinyradius.packet.AccessRequest;
import com.data2act.tinyradius.packet.RadiusPacket;

import java.io.IOException;

public class RadiusClient extends org.tinyradius.util.RadiusClient {

	public RadiusClient(String hostName, String sharedSecret) {
		super(hostName, sharedSecret);
	}

	/**
	 * Send the request and wait for the answer (accept, reject or challenge).
	 */
	public RadiusPacket authenticate(AccessRequest request) throws IOException, RadiusException {
		try {
			return new RadiusPacket(super.authenticate(request));
		} catch (org.tinyradius.util.RadiusException e) {
			throw new RadiusException(e.getMessage(), e);
		}
	}
}
