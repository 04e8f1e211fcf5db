package com.privitra.protocol.smb2.messages.response;

import com.privitra.protocol.smb2.SMB2Packet;

/**
 * SMB2 SET_INFO response (MS-SMB2 2.2.40); only its status is used.
 */
public class SMB2SetInfoResponse extends SMB2Packet {
}
