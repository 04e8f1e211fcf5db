/*
 * Callback that receives a DataView of incoming channel data and may throw KerberosException.
 */
package com.privitra;

import net.renvatec.utils.DataView;

public interface DataReceiver {
  void dataReceivedInChannel(DataView data) throws KerberosException;
}
