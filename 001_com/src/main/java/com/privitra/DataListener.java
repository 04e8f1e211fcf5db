/*
 * Callbacks a channel uses to start, stop and deliver received data buffers.
 */
package com.privitra;

import net.renvatec.utils.DataView;

public interface DataListener {

	void start2();

   void stop();

   void onData(DataView data);
}
