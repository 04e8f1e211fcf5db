/*
 * Joins the network attack listener, license listener and Existable contracts into one type.
 */
package com.privitra;

import com.privitra.gateway.Existable;

public interface MonitorSink extends NetworkAttackListener, LicenseListener, Existable {

}
