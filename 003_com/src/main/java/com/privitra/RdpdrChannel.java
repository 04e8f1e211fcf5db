/*
 * Implements a named channel that reads two little-endian 16-bit header fields from each packet,
 * which select a component and a packet type. It answers with packets built in DataView buffers
 * and sent through sendData. For the main component it answers a greeting with the token and
 * computer name, then answers a second request with a capability packet and the list of devices in
 * the DeviceRedirect registry. It also dispatches I/O requests to a DeviceService that
 * HandlerFactory picks by device type. A second component is used only to mark a printer device.
 * Replies built here start with the component value, the reply type, the device id and the
 * completion id.
 */
package com.privitra;

import java.io.IOException;
import java.util.logging.Logger;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public class RdpdrChannel extends AbstractChannel {

  /**
   * Set when the greeting is answered and written into that reply; nothing else in this class
   * reads it.
   */
  private int serverToken;
  private DeviceRedirect deviceRegistry = null;
  /**
   * Built from the same registry in the constructor; maps a device type to its service.
   */
  private HandlerFactory deviceHandlers = null;
  private static final Logger logger = Logger.getLogger(RdpdrChannel.class.getName());

  public RdpdrChannel(DeviceRedirect deviceRegistry) {
    this.deviceRegistry = deviceRegistry;
    this.deviceHandlers = new HandlerFactory(this.deviceRegistry);
  }

  @Override
  public int getFlags() {
    return -2139095040;
  }

  @Override
  public String getName() {
    return "rdpdr";
  }

  @Override
  public void open() {}

  @Override
  public void process(DataView packet) throws IOException, CryptoException, InterruptedException {
    // Both header fields are read before any branch, so every branch starts parsing at offset 4.
    int compType = packet.getLittleEndian16();
    int packType = packet.getLittleEndian16();

    // Outside the main component only one other component with one packet type is handled;
    // everything else is dropped without a reply.
    if (compType != 17522) {
      if (compType != 20562) {
        System.out.println("invalid compoent id:" + compType);
        return;
      }
      if (packType != 21827)
      {
        return;
      }

      // The device is looked up in the print handler's own entity table, not in the channel
      // registry, and an unknown id only logs a warning.
      int some_id = packet.getLittleEndian32();
      int flags = packet.getLittleEndian32();

      PrintSpool ph = (PrintSpool) this.deviceHandlers.getHandler(4);
      PrintSpool.logger.info(new StringBuilder().append("****** using XPS device=").append(some_id).
            append(" flags=").append(flags).toString());
      Device device;
      if ((device = ph.entityTable.getDevice(some_id)) == null) {
        PrintSpool.logger.warning(new StringBuilder().append("no devices has id ").append(some_id).toString());
        return;
      }
      PrinterDeviceInfo prn = (PrinterDeviceInfo) device;
      prn.isXps = true;
      if (!prn.isXps) return;
      // Sets bit 0x10 in the printer's flags; no reply is sent for this packet.
      prn.flags |= 0x10; 

      return;
    }

    switch (packType) {
    case 18798: {
      // Twelve bytes: the two header fields, two 16-bit values and the 32-bit token, the only
      // field here written big-endian.
      DataView v2 = new DataView(12);
      v2.setLittleEndian16(17522);
      v2.setLittleEndian16(17219);
      v2.setLittleEndian16(1);
      v2.setLittleEndian16(5);
      serverToken = -2124491875;
      v2.setBigEndian32(serverToken);
      v2.markEnd();
      sendData(v2);
      String compName = deviceRegistry.computerName;
      // The NUL is added before the length is taken, so the UTF-16 byte count includes it: "PC"
      // becomes three characters or six bytes, giving 16 + 6 = 22, where 16 covers the two 16-bit
      // and three 32-bit fields.
      compName += '\0';
      int mcs_size = 16 + compName.length() * 2;
      DataView v = new DataView(mcs_size);
      v.setLittleEndian16(17522);
      v.setLittleEndian16(17230);
      v.setLittleEndian32(1);
      v.setLittleEndian32(0);
      v.setLittleEndian32(compName.length() * 2);
      v.setUnicodeString(compName);
      v.markEnd();
      sendData(v);
      return;
    }

    case 17219: {
      // Exactly 80 bytes: an 8-byte header whose count of 5 matches the five entries, then entry 1
      // whose length field of 40 equals its own size, then entries 2 to 5 of 8 bytes each (type,
      // length, one 32-bit value), so 8 + 40 + 32 = 80.
      DataView v1 = new DataView(80);
      v1.setLittleEndian16(17522);
      v1.setLittleEndian16(17232);
      v1.setLittleEndian16(5);
      v1.skipPosition(2);
      v1.setLittleEndian16(1);

      v1.setLittleEndian16(40);
      v1.setLittleEndian32(1);
      v1.setLittleEndian32(2);
      v1.setLittleEndian16(2);
      v1.setLittleEndian16(5);
      v1.setLittleEndian16(1);
      v1.setLittleEndian16(5);
      v1.setLittleEndian16(65535);
      v1.setLittleEndian16(0);
      v1.setLittleEndian32(0);
      v1.setLittleEndian32(3);
      v1.setLittleEndian32(0);
      v1.setLittleEndian32(0);
      v1.setLittleEndian16(2);
      v1.setLittleEndian16(8);
      v1.setLittleEndian32(1);
      v1.setLittleEndian16(3);
      v1.setLittleEndian16(8);
      v1.setLittleEndian32(1);
      v1.setLittleEndian16(4);
      v1.setLittleEndian16(8);
      v1.setLittleEndian32(2);
      v1.setLittleEndian16(5);
      v1.setLittleEndian16(8);
      v1.setLittleEndian32(1);
      v1.markEnd();
      sendData(v1);
      // The device announcement is sent only after the capability packet, in answer to this same
      // request.
      sendDeviceList(deviceRegistry.getDevices());
      return;
    }

    case 21328:
      // Consumes the entries without storing anything, and sends no reply.
      skipEntries(packet);
      return;

    case 25714:
      // Two 32-bit fields are read and dropped, with no reply.
      packet.getLittleEndian32();
      packet.getLittleEndian32();
      return;

    case 18770: {

      int device_id = packet.getLittleEndian32();
      int file_id = packet.getLittleEndian32();
      int completion_id = packet.getLittleEndian32();
      int major_func = packet.getLittleEndian32();
      int minor_func = packet.getLittleEndian32();

      // The default status serves for a bad read length, for unhandled functions and for a lock
      // request with no ranges; the lock loop overwrites it.
      int ioStatus = -1073741808;

     Device device;
      // An unknown device id gets no reply at all.
      if ((device = this.deviceRegistry.getDevice(device_id)) == null) {
        logger.warning(new StringBuilder().append("Device id not found:").append(device_id).toString());
        return;
      }

      // Several cases below cast this service to FileSystemHandler, so those requests require a
      // device type whose handler is of that class.
      DeviceService dh = this.deviceHandlers.getHandler(device.deviceType);

      switch (major_func) {
      case 0: {
    	  // IRP_MJ_CREATE
        int desired_access = packet.getLittleEndian32();

        packet.skipPosition(8);

        packet.getLittleEndian32();
        packet.getLittleEndian32();
        int create_disposition = packet.getLittleEndian32();
        int create_options = packet.getLittleEndian32();

        int extralen = packet.getLittleEndian32();
        String extra = "";
        // The path is read only for a positive length below 512 bytes (at most 255 UTF-16 units);
        // otherwise it stays empty and its bytes stay unread.
        if (extralen > 0 && extralen / 2 < 256) {
          extra = packet.getUnicodeString(extralen);
        }
        int[] ret = new int[2];
        ret[1] = file_id;
        ret = dh.queryInfo(device_id, desired_access, create_disposition, create_options, extra);

        // 21 bytes: two 16-bit fields, device and completion ids, the two words returned by
        // queryInfo, and one trailing byte.
        DataView reply = new DataView(21);
        reply.setLittleEndian16(17522);
        reply.setLittleEndian16(18755);
        reply.setLittleEndian32(device_id);
        reply.setLittleEndian32(completion_id);
        reply.setLittleEndian32(ret[0]);
        reply.setLittleEndian32(ret[1]);
        reply.setByte(0);
        reply.markEnd();
        sendData(reply);
        break;
      }

      case 4: {
    	  // IRP_MJ_WRITE
        int length = packet.getLittleEndian32();

        long offset = packet.getLittleEndian64();
        packet.skipPosition(20);

        // The payload is passed in place as the backing array plus the current position, so the
        // skip after the call is what moves the reader past it.
        int bytes_written = dh.transmitData(file_id, length, offset, packet.getData(), packet.getPosition());
 
        packet.skipPosition(length);

        DataView reply = new DataView(21);
        reply.setLittleEndian16(17522);
        reply.setLittleEndian16(18755);
        reply.setLittleEndian32(device_id);
        reply.setLittleEndian32(completion_id);
        // The reply carries the handler's return value, then the requested length.
        reply.setLittleEndian32(bytes_written);
        reply.setLittleEndian32(length);
        reply.setByte(0);
        reply.markEnd();
        sendData(reply);
        break;
      }

      case 3: {
    	  // IRP_MJ_READ
        int buf_size = packet.getLittleEndian32();
        long file_offset = packet.getLittleEndian64();
        packet.skipPosition(20);

        // Negative sizes and sizes too large for the array plus the 20-byte header are answered
        // with the default status and a zero length.
        if (buf_size < 0 || buf_size > Integer.MAX_VALUE - 20) {
          logger.warning(new StringBuilder().append("Invalid read length:").append(buf_size).toString());
          DataView reply = new DataView(21);
          reply.setLittleEndian16(17522);
          reply.setLittleEndian16(18755);
          reply.setLittleEndian32(device_id);
          reply.setLittleEndian32(completion_id);
          reply.setLittleEndian32(ioStatus);
          reply.setLittleEndian32(0);
          reply.setByte(0);
          reply.markEnd();
          sendData(reply);
          break;
        }

        // A one-element array carries the requested size in and the handler's byte count back out.
        int[] buf_sz_arr = new int[1];
        buf_sz_arr[0] = buf_size;
        byte[] data = new byte[buf_size];
        int result_code = dh.transmitControl(file_id, buf_sz_arr, file_offset, data);
        int num_bytes_read = buf_sz_arr[0];
        // A count outside 0..buf_size becomes zero, so the copy below never reads past data.
        if (num_bytes_read < 0 || num_bytes_read > data.length) {
          num_bytes_read = 0;
        }

        // These replies have no trailing byte: 20 header bytes and then the data, so a 4096-byte
        // request answered with 100 bytes gives a 120-byte reply.
        DataView reply = new DataView(num_bytes_read + 20);
        reply.setLittleEndian16(17522);
        reply.setLittleEndian16(18755);
        reply.setLittleEndian32(device_id);
        reply.setLittleEndian32(completion_id);
        reply.setLittleEndian32(result_code);
        reply.setLittleEndian32(num_bytes_read);
        // Copies the first num_bytes_read bytes to the current write position (20); the skip then
        // moves past them so they lie before the end marked next.
        reply.copyFromByteArray(data, 0, reply.getPosition(), num_bytes_read);
        reply.skipPosition(num_bytes_read);

        reply.markEnd();
        sendData(reply);
        break;
      }

      case 2: {
    	  // IRP_MJ_CLOSE
        packet.skipPosition(32);

        int result_code = dh.getResult(file_id);
        DataView reply = new DataView(21);
        reply.setLittleEndian16(17522);
        reply.setLittleEndian16(18755);
        reply.setLittleEndian32(device_id);
        reply.setLittleEndian32(completion_id);
        reply.setLittleEndian32(result_code);
        // Skips the last five bytes so the reply keeps the 21-byte size of the other replies.
        reply.skipPosition(5);

        reply.markEnd();
        sendData(reply);
        break;
      }

      case 17: {
    	  // IRP_MJ_LOCK_CONTROL
        int length = packet.getLittleEndian32();
        int flags = packet.getLittleEndian32();

        // The unsigned shift leaves only the top bit, which becomes the flag passed to lockRange.
        boolean use_hit = (flags >>> 31) == 1;

        int ac = packet.getLittleEndian32();
        packet.skipPosition(20);

        // Each range is two 64-bit values; each result replaces the previous one, so the reply
        // reports only the last range's status.
        for (int i = 0; i < ac; i++) {
          long l1 = packet.getLittleEndian64();
          long l2 = packet.getLittleEndian64();
          ioStatus = ((FileSystemHandler) dh).lockRange(file_id, length, l1, l2, use_hit) & 0xFFFFFFFF;
        }
        DataView reply = new DataView(21);
        reply.setLittleEndian16(17522);
        reply.setLittleEndian16(18755);
        reply.setLittleEndian32(device_id);
        reply.setLittleEndian32(completion_id);
        reply.setLittleEndian32(ioStatus);
        reply.setLittleEndian32(0);

        reply.setByte(0);
        reply.markEnd();
        sendData(reply);
        break;
      }

      case 6: {
        int query = packet.getLittleEndian32();
        packet.getLittleEndian32();
        packet.skipPosition(24);

        // The handler reads the rest of the request from packet itself; the reply carries its
        // status with a zero length.
        int result_code = ((FileSystemHandler) dh).queryFileInfo(file_id, query, packet);
        DataView reply = new DataView(21);
        reply.setLittleEndian16(17522);
        reply.setLittleEndian16(18755);
        reply.setLittleEndian32(device_id);
        reply.setLittleEndian32(completion_id);
        reply.setLittleEndian32(result_code);
        reply.setLittleEndian32(0);
        reply.setByte(0);

        reply.markEnd();
        sendData(reply);
        break;
      }

      case 5: {
        int dir_info_query = packet.getLittleEndian32();
        // Skips a length-prefixed block plus 24 bytes; the handler builds the whole reply,
        // including the device and completion ids.
        packet.skipPosition(packet.getLittleEndian32() + 24);

        DataView ret_view = ((FileSystemHandler) dh).queryDirectory(file_id, dir_info_query, device_id, completion_id);
        sendData(ret_view);
        break;
      }

      case 14: {
        packet.getLittleEndian32();
        packet.getLittleEndian32();

        int setQueryInfoClass = packet.getLittleEndian32();
        packet.skipPosition(20);
        // The handler parses the remaining bytes and returns the complete reply.
        DataView v = dh.handleRequest(setQueryInfoClass, device_id, completion_id, packet);
        sendData(v);
        break;
      }

      case 10: {
        int path_len = packet.getLittleEndian32();
        packet.getLittleEndian32();
        packet.skipPosition(24);
        // Only the length is passed; no path bytes are read from packet here.
        DataView res = ((FileSystemHandler) dh).changeDirectory(file_id, path_len, device_id, completion_id);
        sendData(res);
        break;
      }

      case 12: {
    	  // IRP_MJ_DIRECTORY_CONTROL
        if (minor_func != 1) {
          return;
        }

        int desired_access = packet.getLittleEndian32();
        boolean is_root = packet.getByte() != 0;
        int path_size = packet.getLittleEndian32();
        packet.skipPosition(23);
        String path = null;
        // A path is read only when the flag byte is nonzero and the size is positive; otherwise
        // createFile receives null.
        if (is_root && path_size > 0) {
          path = packet.getUnicodeString(path_size);
        }

        DataView res = ((FileSystemHandler) dh).createFile(file_id, desired_access, path, device_id, completion_id);

        sendData(res);
        break;
      }

      case 7:
      case 8:
      case 9:
      case 11:
      case 13:
      case 15:
      // The listed functions and any unknown one get the default status with a zero length.
      default: {

        DataView reply = new DataView(21);
        reply.setLittleEndian16(17522);
        reply.setLittleEndian16(18755);
        reply.setLittleEndian32(device_id);
        reply.setLittleEndian32(completion_id);
        reply.setLittleEndian32(ioStatus);
        reply.setLittleEndian32(0);
        reply.setByte(0);
        reply.markEnd();
        sendData(reply);
        break;
      }
      }
      // Every I/O case ends here, so the message below is reached only by packet types that match
      // no case.
      return;
    }
    }
    
    System.out.println("XXXXXXXXXXXX: unimplemented Pack id=" + packType);
  }

  /**
   * Each device takes 20 bytes (type, id, an 8-byte ASCII name, data length) plus its data, after
   * an 8-byte header, so two devices with 0 and 10 data bytes give 8 + 20 + 30 = 58 bytes.
   */
  private void sendDeviceList(Device[] devices) throws IOException, CryptoException {
    int device_count = devices.length;
    int len = 0;
    for (Device d : devices) {
      len += 8 + 12 + d.getDeviceDataLength();
    }
    DataView v = new DataView(8 + len);
    v.setLittleEndian16(17522);
    v.setLittleEndian16(17473);
    v.setLittleEndian32(device_count);
    for (int i = 0; i < device_count; i++) {
      v.setLittleEndian32(devices[i].deviceType);
      v.setLittleEndian32(devices[i].deviceId);
      v.setAsciiString(devices[i].dosName, 8);
      int device_data_length = devices[i].getDeviceDataLength();
      v.setLittleEndian32(device_data_length);
      if (device_data_length > 0) {
        v.setBytes(devices[i].getDeviceData());
      }
    }
    v.markEnd();
    sendData(v);
  }

  /**
   * Reads an entry count and skips two bytes, then reads an 8-byte header for each entry. Only
   * type 1 entries skip a further 36 bytes; other types consume only their header.
   */
  private static void skipEntries(DataView data) {
    int type = data.getLittleEndian16();
    data.skipPosition(2);
    for (int i = 0; i < type; i++) {
      int capType = data.getLittleEndian16();
      data.getLittleEndian16();
      data.getLittleEndian32();
      switch (capType) {
      case 1:
        data.skipPosition(20);
        data.getLittleEndian32();
        data.skipPosition(12);
        break;
      default:
        break;
      }
    }
  }

  @Override
  public void close() {
    // Only the drive handler is released, and only if the factory created one.
    if (this.deviceHandlers.driveHandler != null)
      this.deviceHandlers.driveHandler.release();
  }
}
