/*
 * Implements a channel named "rail" that reacts to orders from the server and sends its own. Each
 * order is a 4-byte header of a 16-bit type and total length, followed by little-endian fields,
 * and newOrder builds it. When a type 5 order arrives, process answers with a fixed series of
 * orders: a type 11 order, the echoed build number, the execute request for the configured
 * program, and several type 3 orders, among them the window areas from connect and
 * sendDesktopInfo. Most other incoming types are read and discarded; type 15 goes to the
 * onRailResult hook, and a nonzero result in type 128 raises RailException. setSize must be called
 * before the handshake arrives, because the replies carry its values.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public class RailChannel extends AbstractChannel
{
  /**
   * sendExecute sends these during the handshake; a null working directory or arguments string
   * contributes zero bytes.
   */
  protected String exePath;
  protected String arguments;
  protected String workingDirectory;
  /**
   * These stay zero until setSize is called; connect and sendDesktopInfo subtract 40 from height.
   */
  protected int width;
  protected int height;
  public int sequenceNumber;
  public int flagsMask;

  public RailChannel(String exePath, String workingDirectory,
                     String arguments)
  {
    this.exePath = exePath;
    this.workingDirectory = workingDirectory;
    this.arguments = arguments;
  }

  public final void setSize(int width, int height)
  {
    this.width = width;
    this.height = height;
  }

  @Override
  public void close()
  {
  }

  @Override
  public int getFlags()
  {
    return -1063256064;
  }

  @Override
  public String getName()
  {
    return "rail";
  }

  @Override
  public void open()
  {
  }

  @Override
  public void process(DataView blob) throws IOException, CryptoException,
      InterruptedException, ProtocolException
  {
    // The 16-bit length after the type is read but not checked, so each case consumes its fields
    // by a fixed layout.
    int orderType = blob.getLittleEndian16();
    blob.getLittleEndian16(); // order length
    switch (orderType) {
      // The body is a 32-bit value and one byte, both discarded.
      case 3:
      {
        blob.getLittleEndian32();
        blob.getByte();
        return;
      }
      case 5:
      {
        // server handshake: answer it, start the application and send the client settings
        int buildNumber = (int) blob.getLittleEndian32();

        // Order lengths include the 4-byte header: 8 = 4 + one 32-bit value.
        DataView status = newOrder(11, 8);
        status.setLittleEndian32(1);
        status.markEnd();
        sendData(status);

        DataView handshake = newOrder(5, 8);
        handshake.setLittleEndian32(buildNumber);
        handshake.markEnd();
        sendData(handshake);

        // Uses the constructor's values; when exePath is null or empty nothing is sent and the
        // handshake carries on.
        sendExecute(this.exePath, this.arguments, this.workingDirectory);

        DataView langbar = newOrder(13, 8);
        langbar.setLittleEndian32(1304);
        langbar.markEnd();
        sendData(langbar);

        // 18 = 4 header bytes + three 32-bit values, leaving 2 bytes for the string.
        DataView highContrast = newOrder(3, 18);
        highContrast.setLittleEndian32(67);
        highContrast.setLittleEndian32(126);
        highContrast.setLittleEndian32(2);
        highContrast.setUnicodeString("\0");
        highContrast.markEnd();
        sendData(highContrast);

        // Sent between the type 3 orders above and below, using the stored width and height.
        connect();

        // 9 = 4 header bytes + one 32-bit value + one byte; the next three orders share this
        // layout with different 32-bit values.
        DataView mouseButtonSwap = newOrder(3, 9);
        mouseButtonSwap.setLittleEndian32(33);
        mouseButtonSwap.setByte(0);
        mouseButtonSwap.markEnd();
        sendData(mouseButtonSwap);

        DataView keyboardPref = newOrder(3, 9);
        keyboardPref.setLittleEndian32(69);
        keyboardPref.setByte(0);
        keyboardPref.markEnd();
        sendData(keyboardPref);

        DataView dragFullWindows = newOrder(3, 9);
        dragFullWindows.setLittleEndian32(37);
        dragFullWindows.setByte(0);
        dragFullWindows.markEnd();
        sendData(dragFullWindows);

        DataView keyboardCues = newOrder(3, 9);
        keyboardCues.setLittleEndian32(4107);
        keyboardCues.setByte(0);
        keyboardCues.markEnd();
        sendData(keyboardCues);

        sendDesktopInfo();
        return;
      }
      // A fixed 12-byte body, read and dropped; its last field is big-endian, unlike the rest.
      case 8:
      {
        blob.getLittleEndian32();
        blob.getLittleEndian16();
        blob.getLittleEndian16();
        blob.getLittleEndian16();
        blob.getBigEndian16();
        return;
      }
      // A fixed 12-byte body, discarded.
      case 9:
      {
        blob.getLittleEndian32();
        blob.getLittleEndian16();
        blob.getLittleEndian16();
        blob.getLittleEndian16();
        blob.getLittleEndian16();
        return;
      }
      // A fixed 20-byte body, discarded.
      case 10:
      {
        blob.getLittleEndian32();
        blob.getLittleEndian16();
        blob.getLittleEndian16();
        blob.getLittleEndian16();
        blob.getLittleEndian16();
        blob.getLittleEndian16();
        blob.getLittleEndian16();
        blob.getLittleEndian16();
        blob.getLittleEndian16();
        return;
      }
      case 13:
        blob.skipPosition(4);
        return;
      case 15:
      {
        // The string is read with argument 512 and passed, together with the 32-bit code, to
        // onRailResult.
        int error = (int) blob.getLittleEndian32();
        this.onRailResult(error, blob.getUnicodeString(512));
        return;
      }
      case 128:
      {
        // After 2 skipped bytes, the 16-bit flags select the message; any value outside the listed
        // ones keeps "Unknown".
        blob.skipPosition(2);
        int flags = blob.getLittleEndian16();
        String errorMessage="Unknown";
        switch (flags) {
        case 1:
          errorMessage = "The Client Execute request could not be satisfied because the server is not monitoring the current input desktop.";
          break;
        case 2:
          errorMessage = "The Execute request could not be satisfied because the request PDU was malformed.";
          break;
        case 3:
          errorMessage = "The Client Execute request could not be satisfied because the requested application was blocked by policy from being launched on the server.";
          break;
        case 5:
          errorMessage = "The Client Execute request could not be satisfied because the application or file path could not be found.";
          break;
        case 6:
          errorMessage = "The Client Execute request could not be satisfied because an unspecified error occurred on the server.";
          break;
        case 7:
          errorMessage = "The Client Execute request could not be satisfied because the remote session is locked.";
          break;
        default:
          break;
        }
        // The rest of the body is always read, so the exception text can carry the raw result and
        // the length-prefixed path; flags of 0 return quietly.
        long rawResult = blob.getLittleEndian32();
        blob.skipPosition(2);
        String exeOrFile = blob.getUnicodeString(blob.getLittleEndian16(), false);

        if (flags != 0) {
          throw new RailException(errorMessage+" RawResult: "+rawResult+" exe: "+exeOrFile);
        }
        return;
      }

      default:
        // Unlisted types are only logged.
        System.out.println("XXXXXXXXX Rail order, type=" + orderType);
        return;
    }
  }

  protected final void connect()
      throws IOException, CryptoException
  {
    // 16 = 4 header bytes + a 32-bit value + four 16-bit values; after setSize(1024, 768) this
    // sends 0, 728, 1024, 768.
    DataView data = newOrder(3, 16);
    data.setLittleEndian32(61440);
    data.setLittleEndian16(0);
    data.setLittleEndian16(this.height-40);
    data.setLittleEndian16(this.width);
    data.setLittleEndian16(this.height);
    data.markEnd();
    sendData(data);
  }

  protected final void sendDesktopInfo()
      throws IOException, CryptoException
  {
    // Same layout as connect, but it sends 0, 0, width, height - 40, which is 0, 0, 1024, 728
    // after setSize(1024, 768).
    DataView data = newOrder(3, 16);
    data.setLittleEndian32(47);
    data.setLittleEndian16(0);
    data.setLittleEndian16(0);
    data.setLittleEndian16(this.width);
    data.setLittleEndian16(this.height-40); // height
    data.markEnd();
    sendData(data);
  }

  protected final void sendWindowSize(int windowId, int version)
      throws IOException, CryptoException
  {
    // Both arguments are sent one lower than given, so windowId 10 and version 5 go out as 9 and
    // 4.
    DataView data = newOrder(3, 16);
    data.setLittleEndian32(61441);
    data.setLittleEndian16(0);
    data.setLittleEndian16(0);
    data.setLittleEndian16(windowId-1);
    data.setLittleEndian16(version-1);
    data.markEnd();
    sendData(data);
  }

  public final void sendExecute(String exePath, String arguments, String workingDirectory)
      throws IOException, CryptoException
  {
    if (exePath!=null && exePath.length()>0) {
      // Flags become 9 when a working directory is given; the lengths are byte counts of UTF-16
      // text, two per character.
      int flags = 8;
      int exeOrFileLength = exePath.length()<<1;
      int workingDirLength = 0;
      int argumentsLength = 0;

      if (workingDirectory != null) {
        flags = 9;
        workingDirLength = workingDirectory.length()<<1;
      }

      if (arguments != null) {
        argumentsLength = arguments.length()<<1;
      }

      // 12 = 4 header bytes + the four 16-bit fields, so "notepad" with no directory or arguments
      // gives 12 + 14 = 26. The strings follow in the same order as their length fields.
      DataView data = newOrder(1,12+exeOrFileLength+workingDirLength+argumentsLength);
      data.setLittleEndian16(flags);
      data.setLittleEndian16(exeOrFileLength);
      data.setLittleEndian16(workingDirLength);
      data.setLittleEndian16(argumentsLength);
      writeOptionalString(data, exePath);
      writeOptionalString(data, workingDirectory);
      writeOptionalString(data, arguments);
      data.markEnd();
      sendData(data);
    }
  }

  private static final void writeOptionalString(DataView data, String value)
  {
    // A null value writes nothing, matching its zero length field.
    if (value != null && value.length()>=0) {
      data.setUnicodeString(value);
    }
  }

  public static final DataView newOrder(int orderType, int orderLength)
  {
    // The buffer is exactly orderLength bytes, so the caller's length must cover the header and
    // every field written afterwards.
    DataView data = new DataView(orderLength);
    data.setLittleEndian16(orderType);
    data.setLittleEndian16(orderLength);
    return data;
  }

  /**
   * Hook for type 15 results; it does nothing here.
   */
  protected void onRailResult(int t, String s) {

  }
}
