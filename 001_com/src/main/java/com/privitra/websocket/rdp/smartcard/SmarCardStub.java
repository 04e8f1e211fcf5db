/*
 * A SmartCard that hands back the SmartCardChannelHandler given to its constructor as its channel
 * service, with no logic of its own.
 */
package com.privitra.websocket.rdp.smartcard;

import com.privitra.ChannelService;
import com.privitra.SmartCardChannelHandler;

import net.renvatec.mcs.SmartCard;

public class SmarCardStub extends SmartCard{
	private ChannelService operationInstance;
	public SmarCardStub(SmartCardChannelHandler handler)
	{
		operationInstance = handler;
	}
	@Override
	public ChannelService getOperationInstance() {
		return operationInstance;
	}

}
