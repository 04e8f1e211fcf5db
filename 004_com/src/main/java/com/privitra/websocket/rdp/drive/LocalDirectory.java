/*
 * Declares a DeviceInfo subclass whose constructor passes null to the superclass.
 */
package com.privitra.websocket.rdp.drive;

import net.renvatec.mcs.DeviceInfo;

public class LocalDirectory extends DeviceInfo
{
	public LocalDirectory()
	{
		super(null);
	}
	
}
