package com.privitra.protocol.smb2.messages.response;

import com.privitra.protocol.smb2.SMB2Packet;

/**
 * SMB2 CLOSE response (MS-SMB2 2.2.16); only its status is used.
 */
public class SMB2CloseResponse extends SMB2Packet {
}
