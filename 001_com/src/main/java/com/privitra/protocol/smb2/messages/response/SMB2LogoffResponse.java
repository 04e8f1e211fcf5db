package com.privitra.protocol.smb2.messages.response;

import com.privitra.protocol.smb2.SMB2Packet;

/**
 * SMB2 LOGOFF response (MS-SMB2 2.2.8); only its status is used.
 */
public class SMB2LogoffResponse extends SMB2Packet {
}
