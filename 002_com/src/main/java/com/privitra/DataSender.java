package com.privitra;

import java.io.IOException;

import net.renvatec.utils.DataView;

/**
 * An interface providing a sendData method.
 */
public interface DataSender {
 /**
  * Sends the given data.
  * @param data to send
  * @throws IOException if the data cannot be transfered
  */	
	void sendData(DataView data) throws IOException;
}
