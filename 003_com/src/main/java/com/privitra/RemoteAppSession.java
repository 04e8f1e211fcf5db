/*
 * A rail channel session that launches a remote application. When both a raw argument string and a
 * remote-app plugin are present, the plugin may rewrite the executable path, arguments and working
 * directory before they are stored. Status text is forwarded as tab-separated text to an optional
 * output.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientException;
import com.privitra.gateway.plugin.RemoteAppInterface;

import java.io.IOException;
import java.util.logging.Logger;

public class RemoteAppSession extends RailChannel
{
    public static final Logger LOGGER;
    public String remoteAppArg;
    public AudioSink output;
    
    static {
        LOGGER = Logger.getLogger(RemoteAppSession.class.getName());
    }
    
    public RemoteAppSession(final String cmd, final String dir, final String arg, final String raw) throws ClientException {
        super(cmd, dir, arg);
        // This must be set before prepareArgs runs, because prepareArgs skips the plugin when
        // remoteAppArg is null.
        this.remoteAppArg = raw;
        final String[] args = this.prepareArgs(cmd, arg, dir);
        this.exePath = args[0];
        this.arguments = args[1];
        this.workingDir = args[2];
    }
    
    public final String[] prepareArgs(final String exePath, final String arguments, final String dir) throws ClientException {
        // The array order is path, arguments, directory. beforeExecute edits the array in place,
        // and the constructor reads it back in that order.
        final String[] args = { exePath, arguments, dir };
        final RemoteAppInterface ri = Config.getInstance().getRemoteAppPlugin();
        if (ri != null && this.remoteAppArg != null) {
            ri.beforeExecute(args, this.remoteAppArg);
        }
        return args;
    }
    
    @Override
    protected final void onStatusText(final int i, final String s) {
        if (this.output != null) {
            try {
                // Status 3 with "done" is sent as "3\tdone"; send failures are ignored, and
                // nothing is sent while output is null.
                this.output.sendText(new StringBuilder().append(i).append("\t").append(s).toString());
            }
            catch (IOException ex) {}
        }
    }
}
