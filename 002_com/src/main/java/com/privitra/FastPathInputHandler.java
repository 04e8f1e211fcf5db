/*
 * Moves RDP fast-path traffic in both directions on top of RdpLayer. Incoming PDUs are decrypted
 * through securityLayer when the first byte's top bit is set, then split into length-prefixed
 * frames for fastPathProcessor. Outgoing keyboard, unicode, mouse and synchronize input is built
 * as small frames and sent through securityLayer.sendFastPathInput. The three capability flags,
 * filled by readServerCapabilities, decide whether input goes fast-path or falls back to the
 * superclass.
 */
package com.privitra;

import java.io.IOException;
import java.util.logging.Level;

import net.renvatec.mcs.ChannelFactory;
import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public final class FastPathInputHandler extends  RdpLayer {
	private boolean fastPathInputEnabled;
	private boolean unicodeSupported;
	private boolean mouseXSupported;
	
	public FastPathInputHandler(ChannelFactory channelFactory,
			DataSender sender, RdpConfig config) {
		super(channelFactory, sender, config);
		// Registers this instance in the shared config so other code holding config can reach it.
		config.rdp = this;
	}
	
	public final void handleFastPathPdu(DataView dataview, int firstByte) throws NtlmProtocolException, CryptoException, IOException {
		// The test keeps bit 0x80 of firstByte: 0xC0 masks the top two bits, the shift brings them
		// to bits 1..0, and "& 2" keeps the higher one.
		if (((firstByte & 0xC0) >> 6 & 2) != 0)
			securityLayer.decryptBuffer(dataview);
		// Each pass consumes one frame until the position reaches the end; the PDU may hold
		// several.
		do {
			int startPosition = dataview.getPosition();
			if(startPosition >= dataview.getEnd())
				break;
			// When the top two bits of this byte equal 2, one extra byte is consumed before the
			// length is read.
			if ((dataview.getByte() >> 6 & 3) == 2)
				dataview.getByte();
			int length = dataview.getLittleEndian16();
			int newPosition = dataview.getPosition() + length;
			// Checking against getEnd before processing keeps a bad length from reading past the
			// buffer.
			if (length < 0 || newPosition > dataview.getEnd())
				throw new NtlmProtocolException("Invalid fast-path PDU length: " + length);
			// The span starts at startPosition, so it includes the header. Example: start 0, extra
			// byte present, length 10 read ending at position 4, so newPosition is 14 and the span
			// is 14.
			fastPathProcessor.processFastPath(dataview, startPosition, newPosition - startPosition);
			dataview.setPosition(newPosition);
		} while (true);
	}
	
	private final void sendKeyboardEvent(int flags, int scancode) throws NtlmProtocolException, IOException, CryptoException {
		int headerBytes = 4;
		int secHeaderLen = securityLayer.getIOSecrityHeaderLen();
		int packetLength = headerBytes;
		int action = 4;
		// Size example: secHeaderLen 0 gives length 4 and action 4; secHeaderLen 8 gives 12 and
		// action 132; secHeaderLen 16 gives 19.
		if (secHeaderLen > 0) {
			packetLength += 2+6;
			action = 132;
			if(secHeaderLen == 16)
				packetLength += 7;
		}
		// flags 0 maps to event code 0; any nonzero flags map to 1.
		boolean flag = 0 == flags;
		int code = flag ? 0 : 1;
		boolean extended = (scancode & 0x80) != 0;
		if(extended) {
			// Clears bit 0x80, so scancode 0xC5 becomes 69.
			scancode &= 0xffffff7f;
			if(scancode == 69) {
				// scancode 69 is preceded by an extra event for scancode 29
				sendFastPathInputFrame(action, packetLength, secHeaderLen, code | 4, 29);
			}
			else
				code |= 2;
		}
		sendFastPathInputFrame(action, packetLength, secHeaderLen,code, scancode);
	}
	
	private final void sendFastPathInputFrame(int action, int packetLength, int secHeaderLen, int kbdFlags, int scanCode) throws NtlmProtocolException, IOException, CryptoException {
		DataView dataview = new DataView(packetLength);
		
		dataview.setByte(action);
		// The length is written as a single byte, so packetLength must stay below 256.
		dataview.setByte(packetLength);
		dataview.skipPosition(secHeaderLen);
		dataview.setByte(kbdFlags);
		dataview.setByte(scanCode);
		dataview.markEnd();
		securityLayer.sendFastPathInput(dataview);
	}
	
	public final void sendMouseMove(int flag, int x, int y) throws NtlmProtocolException, IOException, CryptoException {
		if(securityLayer == null)
			return;
		// When the server lacks this input flag, the move is dropped with a warning rather than an
		// exception.
		if(!mouseXSupported) {
			logger.warning("Server doesn't support FASTPATH_INPUT_EVENT_MOUSEX, ignored");
			return;
		}
		
		int packetLength = 9;
		int headerBytes = 4;
		int secHeaderLen = securityLayer.getIOSecrityHeaderLen();
		int action = headerBytes;
		DataView dataview;
		if(secHeaderLen > 0) {
			// Here the security header length itself is added, so secHeaderLen 16 gives 16 + 9 + 7
			// = 32.
			packetLength = secHeaderLen + 9;
			action = 132;
			if(secHeaderLen == 16)
				packetLength += 7;
		}
		dataview = new DataView(packetLength);
		dataview.setByte(action);
		dataview.setByte(packetLength);
		dataview.skipPosition(secHeaderLen);
		dataview.setByte(64);
		dataview.setLittleEndian16(flag);
		dataview.setLittleEndian16(x);
		dataview.setLittleEndian16(y);
		dataview.markEnd();
		securityLayer.sendFastPathInput(dataview);
	}
	
	public final void sendUnicodeKeyEvent(int scancode) throws NtlmProtocolException, IOException, CryptoException {
		// Unlike sendMouseMove, this does not check securityLayer for null.
		if(!unicodeSupported)
			throw new NtlmProtocolException("Unicode is not supported");
		int packetLength = 5;
		int headerBytes = 4;
		int secHeaderLen = securityLayer.getIOSecrityHeaderLen();
		int action = headerBytes;
		DataView dataview;
		if(secHeaderLen > 0) {
			packetLength += 8;
			action = 132;
			if(secHeaderLen == 16)
				packetLength += 7;
		}
		dataview = new DataView(packetLength);
		dataview.setByte(action);
		dataview.setByte(packetLength);
		dataview.skipPosition(secHeaderLen);
		dataview.setByte(128);
		dataview.setLittleEndian16(scancode);
		dataview.markEnd();
		securityLayer.sendFastPathInput(dataview);
		// A second frame follows that matches the first except for the event byte, 129 instead of
		// 128.
		dataview = new DataView(packetLength);
		dataview.setByte(action);
		dataview.setByte(packetLength);
		dataview.skipPosition(secHeaderLen);
		dataview.setByte(129);
		dataview.setLittleEndian16(scancode);
		dataview.markEnd();
		securityLayer.sendFastPathInput(dataview);
	}
	
	@Override
	public final void onInputEvent(int input, int flags, int param1, int param2) {
		// Inactive layers drop all input, including the fallback path.
		if(!active)
			return;
		if(fastPathInputEnabled)
			try {
				// Input codes other than 0, 4 and 32769 send nothing on the fast path.
				switch(input) {
					case 0: {
						// synchronize event followed by releases of shift, ctrl and alt keys
						int packetLength = 15;
						int secHeaderLen = securityLayer.getIOSecrityHeaderLen();
						int action = 28;
						if(secHeaderLen > 0) {
							packetLength += 8;
							action = 156;
							if(secHeaderLen == 16)
								packetLength += 7;
						}
						DataView dataview = new DataView(packetLength);
						dataview.setByte(action);
						dataview.setByte(packetLength);
						dataview.skipPosition(secHeaderLen);
						// The caller's param1 bits are OR-ed with 0x60 to form the event byte.
						dataview.setByte(param1 | 0x60);
						dataview.setByte(1);
						dataview.setByte(42);
						dataview.setByte(1);
						dataview.setByte(54);
						dataview.setByte(1);
						dataview.setByte(29);
						dataview.setByte(3);
						dataview.setByte(29);
						dataview.setByte(1);
						dataview.setByte(56);
						dataview.setByte(3);
						dataview.setByte(56);
						dataview.markEnd();
						securityLayer.sendFastPathInput(dataview);
						break;
					}
					case 4:
						sendKeyboardEvent(flags, param1);
						break;
					case 32769:
						if(securityLayer != null) {
							int packetLength = 9;
							int secHeaderLen = securityLayer.getIOSecrityHeaderLen();
							int action = 4;
							if(secHeaderLen > 0) {
								packetLength = secHeaderLen + 9;
								action = 132;
								if(secHeaderLen == 16)
									packetLength += 7;
							}
							DataView dataview = new DataView(packetLength);
							dataview.setByte(action);
							dataview.setByte(packetLength);
							dataview.skipPosition(secHeaderLen);
							dataview.setByte(32);
							dataview.setLittleEndian16(flags);
							dataview.setLittleEndian16(param1);
							dataview.setLittleEndian16(param2);
							dataview.markEnd();
							securityLayer.sendFastPathInput(dataview);
						}
						break;
				}
			} catch (Exception exception) {
				// Send failures are swallowed, so callers never see an error from an input event.
				return;
			}
		else
			super.onInputEvent(input, flags, param1, param2);
	}
	
	public static final int mouseButtonToFlags(int button, boolean down) {
		int flags = 0;

		// Unlisted buttons add nothing here, leaving only the press bit. Example: button 1 pressed
		// gives 16384 | 0x8000 = 49152.
		switch (button) {
		case 0:
			flags = 4096;
			break;
		case 1:
			flags = 16384;
			break;
		case 2:
			flags = 8192;
			break;
		case 3:
			flags = 1;
			break;
		case 4:
			flags = 2;
			break;
		}

		flags |= down ? 0x8000 : 0;
		return flags;
	}

	@Override
	public final void onKeyEvent(int flags, int scancode) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("scancode:" + scancode + " flags:" + flags);
        if(fastPathInputEnabled) {
        	try {
        		sendKeyboardEvent(flags, scancode);
			} catch (Exception e) {
				return;
			}
        } else
        	super.onKeyEvent(flags, scancode);
	}
	
	@Override
	protected final void readServerCapabilities() throws NtlmProtocolException, IOException, CryptoException {
		super.readServerCapabilities();
		// The flags are copied only after the superclass has read the capabilities. Until then all
		// three stay false, so input goes through the superclass path.
		fastPathInputEnabled = settings.serverCapability.fastPathInputEnabled;
		unicodeSupported = settings.serverCapability.unicodeSupported;
		// Bit 4 of inputFlags enables sendMouseMove.
		mouseXSupported = (settings.serverCapability.inputFlags & 4) != 0;
	}
}
