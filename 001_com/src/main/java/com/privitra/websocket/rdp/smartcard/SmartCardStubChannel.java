/*
 * Relays smart-card traffic between the client and two peers. Incoming data starts with a token
 * byte. Token 1 hands the view to smartCardHandler. Token 2 skips a reserved byte and forwards the
 * rest to dataSender. Replies to the client leave through a(int,int,int,DataView), which writes a
 * header in front of the payload. Errors there and in forwarding are logged, not thrown.
 */
package com.privitra.websocket.rdp.smartcard;

import com.privitra.gateway.plugin.AbstractGatewayChannel;
import com.privitra.pq;
import com.privitra.pr;
import com.privitra.pv;
import com.privitra.rb;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.mcs.SmartCardOperation;
import net.renvatec.utils.DataView;

public class SmartCardStubChannel extends AbstractGatewayChannel implements pv {

	private static final Logger logger = Logger.getLogger(SmarCardStub.class.getName());

	@Override
	public final int[] a(int fileId, int desiredAccess, int createDisposition, int createOptions, int deviceId, int fsInformationClass,
			String path) {
		return null;
	}

	@Override
	public final int a(int fileId) {
		return 0;
	}

	@Override
	public final int a(int fileId, int[] buffer, long length, byte[] time) {
		return 0;
	}

	@Override
	public final int a(int fileId, int fsInformationClass, long length, byte[] fileName, int offset) {
		return 0;
	}

	@Override
	public final DataView a(int operation, int version, int length, DataView data) {
		// write from mstsc, back to client.
		int pos = data.getPosition() - 6 - 8;
		// The payload must be preceded by 14 free bytes: the bytes 2 and 1, then operation,
		// version and length as 32-bit little-endian fields. The position is reset so sendData
		// starts at the header. For example, a payload at 30 puts the header at 16.
		data.setPosition(pos);
		//channel data message.
		data.setByte(2);
		
		//smart card usage for TS client
		data.setByte(1);
		
		data.setLittleEndian32(operation);
		data.setLittleEndian32(version);
		data.setLittleEndian32(length);
		data.setPosition(pos);

		try {
			sendData(data);
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(),e);
		}
		return null;
	}

	@Override
	public final void a() {
	}

	public rb smartCardHandler;
	public pr dataSender;

	@Override
	public String getName() {
		return "SCARDSTB";
	}

	@Override
	public int getFlags() {
		return 0;
	}

	@Override
	public void open() {
	}

	@Override
	public void close() {
	}

	@Override
	public final void a(pq message) {
	}

	/**
	 * Data received from client.
	 */
	@Override
	public void process(DataView view) {
		// A view ending before byte 2 is replaced by the one SmartCardOperation.a_6 returns for a
		// fixed code, and that view's first byte becomes the token.
		if (view.getEnd() < 2) {
			view = SmartCardOperation.a_6(-2146435052);
			logger.severe("No enough data for smart card process");
		}
		int smartCardToken = view.getByte();
		switch (smartCardToken) {
		case 1:
			// Server Operation
			if (smartCardHandler != null)
				if (view != null) {
					try {
						smartCardHandler.dataReceivedInForwardDVC(view);
					} catch (Exception e) {
						logger.severe("failed to process received data in channel");
					}
				}
			break;
		case 2: {
			// Client operation.

			// skip the reserved size byte.
			view.getByte();

			// The bytes after the reserved byte go into a new view ending at their count, so
			// dataSender receives only the payload.
			byte[] data = view.getAvailableBytes();
			try {
				view = new DataView(data);
				view.markEnd(data.length);
				dataSender.sendData(view);
			} catch (Exception e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
			break;
		}
		default:
			logger.severe("Unknown message type \"" + smartCardToken + "\" received in smartcard channel");
		}
	}
}
