/*
 * Handles a gateway channel whose incoming messages start with a type byte. Type 0 announces a
 * device, and only type 4 (printer) is accepted; type 3 hands the remaining bytes to driveSession.
 * An accepted device is passed to driveSession, and the client gets back a print-job capability
 * message with the device id and printer name. Outgoing data leaves through a(DataView), which
 * reuses the buffer in place. driveSession is dereferenced for types 0 and 3, so it must be set
 * before such messages arrive.
 */
package com.privitra.websocket.rdp.drive;

import com.privitra.gateway.plugin.AbstractGatewayChannel;
import com.privitra.pp;
import com.privitra.pq;
import com.privitra.pr;
import com.privitra.pv;

import java.io.IOException;
import java.util.logging.Logger;

import net.renvatec.mcs.AbstractDevice;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public class DriveGatewayChannel extends AbstractGatewayChannel implements pp, pv {

	private static final Logger logger = Logger.getLogger(DriveGatewayChannel.class.getName());

	@Override
	public String getName() {
		return "DRIVESTB";
	}

	@Override
	public int getFlags() {
		return 0;
	}

	public pr driveSession;

	@Override
	public void open() {

	}

	/**
	 * Sends the data back to the client as a device i/o response (message
	 * type 2), written over the byte before the current position.
	 * 
	 * @param view
	 */
	@Override
	public final void a(DataView view) throws IOException {
		// The caller must leave one byte free before the position. That byte is overwritten with
		// type 2 and the position moved back onto it, so sendData starts from the type byte. For
		// example, at position 10, byte 9 becomes 2 and sending starts at 9.
		int pos=view.getPosition()-1;
		view.setPosition(pos);
		view.setByte(2);
		view.setPosition(pos);
		sendData(view);
	}

	@Override
	public void process(DataView view) throws IOException {
		int messageType = view.getByte();
		switch (messageType) {
		case 0:// announce device
			announceDevice(view);
			break;
		case 1:// device i/o request
			break;
		case 2:// device i/o response
			break;
		case 3:// forward remaining data to the session
			int left=view.left();
			// Copies the remaining bytes into their own view, ending at their count, so the
			// session gets only the payload after the type byte.
			DataView dv=new DataView(view.getBytes(left));
			dv.markEnd(left);
			try {
				driveSession.sendData(dv);
			} catch (CryptoException e) {
				throw new IOException(e);
			}
			break;
		}
	}

	/**
	 * Announce Device.
	 * 
	 * @param view
	 * @return
	 * @throws IOException
	 */
	private AbstractDevice announceDevice(DataView view) throws IOException {
		// Fields are read in a fixed order: device type, a skipped 32-bit field, an 8-byte ASCII
		// DOS name, then the length of extra data.
		int deviceType = (int) view.getLittleEndian32();
		view.getLittleEndian32();
		String deviceDosName = view.getAsciiString(8);
		int dataLength = (int) view.getLittleEndian32();
		AbstractDevice device;
		switch (deviceType) {
		case 4:
			// printer
			device = new LocalPrinter();
			break;
		default:
			logger.severe("Invalid Device Type:" + deviceType);
			return null;
		}
		device.deviceType = deviceType;
		device.dosName = deviceDosName;
		if (dataLength > 0) device.parseExtraData(view, dataLength);
		device.setOperation(this);
		try {
			driveSession.b(device);
		} catch (CryptoException e1) {
			new IOException(e1);
		}
		int printerId = device.deviceId;

		// notify class #0:print job capability
		{
			String printerName = ((LocalPrinter) device).b;
			int printerId0 = printerId;
			DriveGatewayChannel cli = this;
			// Each UTF-16 char takes two bytes, and the extra 10 hold the two single bytes and the
			// two 32-bit fields. For example, a 7-char name gives len 14 and a 24-byte view.
			int len = printerName.length() << 1;
			view = new DataView(len + 10);
			view.setByte(1);
			view.setByte(0);
			view.setLittleEndian32(printerId0);
			view.setLittleEndian32(len);
			view.setUnicodeString(printerName);
			view.markEnd();
			cli.sendData(view);
		}
		return device;
	}

	@Override
	public final void a(pq message) {
	}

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
	public final DataView a(int fileId, int fsInformationClass, int length, DataView data) {
		return null;
	}

	@Override
	public final void a() {
	}

	@Override
	public void close() {
	}
}
