package com.privitra.protocol.smb2.messages.response;

/**
 * SMB2 QUERY_DIRECTORY response (MS-SMB2 2.2.34): the entries, one after the other, in an output
 * buffer laid out as QUERY_INFO's.
 */
public class SMB2QueryDirectoryResponse extends SMB2QueryInfoResponse {
}
