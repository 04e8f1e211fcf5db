// Stand-in for com.data2act.tinyradius.packet.RadiusPacket (a vendor build of TinyRadius);
// wraps a packet of the served org.tinyradius library.
package com.data2act.tinyradius.packet;

import com.data2act.tinyradius.attribute.RadiusAttribute;

import java.util.List;

public class RadiusPacket {
	public static final int ACCESS_ACCEPT = org.tinyradius.packet.RadiusPacket.ACCESS_ACCEPT;
	public static final int ACCESS_REJECT = org.tinyradius.packet.RadiusPacket.ACCESS_REJECT;
	public static final int ACCESS_CHALLENGE = org.tinyradius.packet.RadiusPacket.ACCESS_CHALLENGE;
	private static final int REPLY_MESSAGE = 18;

	private final org.tinyradius.packet.RadiusPacket packet;

	public RadiusPacket(org.tinyradius.packet.RadiusPacket packet) {
		this.packet = packet;
	}

	public int getPacketType() {
		return packet.getPacketType();
	}

	/**
	 * @return the attribute of that dictionary name, null when the packet has none.
	 */
	public RadiusAttribute getAttribute(String type) {
		org.tinyradius.attribute.RadiusAttribute a = packet.getAttribute(type);
		return a == null ? null : new RadiusAttribute(a);
	}

	/**
	 * @return the Reply-Message attributes joined by new lines, null when there is none.
	 */
	public String getReplyMessage() {
		List<?> list = packet.getAttributes(REPLY_MESSAGE);
		if (list.isEmpty())
			return null;
		StringBuilder sb = new StringBuilder();
		for (Object a : list) {
			if (sb.length() > 0)
				sb.append('\n');
			sb.append(((org.tinyradius.attribute.RadiusAttribute) a).getAttributeValue());
		}
		return sb.toString();
	}
}
