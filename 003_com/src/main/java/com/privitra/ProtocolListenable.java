/*
 * Lets a type accept a ProtocolListener from its owner.
 */
package com.privitra;

import com.privitra.socket.ProtocolListener;

public interface ProtocolListenable {

    public void setProtocolListener(ProtocolListener listener);
}
