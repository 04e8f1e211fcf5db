package com.privitra;

import com.privitra.gateway.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public class ClipboardChannel
  extends AbstractChannel
{
  public static final Logger logger = Logger.getLogger(ClipboardChannel.class.getName());
  /**
   * Handler picked by handleFormatList through choosePreferred. processFormatDataResponse parses
   * replies with it, and the download methods act only when it is a FileGroupFormat.
   */
  public ClipboardFormat currentFormat = null;
  private byte[] fragmentBuffer = null;
  /**
   * Set by a type-1 message. sendFormatList sends nothing while this is false.
   */
  private boolean ready = false;
  public ChannelProcessor client;
  /**
   * Last content handed to the client. isSharedSourceValid treats a primary whose lastData is null
   * as having nothing to share.
   */
  private ClipboardContent lastData;
  /**
   * Holds the parsed result, a done flag and a lock. sendClipboardData notifies on the lock when
   * it stores a new result.
   */
  public ResultHolder clipState = new ResultHolder();
  public FormatRegistry formats = new FormatRegistry();
  
  /**
   * Taken from the peer's capability message. Bit 0x2 selects long-name format lists, and bit 0x10
   * enables the type-10/11 packets and their forwarding.
   */
  public int capabilityFlags;
  private int clipVersion;
  public String shareClipboardId;
  /**
   * Holds every id/name pair from the peer's last format list, including ids that have no handler.
   * Other channels on the same shared id read this list through getSharedFormatList.
   */
  private List<ClipboardFormat> localFormatList = new ArrayList<>();
  /**
   * Time the last format list arrived. Shared data is ignored once it is 300000 ms (five minutes)
   * old.
   */
  public long lastUpdateTime;
  /**
   * Set to 1 while a request is relayed to the shared primary and to 2 when the shared source was
   * invalid. processFormatDataResponse resets it to 0 after relaying the primary's reply.
   */
  public int sharedPasteStatus;
  public boolean noHandlers = false;
  
  /**
   * Set by downloadFile. While it is non-null, file-content chunks are written into it, and close
   * and finishDownload use its monitor to wake the waiting thread.
   */
  public EntryWriter fileDownloader;
  /**
   * Checked and set only under fileDownloader's monitor, so a notify that comes before the wait is
   * not lost.
   */
  private volatile boolean downloadDone = false;
  
  /**
   * Alternates between 0 and 1 on each format list once toggleSupported is true. It is sent in
   * lock packets and in every file request.
   */
  private int toggleState = 0;
  /**
   * Stays false until the first format list arrives with capability bit 0x10. After that, each
   * list flips toggleState and also sends a type-11 packet for the old value.
   */
  private boolean toggleSupported = false;
  /**
   * Last format-list packet sent. It is resent when a data reply parses to nothing, and cleared
   * when a data request arrives.
   */
  private DataView lastFormatListView;
  
  public boolean fileCopyEnabled;
  
  public boolean sendFormatList;
  /**
   * Type of the message being reassembled across fragments. Type 9 selects streaming instead of
   * buffering, and the value is reset to 0 after each complete PDU.
   */
  private int msgType;
  private int flagsWord;
  /**
   * Declared body length of the current message. For a streamed type 9, it counts the content
   * bytes still expected.
   */
  private int dataLength;
  private int fileId;
  /**
   * Together with lastRequestTime and cachedData, this throttles requests: a request for the same
   * format within 999 ms is answered from cachedData without asking the client again.
   */
  private int lastRequestedFormat = 0;
  public long lastRequestTime = 0L;
  public byte[] cachedData;
  /**
   * Flags from the last sendFormatList call. They are passed once to client.reqClipboardData and
   * then cleared.
   */
  private int requestFlags;
  /**
   * Passed with the next processCopy call and then cleared.
   */
  public int pendingCopyFlags;
  
  /**
   * Builds one handler per known id in formatList and ignores unknown ids. Id 49270 adds both a
   * file-group and a file-contents handler. Only an empty array sets noHandlers, so an array
   * holding only unknown ids leaves noHandlers false with no handlers registered.
   */
  public ClipboardChannel(ChannelProcessor client, int[] formatList, String shareClipboardId, boolean fileCopyEnabled, boolean sendFormatList)
  {
    this.client = client;
    if (shareClipboardId == null) {
      shareClipboardId = "";
    }
    // A null id was replaced by "" above, so with no shared id the prefix becomes "/.disposable/".
    ClipboardFormat.configure(shareClipboardId + "/.disposable/", Config.getInstance().getWWWDisposable());
    for (int i : formatList) {
      switch (i)
      {
      case 8: 
        this.formats.registeredFormats.add(new BitmapFormat());
        break;
      case 13: 
        this.formats.registeredFormats.add(new UnicodeTextFormat());
        break;
      case 3: 
        this.formats.registeredFormats.add(new WmfFormat());
        break;
      case 49386: 
        this.formats.registeredFormats.add(new RtfFormat());
        break;
      case 49338: 
        this.formats.registeredFormats.add(new HtmlClipboardFormat());
        break;
      case 49630: 
        this.formats.registeredFormats.add(new PngFormat());
        break;
      case 49270: 
        this.formats.registeredFormats.add(new FileGroupFormat());
        this.formats.registeredFormats.add(new FileContentsFormat());
        break;
      }
    }
    if (formatList.length == 0) {
      this.noHandlers = true;
    }
    this.fileCopyEnabled = fileCopyEnabled;
    this.sendFormatList = sendFormatList;
  }
  
  @Override
  public String getName()
  {
    return "cliprdr";
  }
  
  @Override
  public int getFlags()
  {
    // Fixed channel option flags. -1063256064 is 0xC0A00000, which has bit 0x200000 set, so
    // handleFormatList always writes channel flags 19 rather than 3.
    return -1063256064;
  }
  
  @Override
  public void processData(DataView view)
    throws IOException, InterruptedException, CryptoException, ProtocolException2
  {
    // Each channel chunk starts with the total PDU length across all fragments, followed by the
    // chunk flags. Bit 0x1 marks the first chunk and bit 0x2 the last.
    int totalLength = (int)view.getLittleEndian32();
    int flags = (int)view.getLittleEndian32();
    // The inherited suspend handling can set suspended, and while it is set every chunk is
    // dropped.
    processSuspendOrResume(flags);
    if (this.suspended) {
      return;
    }
    // A chunk that is both first and last holds a whole message, which is parsed in place without
    // copying.
    if (((flags & 0x1) != 0) && ((flags & 0x2) != 0))
    {
      process(view);
    }
    else
    {
      // Fragmented PDU: file contents are streamed, everything else is reassembled first
      if ((flags & 0x1) != 0)
      {
        // Reads the type without consuming it. The 12 header bytes skipped and read below match
        // bufferIdx = 12, and for buffered types the header stays in the copy that process parses
        // again.
        this.msgType = view.touchLittleEndian16();
        this.bufferIdx = 0;
        this.bufferSize = totalLength;
        if (this.msgType == 9)
        {
          view.skipPosition(4);
          this.dataLength = ((int)view.getLittleEndian32());
          this.fileId = ((int)view.getLittleEndian32());
          // The declared length includes the 4-byte file id, so a length of 1004 leaves 1000
          // content bytes to stream.
          this.dataLength -= 4;
          this.bufferIdx = 12;
        }
        else if (totalLength >= 0)
        {
          // A length read as unsigned but cast to int can come out negative. In that case there is
          // no buffer, and later chunks are only logged.
          this.fragment_buffer = new byte[totalLength];
        }
        else
        {
          logger.warning("clipchannel invalid total length");
          this.fragment_buffer = null;
        }
      }
      if (this.msgType == 9)
      {
        // Clamps the chunk to what this fragment holds and to what is still expected, and never
        // below zero. For example, with 1600 bytes left and dataLength 1000, 1000 bytes are passed
        // and dataLength becomes 0.
        int l = Math.max(0, Math.min(view.left(), this.dataLength));
        // The last argument is true only on the final chunk, which makes handleFileContents move
        // to the next file.
        handleFileContents(view, l, this.fileId, (flags & 0x2) != 0);
        this.dataLength -= l;
        this.bufferIdx += l;
      }
      else
      {
        int p = view.getPosition();
        int count;
        if ((count = view.getEnd() - p) > 0) {
          // A chunk that would run past the declared total discards the whole buffer, so the
          // message is never processed and later chunks only log warnings.
          if ((this.fragment_buffer != null) && ((this.bufferIdx < 0) || (count > this.fragment_buffer.length - this.bufferIdx)))
          {
            logger.warning("clipchannel fragment exceeds total length");
            this.fragment_buffer = null;
          }
          else if (this.fragment_buffer != null)
          {
            System.arraycopy(view.getData(), p, this.fragment_buffer, this.bufferIdx, count);
            this.bufferIdx += count;
          }
          else
          {
            logger.warning("clipchannel buffer is not ready");
          }
        }
      }
      // Not the last chunk: msgType and the buffer are kept for the next chunk.
      if ((flags & 0x2) == 0) {
        return;
      }
      if ((this.msgType != 9) && (this.fragment_buffer != null))
      {
        if (this.bufferSize > 0)
        {
          // Parses the rebuilt message from its start, header included.
          DataView assembled = new DataView(this.bufferSize, this.fragment_buffer);
          assembled.markEnd(this.bufferSize);
          process(assembled);
        }
        this.fragment_buffer = null;
      }
    }
    // Cleared so that the next multi-chunk PDU starts a new message.
    this.msgType = 0;
  }
  
  @Override
  public void process(DataView view)
    throws IOException, CryptoException
  {
    this.msgType = view.getLittleEndian16();
    this.flagsWord = view.getLittleEndian16();
    this.dataLength = ((int)view.getLittleEndian32());
    // Bit 0x2 in the message flags marks a failed reply. Such messages are logged and skipped.
    if ((this.flagsWord & 0x2) != 0)
    {
      logger.warning(new StringBuilder().append("Clip req failed, type:").append(this.msgType).toString());
      return;
    }
    switch (this.msgType)
    {
    case 1: 
      // After the type-1 message, this replies with a 24-byte type-7 packet holding one capability
      // set (type 1, length 12, value 2 and the current capabilityFlags), then offers a format
      // list.
      this.ready = true;
      
      DataView packet = new DataView(24);
      packet.setLittleEndian16(7);
      packet.setLittleEndian16(1);
      packet.setLittleEndian32(16L);
      
      packet.setLittleEndian16(1);
      packet.skipPosition(2);
      packet.setLittleEndian16(1);
      packet.setLittleEndian16(12);
      packet.setLittleEndian32(2L);
      packet.setLittleEndian32(this.capabilityFlags);
      packet.markEnd();
      sendData(packet);
      
      List<ClipboardFormat> formatList = getSharedFormatList();
      try
      {
        // Offers its own handlers, marked as local, when no fresh shared list exists and handlers
        // are present. Otherwise it offers the shared primary's list. Any exception here is
        // swallowed.
        if (((formatList == null) || (!isSharedSourceValid())) && (!this.noHandlers)) {
          sendFormatList(this.formats.registeredFormats, true, 0);
        } else {
          sendFormatList(formatList, false, 0);
        }
      }
      catch (Exception e) {}
      break;
    case 2: 
      handleFormatList(view, this.dataLength, this.flagsWord);
      break;
    case 3: 
      break;
    case 7: 
      handleCapabilities(view);
      break;
    case 4: 
      processFormatDataRequest(view);
      break;
    case 5: 
      processFormatDataResponse(this.dataLength, view);
      break;
    case 8: 
      processFileRequest(view);
      break;
    case 9: 
      // A whole, unfragmented file-contents message: the 4-byte file id is counted in dataLength,
      // so the content is dataLength - 4 bytes.
      this.fileId = ((int)view.getLittleEndian32());
      handleFileContents(view, this.dataLength - 4, this.fileId, true);
      break;
    case 10: 
      processLockReq(view);
      break;
    case 11: 
      processUnlockReq(view);
      break;
    default: 
      logger.info(new StringBuilder().append("Unimplemented clip type:").append(this.msgType).toString());
    }
  }
  
  /**
   * Forwards the whole PDU to the shared primary only if that primary has capability bit 0x10, and
   * registers this channel as secondary so replies come back. It then consumes the 4-byte body.
   */
  private void processLockReq(DataView view)
    throws IOException, CryptoException
  {
    ClipboardChannel clip;
    if (this.shareClipboardId != null)
    {
      clip = ClipboardChannelRegistry.lookupPrimary(this.shareClipboardId);
      if (clip != null)
      {
        if ((clip.capabilityFlags & 0x10) != 0) {
          clip.sendBytes(getViewBytes(view));
        }
        ClipboardChannelRegistry.registerSecondary(this.shareClipboardId, this);
      }
    }
    view.getLittleEndian32();
  }
  
  /**
   * Handled the same way as the lock request: forwarded under bit 0x10, then the 4-byte body is
   * consumed.
   */
  private void processUnlockReq(DataView view)
    throws IOException, CryptoException
  {
    ClipboardChannel clip;
    if (this.shareClipboardId != null)
    {
      clip = ClipboardChannelRegistry.lookupPrimary(this.shareClipboardId);
      if (clip != null)
      {
        if ((clip.capabilityFlags & 0x10) != 0) {
          clip.sendBytes(getViewBytes(view));
        }
        ClipboardChannelRegistry.registerSecondary(this.shareClipboardId, this);
      }
    }
    view.getLittleEndian32();
  }
  
  /**
   * Relays the request to the shared primary and registers as secondary, but still answers it
   * locally from fileDownloader.
   */
  private void processFileRequest(DataView view)
    throws IOException, CryptoException
  {
    ClipboardChannel other;
    if (this.shareClipboardId != null)
    {
      other = ClipboardChannelRegistry.lookupPrimary(this.shareClipboardId);
      if (other != null)
      {
        other.sendBytes(getViewBytes(view));
        ClipboardChannelRegistry.registerSecondary(this.shareClipboardId, this);
      }
    }
    int fileNo = (int)view.getLittleEndian32();
    int index = (int)view.getLittleEndian32();
    int flags = (int)view.getLittleEndian32();
    // Only the low 32 bits of the offset are used, and the 32-bit word after it is skipped.
    long offset = view.getLittleEndian32();
    view.getLittleEndian32();
    long sizeRequested = view.getLittleEndian32();
    if (view.has(4)) {
      view.getLittleEndian32();
    }
    // Flag value 1 gets a type-9 reply whose 12-byte body is the echoed stream id and the entry's
    // 64-bit size.
    if (flags == 1)
    {
      FileDescriptor descriptor = this.fileDownloader.getEntry(index);
      descriptor.itemId = fileNo;
      
      DataView packet = new DataView(24);
      packet.setLittleEndian16(9);
      packet.setLittleEndian16(1);
      packet.setLittleEndian32(12L);
      packet.setLittleEndian32(fileNo);
      packet.setLittleEndian64(descriptor.size);
      packet.setLittleEndian32(0L);
      packet.markEnd();
      try
      {
        sendData(packet);
      }
      catch (Exception e)
      {
        logger.log(Level.SEVERE, e.getMessage(), e);
      }
    }
    else
    {
      FileDescriptor descriptor = this.fileDownloader.getEntry(index);
      descriptor.itemId = fileNo;
      descriptor.bytesWritten = ((int)offset);
      // Clamps the range to what is left of the file. For size 5000, offset 4096 and a request of
      // 4096, this gives min(4096, 904) = 904 bytes.
      long sizeLeft = descriptor.size - offset;
      long size = Math.min(sizeRequested, sizeLeft);
      descriptor.reserved = ((int)size);
      // Opens the file through the client only when the range starts at offset 0.
      if (descriptor.bytesWritten == 0) {
        this.client.openFile(index, descriptor.rawName, descriptor.bytesWritten);
      }
      this.client.reqFile(index, offset, size);
    }
  }
  
  private void processFormatDataRequest(DataView view)
    throws IOException, CryptoException
  {
    if (logger.isLoggable(Level.FINER)) {
      logger.finer(new StringBuilder().append("processFormatDataRequest... sharedPasteStatus=").append(this.sharedPasteStatus).append("hash:").append(hashCode()).toString());
    }
    // With a shared id, the paste source is decided again on each request: 1 relays to the
    // primary, and 2 falls through to local handling.
    if (this.shareClipboardId != null) {
      if (isSharedSourceValid()) {
        this.sharedPasteStatus = 1;
      } else {
        this.sharedPasteStatus = 2;
      }
    }
    // Cleared so that an empty reply to this request does not resend an old format list.
    this.lastFormatListView = null;
    if ((this.sharedPasteStatus == 1) && (this.shareClipboardId != null))
    {
      if (logger.isLoggable(Level.FINER)) {
        logger.finer("copy from shared clipboard...");
      }
      ClipboardChannel source = ClipboardChannelRegistry.lookupPrimary(this.shareClipboardId);
      if (source != null)
      {
        byte[] bytes = getViewBytes(view);
        // Forwards the request, header included, to the primary. The primary's reply then reaches
        // this channel through processFormatDataResponse's secondary lookup.
        source.sendBytes(bytes);

        ClipboardChannelRegistry.registerSecondary(this.shareClipboardId, this);
      }
      else
      {
        // The primary has left the registry, so the peer gets a failure reply instead of waiting.
        sendFormatFailure();
      }
      return;
    }
    if (logger.isLoggable(Level.FINER)) {
      logger.finer("Copy from local");
    }
    int format = (int)view.getLittleEndian32();
    if (logger.isLoggable(Level.FINER)) {
      logger.finer(new StringBuilder().append("request format: ").append(format).toString());
    }
    if (this.noHandlers) {
      return;
    }
    // Format 49270 is answered with the descriptor list only while download entries exist.
    // Otherwise it goes to the client like any other format.
    if (format == 49270)
    {
      if ((this.fileDownloader != null) && (this.fileDownloader.size() > 0))
      {
        sendFileList(this.fileDownloader.entries);
        return;
      }
    }
    else if (format == 49279)
    {
      // Format 49279 always gets the same fixed 4-byte reply.
      sendRawData(new byte[] { 1, 0, 0, 0 }, 4);
      return;
    }
    try
    {
      if (this.client == null) {
        return;
      }
      // Asks the client again when the format changed, when 999 ms or more have passed, or when
      // nothing is cached. Otherwise the cached bytes are replayed.
      if ((format != this.lastRequestedFormat) || (System.currentTimeMillis() - this.lastRequestTime >= 999L) || (this.cachedData == null))
      {
        this.lastRequestedFormat = format;
        this.client.reqClipboardData(ClipboardFormat.mimeTypeOf(format), this.requestFlags);
        this.requestFlags = 0;
      }
      else
      {
        sendRawData(this.cachedData, this.cachedData.length);
        if (logger.isLoggable(Level.FINE)) {
          logger.fine(new StringBuilder().append("Ignored requtested format:").append(this.lastRequestedFormat).toString());
        }
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
  
  private void processFormatDataResponse(int dataLength, DataView view)
    throws IOException, CryptoException
  {
    if (logger.isLoggable(Level.FINER)) {
      logger.finer(new StringBuilder().append("processFormatDataResponse...hash:").append(hashCode()).toString());
    }
    // Zero-length replies are ignored completely.
    if (dataLength > 0)
    {
      ClipboardChannel other;
      if (this.shareClipboardId != null)
      {
        other = ClipboardChannelRegistry.lookupSecondary(this.shareClipboardId);
        // When this channel is the primary and a secondary is waiting (status 1), the reply is
        // relayed to it verbatim and not parsed here.
        if ((other != null) && (other.sharedPasteStatus == 1))
        {
          logger.finer("processFormatDataResponse, shared");
          
          other.sendBytes(getViewBytes(view));
          other.sharedPasteStatus = 0;
          return;
        }
      }
      if ((this.noHandlers) || (this.currentFormat == null)) {
        return;
      }
      ClipboardContent data = null;
      if (this.currentFormat != null)
      {
        int p = view.getPosition();
        try
        {
          data = this.currentFormat.parseData(view, dataLength);
        }
        catch (Throwable e)
        {
          logger.log(Level.SEVERE, "toClipboardData", e);
          
          // On a parse failure, the raw reply bytes are written to a file named after the format
          // id in the cache directory, and its path is passed on as the clipboard text.
          Path errorFile = ClipboardFormat.cacheDir.resolve("error" + this.currentFormat.getFormatId() + ".dat");
          try
          {
            OutputStream os = Files.newOutputStream(errorFile);
            os.write(view.getData(), p, dataLength);
            os.flush();
            os.close();
            String str = "Unsupported clipboard format, please send this file to support:" + errorFile.toString();
            logger.severe(str);
            data = new ClipboardContent();
            data.text = str;
          }
          catch (Throwable t)
          {
            logger.log(Level.SEVERE, "generating erro file", t);
          }
        }
      }
      // Only non-empty text or non-empty binary data reaches the client. An empty result resends
      // the last format list instead.
      if ((data != null) && (((data.text != null) && (data.text.length() > 0)) || ((data.data != null) && (data.data.length > 0))))
      {
        sendClipboardData(data);
      }
      else if (this.lastFormatListView != null)
      {
        if (logger.isLoggable(Level.FINER)) {
          logger.finer("Resend format list");
        }
        sendData(this.lastFormatListView);
      }
    }
  }
  
  private void handleCapabilities(DataView view)
    throws IOException
  {
    int cc = view.getLittleEndian16();
    view.skipPosition(2);
    // Each capability set starts with a 16-bit type and a 16-bit length. For types other than 1,
    // skipping len - 4 passes over the body because those 4 bytes were already read.
    for (int i = 0; i < cc; i++)
    {
      int type = view.getLittleEndian16();
      int len = view.getLittleEndian16();
      if (type == 1)
      {
        this.clipVersion = ((int)view.getLittleEndian32());
        this.capabilityFlags = ((int)view.getLittleEndian32());
        if (this.client != null) {
          this.client.sendServerCapability((byte)0, this.capabilityFlags);
        }
        if (logger.isLoggable(Level.FINE)) {
          logger.fine(new StringBuilder().append("Clip ver:").append(this.clipVersion).append(" flags:").append(this.capabilityFlags).toString());
        }
      }
      else
      {
        view.skipPosition(len - 4);
      }
    }
  }
  
  public final void sendFormatList(List<ClipboardFormat> formatList, boolean isLocal, int requestFlags)
    throws IOException, CryptoException
  {
    // Sends nothing before the type-1 message, when sending is disabled, or when the list is
    // empty.
    if ((!this.ready) || (!this.sendFormatList)) {
      return;
    }
    if (logger.isLoggable(Level.FINER)) {
      logger.finer(new StringBuilder().append("send format list, from local:").append(isLocal).toString());
    }
    int cc = formatList.size();
    if (cc == 0) {
      return;
    }
    DataView packet = new DataView(cc * 100 + 12);
    packet.setLittleEndian16(2);
    packet.setLittleEndian16(0);
    
    int lenPos = packet.getPosition();
    // Starts with the short-form length: 36 bytes per entry, a 4-byte id plus a 32-byte name
    // field. Long-name mode rewrites it below.
    packet.setLittleEndian32(cc * 36);
    
    boolean unicode = (this.capabilityFlags & 0x2) != 0;
    if (!unicode) {
      for (int i = 0; i < cc; i++)
      {
        ClipboardFormat cp = formatList.get(i);
        // A name of 16 or more characters cannot fit in 32 bytes with its UTF-16 terminator, since
        // 15 characters plus the terminator already fill 32 bytes. Any such name switches the
        // whole list to long names.
        if (cp.getFormatName().length() >= 16)
        {
          unicode = true;
          break;
        }
      }
    }
    for (int i = 0; i < cc; i++)
    {
      ClipboardFormat cp = formatList.get(i);
      packet.setLittleEndian32(cp.getFormatId());
      if (unicode) {
        packet.setUnicodeString(new StringBuilder().append(cp.getFormatName()).append('\000').toString());
      } else {
        packet.setUnicodeString(cp.getFormatName(), 32);
      }
    }
    // Counts the entry bytes only, before the trailing zero word is written. For example, long
    // names "A" and "BC" give (4+4) + (4+6) = 18.
    int len = packet.getPosition() - lenPos - 4;
    packet.setLittleEndian32(0L);
    packet.markEnd();
    if (unicode)
    {
      packet.setPosition(lenPos);
      packet.setLittleEndian32(len);
    }
    sendData(packet);
    // Kept so that processFormatDataResponse can resend it when a reply parses to nothing.
    this.lastFormatListView = packet;
    this.requestFlags = requestFlags;
  }
  
  private static byte[] getViewBytes(DataView view)
  {
    // Copies from 8 bytes before the read position to the end. When the caller has just read the
    // 8-byte header, this rebuilds the PDU whole for forwarding.
    byte[] bytes = new byte[view.getEnd() - view.getPosition() + 8];
    view.copyToByteArray(bytes, 0, view.getPosition() - 8, bytes.length);
    return bytes;
  }
  
  private void sendBytes(byte[] bytes)
    throws IOException, CryptoException
  {
    DataView view = new DataView(bytes);
    view.markEnd(bytes.length);
    sendData(view);
  }
  
  private void handleFormatList(DataView view, int dataLength, int msgFlags)
    throws IOException, CryptoException
  {
    if (logger.isLoggable(Level.FINER)) {
      logger.finer(new StringBuilder().append("processFormatList... hash:").append(hashCode()).toString());
    }
    // A new list makes any earlier result stale, and the timestamp starts a new five-minute window
    // for sharing.
    this.clipState.result = null;
    this.lastUpdateTime = System.currentTimeMillis();
    
    boolean unicode = (this.capabilityFlags & 0x2) != 0;
    boolean asciiNames = (msgFlags & 0x4) != 0;
    int end = view.getPosition() + dataLength;
    
    this.formats.formats.clear();
    this.localFormatList.clear();
    while (view.getPosition() < end)
    {
      int id = (int)view.getLittleEndian32();
      String name;
      if (unicode)
      {
        // In long-name mode, each entry is a 4-byte id followed by a null-terminated name.
        name = view.getUnicodeString();
      }
      else
      {
        name = asciiNames ? view.getAsciiString() : view.getUnicodeString();
        // Counts the name's bytes with its terminator: "Text" in UTF-16 is (4+1)*2 = 10 bytes,
        // which leaves 22 padding bytes to skip.
        int l = name.length() + 1;
        if (!asciiNames) {
          l <<= 1;
        }
        // A name longer than 32 bytes cannot be a fixed field, so the rest of the list is read in
        // long-name mode.
        if (l > 32)
        {
          unicode = true;
        }
        else if (l < 32)
        {
          // A non-zero byte right after the terminator means the names are not padded, so this
          // switches to long-name mode instead of skipping.
          if (view.getData()[view.getPosition()] != 0) {
            unicode = true;
          } else {
            view.skipPosition(32 - l);
          }
        }
      }
      if (logger.isLoggable(Level.FINER)) {
        logger.finer(new StringBuilder().append("cc, id:").append(id).append(" name:").append(name).toString());
      }
      // Every entry goes into localFormatList. Only entries with a matching handler go into
      // formats.formats, and each such handler is told the peer's id.
      ClipboardFormat format = this.formats.findFormat(id, name);
      if (format != null)
      {
        format.setCurrentFormat(id);
        this.formats.formats.add(format);
      }
      this.localFormatList.add(new GenericFormat(id, name));
    }
    if (unicode) {
      // Stores the detected mode, so later lists are read in long-name mode and sendFormatList
      // writes long names too.
      this.capabilityFlags |= 0x2;
    }
    if (this.shareClipboardId != null)
    {
      // The channel receiving a format list registers as primary for its shared id, and any
      // secondary entry is dropped.
      ClipboardChannelRegistry.registerPrimary(this.shareClipboardId, this);
      ClipboardChannelRegistry.unregisterSecondary(this.shareClipboardId);
    }
    if ((this.capabilityFlags & 0x10) != 0)
    {
      // Toggle sequence: the first list sends lock 0 only. The second flips to 1 and sends lock 1
      // and unlock 0. The third sends lock 0 and unlock 1.
      if (this.toggleSupported) {
        this.toggleState = (this.toggleState == 0 ? 1 : 0);
      }
      DataView packet = new DataView(16);
      packet.setLittleEndian16(10);
      packet.setLittleEndian16(0);
      packet.setLittleEndian32(4L);
      packet.setLittleEndian32(this.toggleState);
      packet.skipPosition(4);
      packet.markEnd();
      sendData(packet);
      if (this.toggleSupported)
      {
        packet = new DataView(16);
        packet.setLittleEndian16(11);
        packet.setLittleEndian16(0);
        packet.setLittleEndian32(4L);
        packet.setLittleEndian32(this.toggleState == 0 ? 1 : 0);
        packet.skipPosition(4);
        packet.markEnd();
        sendData(packet);
      }
      this.toggleSupported = true;
    }
    // The type-3 acknowledgement is always sent before any data request.
    DataView packet = new DataView(12);
    packet.setLittleEndian16(3);
    packet.setLittleEndian16(1);
    packet.setLittleEndian32(0L);
    packet.setLittleEndian32(0L);
    packet.markEnd();
    sendData(packet);
    if (!this.fileCopyEnabled) {
      return;
    }
    ClipboardFormat curFormat = this.formats.choosePreferred();
    // An empty list clears the client's clipboard with empty text. A list with no usable handler
    // also sends command '5' to the client first.
    if (this.localFormatList.size() == 0) {
      sendClipboardData(new ClipboardContent("text/plain", ""));
    } else if ((curFormat == null) && (this.client != null))
    {
      this.client.sendClipboardCommand('5', "1", 0);
      sendClipboardData(new ClipboardContent("text/plain", ""));
    }
    else
    {
      this.clipState.done = true;
      this.currentFormat = curFormat;
      int format = this.currentFormat.getCurrentFormat();
      if (logger.isLoggable(Level.FINER)) {
        logger.finer(new StringBuilder().append("RequestFormatData:").append(format).append(" hash:").append(hashCode()).toString());
      }
      // Writes the total length (16) and channel flags ahead of the type-4 request for the chosen
      // format id, then sends through secure.sendToChannel with flag 8 when encryption is on.
      int securityFlags = this.secure.encryption ? 8 : 0;
      DataView request = this.secure.init(securityFlags, 24);
      request.setLittleEndian32(16L);
      int channelFlags = 3;
      if ((getFlags() & 0x200000) != 0) {
        channelFlags = 19;
      }
      request.setLittleEndian32(channelFlags);
      request.setLittleEndian16(4);
      request.setLittleEndian16(0);
      request.setLittleEndian32(4L);
      request.setLittleEndian32(format);
      request.setLittleEndian32(0);
      request.markEnd();
      this.secure.sendToChannel(request, securityFlags, getChannelId());
    }
  }
  
  private void handleFileContents(DataView view, int dataLength, int fileId, boolean moreFragment)
    throws IOException, CryptoException
  {
    if (logger.isLoggable(Level.FINE)) {
      logger.fine(new StringBuilder().append("clip: file content, id:").append(fileId).append(" len:").append(dataLength).toString());
    }
    ClipboardChannel other;
    if (this.shareClipboardId != null)
    {
      // Chunks arriving on the primary are also relayed to the secondary that asked for them.
      other = ClipboardChannelRegistry.lookupSecondary(this.shareClipboardId);
      if (other != null) {
        other.sendBytes(getViewBytes(view));
      }
    }
    if (this.fileDownloader != null) {
      if (dataLength > 0) {
        try
        {
          this.fileDownloader.writeData(view, dataLength, fileId);
        }
        catch (IOException e)
        {
          // A write failure resets the downloader and wakes the waiting thread, ending the
          // download.
          this.fileDownloader.reset();
          synchronized (this.fileDownloader)
          {
            this.downloadDone = true;
            this.fileDownloader.notifyAll();
          }
          return;
        }
      } else if (!moreFragment) {
        // An empty final chunk for a file that is already complete still moves on to the next
        // file.
        FileDescriptor descriptor = this.fileDownloader.findById(fileId);
        if (descriptor.bytesWritten >= descriptor.size)
        {
          moreFragment = true;
        }
      }
    }
    // The flag is true once the PDU is complete, and that is the only point where the next request
    // is sent.
    if (moreFragment) {
      requestNextFile();
    }
  }
  
  private void sendFileList(List<FileDescriptor> list)
  {
    int len = list.size();
    // Each descriptor takes 592 bytes: 4+32+4+16+8+4+4+520 for the fields and skips below. The
    // extra 4 bytes hold the count.
    int dataLen = list.size() * 592 + 4;
    DataView packet = new DataView(dataLen + 16);
    packet.setLittleEndian16(5);
    packet.setLittleEndian16(1);
    packet.setLittleEndian32(dataLen);
    packet.setLittleEndian32(len);
    for (int i = 0; i < len; i++)
    {
      FileDescriptor fd = (FileDescriptor)list.get(i);
      packet.setLittleEndian32(fd.attributes);
      packet.skipPosition(32);
      packet.setLittleEndian32(fd.flags);
      packet.skipPosition(16);
      packet.setLittleEndian64(fd.lastWriteTime);
      packet.skipPosition(4);
      // Only the low 32 bits of the size are written, and the high word before it is left as zero.
      packet.setLittleEndian32(fd.size);
      packet.setUnicodeString(fd.path, 520);
    }
    packet.setLittleEndian32(0);
    packet.markEnd();
    try
    {
      sendData(packet);
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, e.getMessage(), e);
    }
  }
  
  public final void sendRawData(byte[] data, int length)
  {
    // The declared length covers only the payload, and the trailing zero word is outside it.
    // length must not exceed data.length.
    DataView packet = new DataView(length + 12);
    packet.setLittleEndian16(5);
    packet.setLittleEndian16(1);
    packet.setLittleEndian32(length);
    packet.copyFromByteArray(data, 0, packet.getPosition(), length);
    packet.skipPosition(length);
    packet.setLittleEndian32(0);
    packet.markEnd();
    try
    {
      sendData(packet);
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, e.getMessage(), e);
    }
  }
  
  public final void sendFormatFailure()
  {
    DataView packet = new DataView(12);
    packet.setLittleEndian16(5);
    // Flag value 2 is the same bit that process treats as a failed reply on inbound messages.
    packet.setLittleEndian16(2);
    packet.setLittleEndian32(0);
    packet.setLittleEndian32(0);
    packet.markEnd();
    try
    {
      sendData(packet);
    }
    catch (IOException e)
    {
      System.err.println(e.getMessage());
      e.printStackTrace();
    }
    catch (CryptoException e)
    {
      System.err.println(e.getMessage());
      e.printStackTrace();
    }
  }
  
  private void sendClipboardData(ClipboardContent data)
  {
    if (this.noHandlers) {
      return;
    }
    if (!this.fileCopyEnabled) {
      return;
    }
    // Binary data is written to a file with a random name in the disposable directory, and the
    // client gets its path under "/.disposable/". This path returns without calling processCopy,
    // and any failure drops the data silently.
    if ((data.data != null) && (data.data.length > 0))
    {
      try
      {
        Path file = Config.getInstance().getWWWDisposable().resolve(UUID.randomUUID().toString());
        try (OutputStream os = Files.newOutputStream(file))
        {
          os.write(data.data, 0, data.data.length);
        }
        this.client.readyToDownload(new StringBuilder().append("/.disposable/").append(file.getFileName().toString()).toString(), "unknown");
      }
      catch (Exception ex)
      {
        return;
      }
      data.data = null;
      
      return;
    }
    "application/x-filegroup".equals(data.mimeType);
    try
    {
      // Publishes the result and notifies waiters both before and after processCopy, so a waiter
      // wakes whether it checks the result early or late.
      this.clipState.result = data;
      this.lastData = data;
      synchronized (this.clipState.lock)
      {
        this.clipState.lock.notifyAll();
      }
      if (this.client != null)
      {
        this.client.processCopy(data, this.pendingCopyFlags);
        this.pendingCopyFlags = 0;
      }
      synchronized (this.clipState.lock)
      {
        this.clipState.lock.notifyAll();
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Clears the result and done flag so that a waiter is not satisfied by an earlier copy.
   */
  public final void resetClipState()
  {
    this.clipState.result = null;
    this.clipState.done = false;
  }
  
  @Override
  public void close()
  {
    // Removes both registry entries for its shared id, and wakes any thread waiting on a download.
    if (this.shareClipboardId != null)
    {
      ClipboardChannelRegistry.unregisterPrimary(this.shareClipboardId);
      ClipboardChannelRegistry.unregisterSecondary(this.shareClipboardId);
    }
    if (this.fileDownloader != null)
    {
      this.fileDownloader.reset();
      synchronized (this.fileDownloader)
      {
        this.downloadDone = true;
        this.fileDownloader.notifyAll();
      }
    }
  }
  
  @Override
  public void open() {}
  
  public final boolean isSharedSourceValid()
  {
    long timeNow = System.currentTimeMillis();
    if (this.shareClipboardId == null)
    {
      if (logger.isLoggable(Level.FINER)) {
        logger.finer("shareClipboardId is null");
      }
      return false;
    }
    ClipboardChannel source = ClipboardChannelRegistry.lookupPrimary(this.shareClipboardId);
    // Valid only when a different channel is primary, has delivered content, and received its last
    // format list no more than 300000 ms ago.
    if ((source == null) || (source == this) || (source.lastData == null))
    {
      if (logger.isLoggable(Level.FINER))
      {
        logger.finer(new StringBuilder().append("source=null:").append(source == null).append(" source==this:").append(source == this).toString());
        if (source != null)
        {
          logger.finer(new StringBuilder().append("source.copyToTransferable2 == null:").append(source.lastData == null).toString());
        }
      }
      return false;
    }
    long diff = timeNow - source.lastUpdateTime;
    if (diff > 300000L)
    {
      if (logger.isLoggable(Level.FINER)) {
        logger.finer(new StringBuilder().append("expired: ").append(diff).toString());
      }
      return false;
    }
    return true;
  }
  
  public final List<ClipboardFormat> getSharedFormatList()
  {
    if (this.shareClipboardId == null) {
      return null;
    }
    ClipboardChannel source = ClipboardChannelRegistry.lookupPrimary(this.shareClipboardId);
    // Returns the primary's own list object, not a copy, and only when it is non-empty and under
    // 300000 ms old.
    if ((source != null) && (source != this) && (source.localFormatList.size() > 0))
    {
      long diff = System.currentTimeMillis() - source.lastUpdateTime;
      if (diff < 300000L) {
        return source.localFormatList;
      }
    }
    return null;
  }
  
  public final void downloadFile(OutputStream os)
    throws IOException, CryptoException
  {
    if ((this.currentFormat instanceof FileGroupFormat))
    {
      // Uses the file-group handler's descriptors as the downloader and starts the request chain.
      // This returns at once, and completion is signalled later through downloadDone.
      this.fileDownloader = ((FileGroupFormat)this.currentFormat).descriptors;
      Path targetDir = Config.getInstance().getWWWDisposable();
      UUID uuid = UUID.randomUUID();
      this.fileDownloader.open(os);
      requestNextFile();
    }
    else
    {
      logger.warning("Current handler is not FileGroup");
    }
  }
  
  private void finishDownload()
    throws IOException
  {
    if (logger.isLoggable(Level.FINE)) {
      logger.fine(new StringBuilder().append("clip: downloading done, ").append(this.fileDownloader != null).toString());
    }
    if (this.fileDownloader != null)
    {
      this.fileDownloader.reset();
      synchronized (this.fileDownloader)
      {
        this.downloadDone = true;
        this.fileDownloader.notifyAll();
      }
    }
  }
  
  private void sendFileContentsRequest(int file, int itemId, int start, int chunkSize)
    throws IOException, CryptoException
  {
    // Message type 8 with a 28-byte body: stream id, entry index, flag 2 for a range, low and high
    // offset, chunk size, and toggleState. The buffer leaves 4 spare bytes.
    DataView view = new DataView(40);
    view.setLittleEndian16(8);
    view.setLittleEndian16(0);
    view.setLittleEndian32(28L);
    
    view.setLittleEndian32(itemId);
    view.setLittleEndian32(file);
    view.setLittleEndian32(2L);
    
    view.setLittleEndian32(start);
    view.setLittleEndian32(0);
    view.setLittleEndian32(chunkSize);
    
    view.setLittleEndian32(this.toggleState);
    view.skipPosition(4);
    
    view.markEnd();
    sendData(view);
  }
  
  private void sendFileSizeRequest(int file, int itemId)
    throws IOException, CryptoException
  {
    // Flag 1 asks for the size. The offset is 0 and 8 bytes are requested, matching the 64-bit
    // size in a type-9 reply.
    DataView view = new DataView(40);
    view.setLittleEndian16(8);
    view.setLittleEndian16(0);
    view.setLittleEndian32(28L);
    
    view.setLittleEndian32(itemId);
    view.setLittleEndian32(file);
    view.setLittleEndian32(1L);
    
    view.setLittleEndian32(0L);
    view.setLittleEndian32(0L);
    
    view.setLittleEndian32(8L);
    
    view.setLittleEndian32(this.toggleState);
    view.skipPosition(4);
    
    view.markEnd();
    sendData(view);
  }
  
  private void requestNextFile()
    throws IOException, CryptoException
  {
    FileDescriptor descriptor;
    // Directories are started inline and the loop continues. The first file not yet begun gets a
    // size request and the loop returns, and its reply calls back into this method through
    // handleFileContents.
    while ((descriptor = this.fileDownloader.nextPending()) != null) {
      if (descriptor.isDirectory())
      {
        if (logger.isLoggable(Level.FINE)) {
          logger.fine(new StringBuilder().append("clip: mkdir: ").append(descriptor.path).toString());
        }
        this.fileDownloader.startDirectory(descriptor);
      }
      else
      {
        if ((descriptor.bytesWritten != 0) || (descriptor.dataReceived)) {
          break;
        }
        if (logger.isLoggable(Level.FINE)) {
          logger.fine(new StringBuilder().append("clip: request file size: ").append(descriptor.path).toString());
        }
        sendFileSizeRequest(descriptor.index, descriptor.itemId);
        return;
      }
    }
    // A file that has started (bytesWritten or dataReceived set) gets its next chunk requested
    // from bytesWritten. When no entries are pending, the download finishes.
    if (descriptor != null)
    {
      if (logger.isLoggable(Level.FINE)) {
        logger.fine(new StringBuilder().append("clip: request file content: ").append(descriptor.path).toString());
      }
      sendFileContentsRequest(descriptor.index, descriptor.itemId, descriptor.bytesWritten, descriptor.getChunkSize());
    }
    else
    {
      finishDownload();
    }
  }
  
  public static boolean isAllowedFile(FileDescriptor fd)
    throws IOException
  {
    // The entry path is checked against the configured file filter.
    return Config.getInstance().getFileFilter().has(fd.path);
  }
  
  public final boolean downloadFileIfMatches(OutputStream os, String target)
  {
    // Downloads only when the current handler is a file group with entries whose name equals
    // target.
    if ((this.currentFormat instanceof FileGroupFormat))
    {
      EntryWriter descriptors = ((FileGroupFormat)this.currentFormat).descriptors;
      if (descriptors == null) {
        return false;
      }
      if (descriptors.entries.size() <= 0) {
        return false;
      }
      if (!descriptors.getName().equals(target)) {
        return false;
      }
      synchronized (descriptors)
      {
        descriptors.notifyAll();
      }
      try
      {
        // Cleared before starting. Because the flag is checked under the same monitor that close,
        // finishDownload and write failures notify on, a completion that happens before the wait
        // is not missed.
        this.downloadDone = false;
        downloadFile(os);
        synchronized (this.fileDownloader)
        {
          try
          {
            if (!this.downloadDone) {
              this.fileDownloader.wait();
            }
          }
          catch (InterruptedException e)
          {
            e.printStackTrace();
          }
        }
        // Returns true after waiting, even if the wait was interrupted. Exceptions while starting
        // the download return false.
        return true;
      }
      catch (Exception ee)
      {
        logger.severe(ee.toString());
      }
    }
    return false;
  }
}
