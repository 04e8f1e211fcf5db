package com.privitra.protocol.smb2.messages.response;

import com.privitra.protocol.smb2.SMB2Packet;

/**
 * SMB2 FLUSH response (MS-SMB2 2.2.18); only its status is used.
 */
public class SMB2FlushResponse extends SMB2Packet {
}
