/*
 * Callback that sends a DataView outward and reports failure as IOException.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.utils.DataView;

public interface DataSender {
  void sendData(DataView data) throws IOException;
}
