/*
 * Implements the client side of the "rdpdr" channel: process() reads each PDU header and
 * dispatches on its type, answering the server announce, capability and client id confirm PDUs,
 * and turning device I/O requests into calls on the ChannelService of the target device. Devices
 * are looked up and registered through the shared DeviceManager host. Devices other than the smart
 * card wait in pendingDevices until the user-logged-on PDU, when onLogin registers and announces
 * them in one list; after login attachDevice announces a device at once. The server announce sets
 * minorVersion and clientId, which later replies and addPrinter use.
 */
package com.privitra;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.mcs.AbstractDevice;
import net.renvatec.mcs.SmartCard;
import net.renvatec.mcs.printer.Print2FileDevice;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public class RdpdrChannel extends AbstractChannel {
	/**
	 * Shared registry used to find devices by id and to register those being announced.
	 */
	private DeviceManager host = null;
	/**
	 * Minor version from the server announce; zero until the first announce, and it selects the
	 * printer driver in addPrinter.
	 */
	private int minorVersion;
	public boolean ready;
	/**
	 * Set once by addPrinter so the printer is queued at most once per channel.
	 */
	private boolean printerAdded;
	private int clientId;
	private String driverName = "MS Publisher Imagesetter";
	public String printerName = "Remote Printer from Client";
	/**
	 * Set from outside; registered and announced right after the client id confirm instead of
	 * waiting for login.
	 */
	public SmartCard smartCard;
	private List<AbstractDevice> pendingDevices = new ArrayList<AbstractDevice>();
	private boolean loggedIn;
	/**
	 * Set from bit 0 of the general capability's extended PDU field in readFlags.
	 */
	private boolean redirectEnabled;
	public boolean useClassDriver;
	private static final Logger logger = Logger.getLogger(RdpdrChannel.class.getName());

	public RdpdrChannel(DeviceManager host) {
		this.host = host;
	}

	@Override
	public int getFlags() {
		return 0x80800000;
	}

	@Override
	public String getName() {
		return "rdpdr";
	}

	@Override
	public void open() {
	}

	/**
	 * Read and process RDPDR PDU
	 * 
	 * @param data
	 *            RDP data
	 */
	@Override
	public void process(DataView data) throws IOException, CryptoException,
			InterruptedException {
		// Every PDU starts with a 16-bit component and a 16-bit packet id, both little endian; a
		// PDU for another component returns without reading further.
		int pduHead = data.getLittleEndian16();
		int pduType = data.getLittleEndian16();
		// only the core component ("rD") is handled
		if (pduHead != 0x4472) {
			return;
		}

		switch (pduType) {
		case 0x5350: // server capability request
			readFlags(data);
			sendClientCoreCapacity();
			break;
		case 0x554C: // user logged on
			logger.fine("User logged in");
			this.onLogin();
			break;
		case 0x6472: // device announce response
			// The status is only logged; an unknown id changes only the log message.
			int devId = (int) data.getLittleEndian32();
			int status = (int) data.getLittleEndian32();
			AbstractDevice dev = host.findDeviceById(devId);
			if (dev != null)
				logger.warning("Attach device result "
						+ ", name:" + dev.dosName
						+ " type:" + dev.deviceType
						+ " id:" + devId
						+ " result:" + status);
			else 
				logger.warning("Attach device error "
						+ " id:" + devId
						+ " result:" + status);
			break;
		case 0x4343: // server client id confirm
			data.skipPosition(4); // skip 4 bytes

			int confirmedId = (int) data.getLittleEndian32();
			// On mismatch the server's id replaces the stored one.
			if (confirmedId != this.clientId) {
				System.out.println(" invalid client id");
				this.clientId = confirmedId;
			}

			// The smart card is registered and announced here rather than at login, which is why
			// queueDevice refuses device type 32.
			if (smartCard != null) {
				AbstractDevice[] array = new AbstractDevice[1];
				array[0] = smartCard;
				this.host.addDevice(this.smartCard);
				this.attachDevices(array);
			}
			break;
		case 0x4952: // device I/O request
			// Default status for any reply that does not set its own, such as those sent only by
			// the default branch.
			int result = 0xC0000010; // STATUS_INVALID_DEVICE_REQUEST
			int deviceId = (int) data.getLittleEndian32();
			dev = this.host.findDeviceById(deviceId);
			if (dev == null) {
				logger.warning("Device id not found:" + deviceId);
				return;
			}

			// For a ProtocolHook device the read position is moved back 4 bytes to the device id
			// and process returns without sending a completion.
			if (dev instanceof ProtocolHook) {
				// rewind the device id and leave the request to the hook
				data.skipPosition(-4);
				return;
			}

			int fileId = (int) data.getLittleEndian32();
			int completionId = (int) data.getLittleEndian32();

			// The request header is device id, file id, completion id, major and minor function, 4
			// bytes each.
			int majorFunction = (int) data.getLittleEndian32();
			int minorFunction = (int) data.getLittleEndian32();
			ChannelService fileService = dev.getOperationInstance();

			int length;
			switch (majorFunction) {
			case 0: // create
				int desiredAccess = (int) data.getLittleEndian32();
				data.skipPosition(8); // skip 8 bytes
				int fileAttributes = (int) data.getLittleEndian32();
				int shareAccess = (int) data.getLittleEndian32();
				int createDisposition = (int) data.getLittleEndian32();
				int createOptions = (int) data.getLittleEndian32();
				int strLength = (int) data.getLittleEndian32();
				String path = "";
				// strLength counts UTF-16 bytes; zero, or 256 or more characters, leaves path
				// empty. Example: strLength 20 reads 10 characters, while 512 is rejected.
				if (strLength > 0 && (strLength / 2 < 256)) {
					path = data.getUnicodeString(strLength);
				}
				// get final file id
				int[] fileIDDosError = new int[2];
				// fileIDDosError[0] : final FileId
				fileIDDosError[1] = fileId;

				// openChannel returns [file id, status]; the array filled above is replaced by the
				// returned one, so the reply carries only what openChannel gives back.
				fileIDDosError = fileService.openChannel(deviceId, desiredAccess, fileAttributes, shareAccess,
						createDisposition, createOptions, path);

				// 21 bytes: 4-byte header, device id, completion id, status, file id and one
				// information byte.
				DataView view = new DataView(21);
				view.setLittleEndian16(0x4472);
				view.setLittleEndian16(0x4943); // device I/O completion
				view.setLittleEndian32(deviceId);
				view.setLittleEndian32(completionId);
				view.setLittleEndian32(fileIDDosError[0]);
				view.setLittleEndian32(fileIDDosError[1]);
				view.setByte(0);
				view.markEnd();
				this.sendData(view);
				return;
			case 2: // close
				data.skipPosition(32);
				// The close status comes from getChannelStatus; 5 zero bytes follow it to make up
				// the same 21-byte size.
				result = fileService.getChannelStatus(fileId);

				view = new DataView(21);
				view.setLittleEndian16(0x4472);
				view.setLittleEndian16(0x4943);
				view.setLittleEndian32(deviceId);
				view.setLittleEndian32(completionId);
				view.setLittleEndian32(result);
				view.skipPosition(5);
				view.markEnd();
				this.sendData(view);
				return;
			case 3: // read
				length = (int) data.getLittleEndian32();
				long lReadOffset = data.getLittleEndian64();
				data.skipPosition(20);
				// A length of 2^31 or more turns negative after the cast; such a request gets a
				// 20-byte reply with zero length and the default status, and no buffer is
				// allocated.
				if (length < 0) {
					view = new DataView(20);
					view.setLittleEndian16(0x4472);
					view.setLittleEndian16(0x4943);
					view.setLittleEndian32(deviceId);
					view.setLittleEndian32(completionId);
					view.setLittleEndian32(result);
					view.setLittleEndian32(0);
					view.markEnd();
					this.sendData(view);
					return;
				}
				// backLength carries the requested size in and the filled count out, and only that
				// many bytes of buff are copied. Example: length 4096 with 1000 bytes filled gives
				// a 1020-byte reply.
				int[] backLength = new int[1];
				backLength[0] = length;
				byte[] buff = new byte[length];

				result = fileService.encryptData(fileId, backLength, lReadOffset, buff);
				int readLen = backLength[0];

				view = new DataView(20 + readLen);
				view.setLittleEndian16(0x4472);
				view.setLittleEndian16(0x4943);
				view.setLittleEndian32(deviceId);
				view.setLittleEndian32(completionId);
				view.setLittleEndian32(result);
				view.setLittleEndian32(readLen);
				view.copyFromByteArray(buff, 0, view.getPosition(), readLen);
				view.skipPosition(readLen);
				view.markEnd();
				this.sendData(view);

				// Sleeps after the reply is sent, spacing out successive reads; an interrupt ends
				// the sleep early and is ignored.
				if (dev.writeDelay > 0) {
					try {
						Thread.sleep(dev.writeDelay);
					} catch (InterruptedException e) {
					}
				}
				return;
			case 4: // write
				length = (int) data.getLittleEndian32();
				long lWriteOffset = data.getLittleEndian64();
				data.skipPosition(20);
				// The write data is handed over in place, as the request buffer and current
				// position, and the position is moved past it afterwards. The reply echoes the
				// requested length whatever the result.
				result = fileService.decryptData(fileId, length, lWriteOffset, data.getData(), data.getPosition());

				data.skipPosition(length);

				view = new DataView(21);
				view.setLittleEndian16(0x4472);
				view.setLittleEndian16(0x4943);
				view.setLittleEndian32(deviceId);
				view.setLittleEndian32(completionId);
				view.setLittleEndian32(result);

				view.setLittleEndian32(length);
				view.setByte(0);
				view.markEnd();
				this.sendData(view);
				return;
			case 5: // query information
				length = (int) data.getLittleEndian32();
				int readOffset = (int) data.getLittleEndian32();
				// The second field is added to the 24-byte skip, so that many extra bytes are
				// passed over. queryFileInformation builds the whole completion itself from the
				// device and completion ids.
				data.skipPosition(24 + readOffset);

				// These casts require the device's service to be a RemoteFileSystem; any other
				// service throws ClassCastException here.
				RemoteFileSystem fileSystem = (RemoteFileSystem) fileService;
				DataView dwData = fileSystem.queryFileInformation(fileId, length, deviceId, completionId);
				this.sendData(dwData);
				return;
			case 6: // set information
				int writeLen = (int) data.getLittleEndian32();
				// bytes to ignore
				int ignores = (int) data.getLittleEndian32();
				data.skipPosition(24);
				RemoteFileSystem dirService = (RemoteFileSystem) fileService;
				// setFileInformation reads its payload from data at the position left after the
				// 24-byte skip; the reply reports zero bytes.
				result = dirService.setFileInformation(fileId, writeLen, data);

				view = new DataView(21);
				view.setLittleEndian16(0x4472);
				view.setLittleEndian16(0x4943);
				view.setLittleEndian32(deviceId);
				view.setLittleEndian32(completionId);
				view.setLittleEndian32(result);
				view.setLittleEndian32(0);
				view.setByte(0);
				view.markEnd();
				this.sendData(view);
				return;
			case 10: // query volume information
				length = (int) data.getLittleEndian32();
				readOffset = (int) data.getLittleEndian32();
				data.skipPosition(24);

				dirService = (RemoteFileSystem) fileService;
				dwData = dirService.queryVolumeInformation(fileId, length, deviceId, completionId);
				this.sendData(dwData);
				return;
			case 12: // directory control
				// Any other minor function breaks out of both switches, so no reply is sent.
				if (minorFunction != 1) // only query directory is handled
					break;

				length = (int) data.getLittleEndian32();
				// A one-byte name flag, the name length and 23 padding bytes follow; the name is
				// read only when the flag is set and the length is positive, otherwise null is
				// passed.
				boolean gotName = (data.getByte() != 0);
				int strLen = (int) data.getLittleEndian32();
				data.skipPosition(23);
				String fileName = null;
				if (gotName && strLen > 0)
					fileName = data.getUnicodeString(strLen);

				dirService = (RemoteFileSystem) fileService;
				dwData = dirService.queryDirectoryInformation(fileId, length, fileName, deviceId, completionId);

				this.sendData(dwData);
				return;
			case 14: // device control
				data.getLittleEndian32(); // output buffer length
				data.getLittleEndian32(); // input buffer length
				int ioControlCode = (int) data.getLittleEndian32();
				data.skipPosition(20);

				// sendData2 receives the remaining input; a non-null view is sent as the whole
				// reply, while null breaks out and sends no reply.
				dwData = fileService.sendData2(ioControlCode, deviceId, completionId, data);
				if (dwData != null) {
					this.sendData(dwData);
					return;
				}
				break;
			case 17: // lock control
				data.getLittleEndian32(); // ignore 1 dword
				data.getLittleEndian32(); // ignore 2 dword
				length = (int) data.getLittleEndian32();
				data.skipPosition(20);

				// Each lock entry takes 16 bytes, both skipped; with entries, result comes from
				// getCapabilities, and with zero entries the default status stays.
				for (int i = 0; i < length; i++) {
					data.getLittleEndian64(); // ignore 8 bytes
					data.getLittleEndian64(); // ignore 8 bytes
					result = ((RemoteFileSystem) fileService).getCapabilities();
				}
				// falls through to the generic completion
			default:
				view = new DataView(21);
				view.setLittleEndian16(0x4472);
				view.setLittleEndian16(0x4943);
				view.setLittleEndian32(deviceId);
				view.setLittleEndian32(completionId);
				view.setLittleEndian32(result); // operation result
				view.setLittleEndian32(0);
				view.setByte(0);
				view.markEnd();
				this.sendData(view);
				// Lock control shares this reply but is not logged as unhandled.
				if (majorFunction != 17)
					logger.warning("Device IOReq Major operatoin:" + majorFunction);
				break;
			}
			break;

		// server announce request
		case 0x496E:
			int versionMajor = data.getLittleEndian16();
			// An announce after a completed one closes the existing devices before the new version
			// and id are stored.
			if (minorVersion != 0 && clientId != 0)
				host.closeDevices();

			minorVersion = data.getLittleEndian16();
			clientId = (int) data.getLittleEndian32();
			// random client id when the given one is negative or the minor version is below 12
			if (clientId < 0 || minorVersion < 12)
				clientId = (new Random()).nextInt();

			if (logger.isLoggable(Level.FINE))
				logger.fine("Version major=" + versionMajor + " minor="
						+ minorVersion + " client id=" + clientId);

			// Replies go in order: announce reply with the id, then the client name; the printer
			// is queued for login, not sent.
			sendVersionCapability();
			sendClientNameRequest();

			addPrinter();
			break;

		default:
			logger.info("XXX: unimplemented Drive PDU=" + pduType);
			break;
		}
	}

	/**
	 * Releases the host's portHandler if present and marks the login, then registers every pending
	 * device with host and announces them in one list. The queue is cleared only after the
	 * announce succeeds; a failure is logged and the devices stay queued.
	 */
	private void onLogin() {
		if (this.host.portHandler != null)
			this.host.portHandler.release();

		this.loggedIn = true;

		int len = this.pendingDevices.size();
		AbstractDevice[] devices = new AbstractDevice[len];
		for (int i = 0; i < len; i++) {
			this.host.addDevice(this.pendingDevices.get(i));
			devices[i] = this.pendingDevices.get(i);
		}

		try {
			this.attachDevices(devices);
			this.pendingDevices.clear();
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	/**
	 * Sends one device list announce for all given devices and nothing for an empty array. The
	 * size is calculateDataLength plus the 8 bytes of header and count; each entry holds type, id,
	 * an 8-byte ASCII name and length-prefixed device data.
	 */
	private void attachDevices(AbstractDevice[] devices) throws IOException,
			CryptoException {
		int count = devices.length;
		if (count == 0)
			return;

		int length = DeviceManager.calculateDataLength(devices);
		length += 8;

		DataView view = new DataView(length);
		view.setLittleEndian16(0x4472);
		view.setLittleEndian16(0x4441); // device list announce

		// put device count
		view.setLittleEndian32(count);

		for (int i = 0; i < count; i++) {
			view.setLittleEndian32(devices[i].deviceType); // device_type
			view.setLittleEndian32(((AbstractDevice) devices[i]).deviceId); // device_id

			// preferred_dos_name
			view.setAsciiString(devices[i].dosName, 8);

			// device_data
			int dataLength = devices[i].getDeviceDataLength();
			view.setLittleEndian32(dataLength);
			if (dataLength > 0)
				view.setBytes(devices[i].getDeviceData());
			if (logger.isLoggable(Level.FINEST))
				logger.finest("Attaching device, " + i + ", " + devices[i].toString());
		}
		view.markEnd();

		this.sendData(view);
	}

	/**
	 * 84 bytes: header, count and padding (8), a 44-byte general capability and four 8-byte ones
	 * (32).
	 */
	private void sendClientCoreCapacity() throws IOException, CryptoException {
		int length = 84;
		DataView view = new DataView(length);

		// append rdpdr header
		view.setLittleEndian16(0x4472);
		view.setLittleEndian16(0x4350); // client capability response

		view.setLittleEndian16(5); // numCapabilities
		view.skipPosition(2);

		// general capability: type, length, version
		view.setLittleEndian16(1);
		view.setLittleEndian16(44);
		view.setLittleEndian32(2);
		view.setLittleEndian32(2); // osType
		view.setLittleEndian32(655360); // osVersion
		view.setLittleEndian16(1); // protocolMajorVersion
		view.setLittleEndian16(13); // protocolMinorVersion
		view.setLittleEndian32(65535); // ioCode1
		view.setLittleEndian32(0); // ioCode2
		view.setLittleEndian32(7); // extendedPDU
		view.setLittleEndian32(1); // extraFlags1
		view.setLittleEndian32(0); // extraFlags2
		view.setLittleEndian32(0); // special type device cap

		// printer, port, drive and smart card capabilities: type, length, version
		view.setLittleEndian16(2);
		view.setLittleEndian16(8);
		view.setLittleEndian32(1);
		view.setLittleEndian16(3);
		view.setLittleEndian16(8);
		view.setLittleEndian32(1);
		view.setLittleEndian16(4);
		view.setLittleEndian16(8);
		view.setLittleEndian32(2);
		view.setLittleEndian16(5);
		view.setLittleEndian16(8);
		view.setLittleEndian32(1);

		view.markEnd();
		this.sendData(view);
	}

	/**
	 * Walks the server capability set, parsing only the general capability, which reads 36 bytes
	 * after its 8-byte header.
	 */
	private void readFlags(DataView data) {
		int numCapabilities = data.getLittleEndian16();
		data.skipPosition(2);

		for (int i = 0; i < numCapabilities; ++i) {
			int capabilityType = data.getLittleEndian16();
			int capabilityLength = data.getLittleEndian16();
			int version = (int) data.getLittleEndian32();

			switch (capabilityType) {
			case 1: // general capability
				int osType = (int) data.getLittleEndian32();
				int osVersion = (int) data.getLittleEndian32();
				int protocolMajorVersion = data.getLittleEndian16();
				int protocolMinorVersion = data.getLittleEndian16();
				int ioCode1 = (int) data.getLittleEndian32();
				data.skipPosition(4);
				int extPDU = (int) data.getLittleEndian32();
				this.redirectEnabled = (extPDU & 1) != 0;
				data.skipPosition(12);
				break;
			}
		}
	}

	private void sendClientNameRequest() throws IOException, CryptoException {
		// The name is sent null-terminated as UTF-16, so its byte length is twice the character
		// count with the terminator. Example: a 6-character name gives 14 bytes and a 30-byte PDU.
		String clientName = host.serverName + '\0';
		int length = clientName.length() << 1;

		DataView view = new DataView(length + 16);
		view.setLittleEndian16(0x4472);
		view.setLittleEndian16(0x434E); // client name request

		// unicodeFlag, 1 for unicode
		view.setLittleEndian32(1);
		view.setLittleEndian32(0); // codePage
		view.setLittleEndian32(length); // computerNameLen
		view.setUnicodeString(clientName);

		view.markEnd();
		this.sendData(view);
	}

	private void sendVersionCapability() throws IOException, CryptoException {
		int length = 12;
		DataView view = new DataView(length);

		view.setLittleEndian16(0x4472);
		view.setLittleEndian16(0x4343); // client announce reply
		// major version 1, minor version 13, then the client id
		view.setLittleEndian16(1);
		view.setLittleEndian16(13);
		// The stored id, possibly the random replacement chosen in process.
		view.setLittleEndian32(clientId);

		view.markEnd();
		this.sendData(view);
	}

	/**
	 * Queues the client printer once, choosing the driver name by the minor version.
	 */
	private synchronized void addPrinter() {
		// Runs only once ready is set. Example: minor 13 selects the first driver, 10 the second,
		// and 12 depends on useClassDriver; the device is queued until login.
		if (this.ready && !this.printerAdded) {
			this.printerAdded = true;
			if (this.minorVersion > 12)
				this.driverName = "Microsoft Print to PDF";
			else if (this.minorVersion < 12)
				this.driverName = "HP Color LaserJet 8500 PS";
			else
				this.driverName = this.useClassDriver ? "HP Color LaserJet 9500 PS Class Driver"
						: "HP Color LaserJet 2800 Series PS";
			this.queueDevice(new Print2FileDevice(this.driverName,
					this.printerName, true, host.dataPath));
			if (logger.isLoggable(Level.FINEST))
				logger.finest("Add printer, name:" + this.printerName
						+ " driver:" + this.driverName);
		}
	}

	@Override
	public void close() {
		// Closes the host's devices and drops queued devices without announcing them.
		if (host != null)
			host.closeDevices();
		this.pendingDevices.clear();
	}

	public final void queueDevice(AbstractDevice device) {
		// 32: smart card device type
		if (device.deviceType == 32)
			throw new RuntimeException(
					"Use setSmartCard method for smart card. Other deivices can only be attached after user loggedin");

		// A device already queued, as found by indexOf, is not added twice.
		if (this.pendingDevices.indexOf(device) == -1)
			this.pendingDevices.add(device);
	}

	/**
	 * Before login the device is only queued; afterwards it is registered and announced at once
	 * unless host.devices already contains it, so a repeated call sends nothing.
	 */
	public final synchronized void attachDevice(AbstractDevice device)
			throws IOException, CryptoException {
		if (!this.loggedIn) {
			this.queueDevice(device);
			return;
		}

		boolean added = (this.host.devices.indexOf(device) != -1);
		if (!added) {
			AbstractDevice[] array = new AbstractDevice[1];
			array[0] = device;
			this.host.addDevice(device);
			this.attachDevices(array);
		}
	}

}
