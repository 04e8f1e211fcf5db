/*
 * Implements the remdesk static channel, which multiplexes sub-channels identified by a UTF-16
 * name. The constructor registers the RC_CTL, "71" and "70" handlers and gives each a
 * back-reference to this channel for its ui, controlHandler and settings. process reads the name
 * length, the data length and the name, then passes the rest to the matching handler; unknown
 * names are logged and dropped. After close empties the map, every message is dropped.
 */
package com.privitra;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public class RemdeskChannel extends AbstractChannel
{
	private Map<String, ChannelMessage> channels = new HashMap<String, ChannelMessage>();

	MessageDisplay					ui;
	public static final Logger	logger = Logger.getLogger(RemdeskChannel.class.getName());
	
	public RcCommandMessage				commandChannel;	// Channel "71"
	public RemoteDataMessage			dataChannel; 
	
	ControlHandler					controlHandler;
	
	public ClientSettings					settings;

	public RemdeskChannel(ConnectionInfo r, MessageDisplay ui, ControlHandler c, ClientSettings s)
	{
		this.ui = ui;
		controlHandler = c;
		settings = s;

		ChannelMessage assist = new RemoteAssistMessage(r.userName, r.getMachineName(), r.ticket);
		registerChannel(assist);

		commandChannel = new RcCommandMessage();
		registerChannel(commandChannel);

		dataChannel = new RemoteDataMessage();
		registerChannel(dataChannel);
	}

	@Override
	public String getName()
	{
		return "remdesk";
	}

	@Override
	public int getFlags()
	{
		return -2138046464;
	}

	@Override
	public void open()
	{

	}

	@Override
	public void close()
	{
		channels.clear();
	}

	@Override
	public void process(DataView data) throws IOException, InterruptedException, CryptoException, NtlmMessageException
	{
		// cbName is the name's byte length, which getUnicodeString uses to read the name; cbData
		// is only printed.
		int cbName = data.getLittleEndian32();
		int cbData = data.getLittleEndian32();

		String chId = data.getUnicodeString(cbName);

		System.out.println("remdesk, name:" + chId + " dataLen:" + cbData + " nameLen:" + cbName);
		
		ChannelMessage msg = channels.get(chId);
		if (msg != null) {
			msg.handle(data);
		} else {
			logger.warning("Remdesk channel not found:" + chId);
		}
	}

	private void registerChannel(ChannelMessage msg)
	{
		msg.setChannel(this);
		// Entries are keyed by getChannelId, so a later handler with the same id would replace an
		// earlier one.
		channels.put(msg.getChannelId(), msg);
	}
}
