/*
 * Single operation that streams data from an input to an output, with the session's information
 * passed in.
 */
package com.privitra.gateway.plugin;

import com.privitra.gateway.client.SessionInformation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Filterable {
    public void pipe(InputStream in, OutputStream out, SessionInformation sessionInfo) throws IOException;
}
