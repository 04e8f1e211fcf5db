package com.privitra;

import com.privitra.gateway.client.SessionInformation;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.utils.DataView;

/**
 * Multiparty virtual channel (encomsp) of a remote assistance session: follows the participant
 * info of the expert and gives or takes back the session's control when its control flag changes.
 */
public final class EncomspChannel extends AbstractChannel {
	private static final Logger logger = Logger.getLogger(EncomspChannel.class.getName());

	public final String ticket;
	/** The session whose control follows the expert's control flag. */
	public SessionInformation controlTarget;
	public boolean ready;
	public int clientId;
	private int lastFlags;

	public EncomspChannel(String ticket) {
		this.ticket = ticket;
	}

	@Override
	public String getName() {
		return "encomsp";
	}

	@Override
	public int getFlags() {
		return 0xC0900000;
	}

	@Override
	public void open() {
	}

	@Override
	public void close() {
	}

	/**
	 * Each PDU starts with a 16-bit type and a 16-bit length; the participant info PDU (0x08)
	 * carries the participant id, group id, flags and friendly name.
	 */
	@Override
	public void process(DataView packet) throws IOException {
		int pduType = packet.getLittleEndian16();
		packet.getLittleEndian16();
		if (pduType != 0x08) {
			return;
		}
		clientId = (int) packet.getLittleEndian32();
		packet.getLittleEndian32();
		int flags = packet.getLittleEndian16();
		ready = true;
		// only a change of the control flag (0x2) is acted on
		if (controlTarget != null) {
			try {
				if ((flags & 0x2) != 0 && (lastFlags & 0x2) == 0) {
					controlTarget.giveControl();
				} else if ((flags & 0x2) == 0 && (lastFlags & 0x2) != 0) {
					controlTarget.takeBackControl();
				}
			} catch (IOException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
		lastFlags = flags;
	}
}
