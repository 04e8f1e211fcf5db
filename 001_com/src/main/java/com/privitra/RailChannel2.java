/*
 * Extends RailChannel with an alternate shell, an optional remote-app plugin hook and handling of
 * system-parameter messages. The constructor lets applyRailPlugin rewrite the path, arguments and
 * start directory. processSysParam parses tab-separated text to resize the window or to set up the
 * desktop, and onRailResult forwards results to channelHost.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientException;
import com.privitra.gateway.plugin.RemoteAppInterface;
import com.privitra.tools.NumberUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.secure.crypto.CryptoException;

public class RailChannel2 extends RailChannel
{
    public static final Logger LOGGER = Logger.getLogger(RailChannel2.class.getName());
	public String alternateShell;
	public RdpEventHandler channelHost;
	public int desktopWidth;
	public int desktopHeight;
	
	public RailChannel2(String exePath, String startPath, String arguments, String shell)
			throws ClientException
	{
		super(exePath, startPath, arguments);
		
		alternateShell = shell;
		
		// This call comes after alternateShell is assigned, because applyRailPlugin skips the
		// plugin while the shell is null.
		String[] replace = applyRailPlugin(exePath, arguments, startPath);
		this.exePath = replace[0];
		this.arguments = replace[1];
		workingDirectory = replace[2];
	}
	
	public final String[] applyRailPlugin(String exePath, String arguments, String startPath)
			throws ClientException
	{
		// Slots 0, 1 and 2 hold the path, the arguments and the start path, and the constructor
		// reads them back in that order.
		String[] replace = new String[3];
		replace[0] = exePath;
		replace[1] = arguments;
		replace[2] = startPath;
		
		RemoteAppInterface plugin = Config.getInstance().getRemoteAppPlugin();
		if ((plugin != null) && (alternateShell != null))
			plugin.beforeExecute(replace, alternateShell);
		
		return replace;
	}
	
	public final void processSysParam(String data)
			throws NumberFormatException, IOException, CryptoException
	{
		if (LOGGER.isLoggable(Level.FINE))
			LOGGER.fine("RAIL sys param:" + data);
		
		// For example, "61441\t800\t600" sends a window size of 800x600; codes other than 61441
		// and 47 are ignored.
		String[] params = data.split("\t");
		int sysParam = NumberUtil.parseInt(params[0]);
		
		if (sysParam == 61441) // RDPSetWindowSize
		{
			int newWidth = NumberUtil.parseInt(params[1]);
			int newHeight = NumberUtil.parseInt(params[2]);
			
			sendWindowSize(newWidth, newHeight);
		}
		else if (sysParam == 47) // RdpSetDesktop
		{
			// These locals hide the desktopWidth and desktopHeight fields, which stay unchanged.
			int desktopWidth = NumberUtil.parseInt(params[1]);
			int desktopHeight = NumberUtil.parseInt(params[2]);
			
			setSize(desktopWidth, desktopHeight);
			
			sendWindowSize(width, height);
			connect();
			sendDesktopInfo();
		}
	}
	
	@Override
	public final void onRailResult(int evt, String data)
	{
		if (channelHost != null)
		{
			try
			{
				String event = Integer.toString(evt) + "\t" + data;
				channelHost.processRailChannel(event);
			}
			catch (IOException e)
			{
				// An IOException is dropped, and with no channelHost the result is discarded.
				;
			}
		}
	}
}
