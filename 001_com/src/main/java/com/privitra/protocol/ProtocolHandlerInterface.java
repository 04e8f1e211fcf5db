/*
 * Handler that can be given a ProtocolListener.
 */
package com.privitra.protocol;

public interface ProtocolHandlerInterface {
	void setProtocolListener(ProtocolListener listener);
}
