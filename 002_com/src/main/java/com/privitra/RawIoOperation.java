/*
 * Callback that processes one DataView of raw bytes and may throw IOException.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.utils.DataView;

public interface RawIoOperation {
   void handle(DataView view) throws IOException;
}
