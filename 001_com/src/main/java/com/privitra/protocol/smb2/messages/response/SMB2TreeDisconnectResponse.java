package com.privitra.protocol.smb2.messages.response;

import com.privitra.protocol.smb2.SMB2Packet;

/**
 * SMB2 TREE_DISCONNECT response (MS-SMB2 2.2.12); only its status is used.
 */
public class SMB2TreeDisconnectResponse extends SMB2Packet {
}
