/*
 * Handles the RC_CTL remdesk sub-channel, which runs the remote-assistance handshake. handle reads
 * a 32-bit message id. An acceptance-of-selection reply with a nonzero code is reported through
 * the channel's ui, and three known refusal codes also abort with a RuntimeException. A
 * negotiation-parameters message triggers a reply sequence chosen by settings.ready. Other message
 * ids are read and ignored.
 */
package com.privitra;

import java.io.IOException;
import java.util.logging.Logger;

import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public class RemoteAssistMessage extends ChannelMessage
{
	private final String userName;
	private final String machineName;
	private String ticket;
	
	public RemoteAssistMessage(String userName, String machineName, String ticket)
	{
		Logger.getLogger(RemoteAssistMessage.class.getName());
		this.userName = userName;
		this.machineName = machineName;
		this.ticket = ticket;
	}

	@Override
	public final String getChannelId()
	{
		return "RC_CTL";
	}

	@Override
	public final int getHeaderSize()
	{
		return 64;
	}

	@Override
	public final void handle(DataView dataIn) throws IOException, CryptoException
	{
		final int SELECT_CONNECTION_INVITATION = 1;
		final int ACCEPTANCE_OF_SELECTION_OF_INVITATION = 2;
		final int CONNECTION_CREDENTIALS = 3;
		final int ACCEPTANCE_OF_INVITATION = 4;
		final int EXPERT_NOTIFICATION = 5;
		final int NEGOTIATION_PARAMETERS = 6;
		final int CONTROL_ACCEPTANCE = 7;
		final int MACHINE_INFO = 8;
		final int TICKET = 9;		
		
		DataView viewIn = dataIn;

		int msgId = (int) viewIn.getLittleEndian32();

		System.out.println("RC_CTRL:" + msgId + " len:" + (viewIn.getEnd() - viewIn.getPosition()));

		switch (msgId) {
		case ACCEPTANCE_OF_SELECTION_OF_INVITATION:
			int errCode = (int) viewIn.getLittleEndian32();
			// Zero means accepted. Three codes show a specific message and throw, which stops
			// processing. Any other code is shown with its number under message 3005, and
			// processing continues.
			switch (errCode) {
			case 0x00000000:
			{
				// NOP
			}
				break;

			default: {
				String msg = "Remote assistance error code:" + errCode;
				channel.ui.showMessge(3005, msg);
			}
				break;

			case 0x0000012E:
				channel.ui.showMessge(9, null);
				throw new RuntimeException("The user is already under remote control");
			case 0x00000025: {
				channel.ui.showMessge(8, null);
				throw new RuntimeException("Remtoe control was denied due to group policy settings");
			}
			case 0x0000001A:
				channel.ui.showMessge(7, null);
				throw new RuntimeException("The password is not correct");
			}
			break;

		case MACHINE_INFO:
			break;

		case TICKET:
			break;

		case SELECT_CONNECTION_INVITATION:
			// NOP
			break;

		case CONTROL_ACCEPTANCE:
			// NOP
			break;

		case CONNECTION_CREDENTIALS:
			// Not support
			break;

		case ACCEPTANCE_OF_INVITATION:
			// NOP
			break;

		case EXPERT_NOTIFICATION:
			// NOP
			break;

		case NEGOTIATION_PARAMETERS: {
			int major = (int) viewIn.getLittleEndian32();
			int minor = (int) viewIn.getLittleEndian32();
			System.out.println("RA major:" + major + " minor:" + minor);

			// When settings.ready is false, version 1 sends negotiation parameters, then
			// credentials, then an invitation selection. Otherwise version 2 sends the ticket if
			// present, then machine info.
			int clientVersion = channel.settings.ready ? 2 : 1;
			if (clientVersion == 1) {
				{
					// Three 32-bit fields: the message id, the major version and the minor
					// version.
					int cbLen = 3 * 4;

					DataView viewOut = newMessage(cbLen);
					viewOut.setLittleEndian32(NEGOTIATION_PARAMETERS);
					viewOut.setLittleEndian32(1); // major version
					viewOut.setLittleEndian32(0x03); // minor version

					viewOut.markEnd();
					send(viewOut);

				}
				{
					String m1 = new StringBuilder(String.valueOf(userName)).append("\0").toString();
					String m2 = new StringBuilder(String.valueOf(machineName)).append("\0").toString();

					// Each string is NUL-terminated UTF-16, plus 4 bytes for the message id; e.g.
					// user "bob" and machine "pc1" give (4+4)*2+4 = 20 bytes.
					int cbLen = (m1.length() + m2.length()) * 2 + 4;
					DataView viewOut = newMessage(cbLen);
					viewOut.setLittleEndian32(CONNECTION_CREDENTIALS);
					viewOut.setUnicodeString(m1);
					viewOut.setUnicodeString(m2);

					viewOut.markEnd();
					send(viewOut);
				}
				{
					String m = new StringBuilder(String.valueOf(userName)).append("\0").toString();
					int size = m.length() * 2 + 4;
					DataView viewOut = newMessage(size);
					viewOut.setLittleEndian32(SELECT_CONNECTION_INVITATION);
					viewOut.setUnicodeString(m);
					viewOut.markEnd();
					send(viewOut);
				}

				break;

			} else {
				// The ticket message is skipped when there is no ticket; machine info is sent
				// either way.
				if (ticket != null) {
					String m = new StringBuilder(String.valueOf(ticket)).append("\0").toString();
					int param = m.length() * 2 + 4;
					// The ticket carries a 32-bit length after the message id, so the payload is
					// param plus 4; e.g. a 9-character ticket gives param 24 and a total of 28.
					int totalSize = param + 4;

					DataView viewOut = newMessage(totalSize);
					viewOut.setLittleEndian32(TICKET);
					viewOut.setLittleEndian32(param);
					viewOut.setUnicodeString(m);
					viewOut.markEnd();
					send(viewOut);
				}

				{
					String m = new StringBuilder(String.valueOf(machineName)).append("\0").toString();
					// 4 bytes for the message id plus the NUL-terminated machine name at two bytes
					// per character.
					int size = m.length() * 2 + 4;

					DataView viewOut = newMessage(size);
					viewOut.setLittleEndian32(MACHINE_INFO);
					viewOut.setUnicodeString(m);
					viewOut.markEnd();
					send(viewOut);
				}
			}
		}

		}
	}
}
