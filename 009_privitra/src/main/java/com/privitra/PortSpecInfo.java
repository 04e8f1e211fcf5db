package com.privitra;

/**
 * 端口参数
 */
public final class PortSpecInfo {
	/**
	 * The placeholders are filled in order: length first, then portSpec.
	 */
	final static String formatString = "length=%s, portSpec=%s";

	public int length;

	public String portSpec;

	@Override
	public final String toString() {
		return String.format(PortSpecInfo.formatString, length, portSpec);
	}
}
