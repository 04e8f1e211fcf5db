package com.privitra.websocket.ssh;

/**
 * Context used for GSS-API authentication.
 */
public interface SSHGSSContext {
	/**
	 * Creates a mechanism context expecting a target user and host
	 * @param user The target user
	 * @param host The target host (e.g. host.example)
	 * @throws Exception
	 */
	public void create(String user, String host) throws Exception;
	/**
	 * Tests if the context is established for security interchanges.
	 * @return Indicates whether the context is established for security interchanges.
	 */
	public boolean isEstablished();
	/**
	 * Initiates a security context between the application and a peer. 
	 * @param token The token received from the peer application.
	 * @param offset - the start offset of token in the buffer.
	 * @param len - the number of bytes from the token to use.
	 * @return The output token to be sent to the peer application.
	 * @throws Exception
	 */
	public byte[] init(byte[] token, int offset, int len) throws Exception;
	/**
	 * Generates a MIC for the indicated message.
	 * @param token The message data.
	 * @param start - the start index of input within token array
	 * @param len - the length of input
	 * @return The MIC computed on the message.
	 */
	public byte[] getMIC(byte[] token, int start, int len);
	/**
	 * Release allocated resources associated with this context. 
	 */
	public void dispose();
}
