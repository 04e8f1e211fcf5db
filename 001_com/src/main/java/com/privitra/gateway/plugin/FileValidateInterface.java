/*
 * Hooks that let a plugin allow or refuse file open, write and close operations within a session,
 * each answering with an InterceptionResponse that carries the verdict and a reason.
 */
package com.privitra.gateway.plugin;

import com.privitra.gateway.client.SessionInformation;

public interface FileValidateInterface {
	/**
	 * Immutable verdict; getResult returns the allow flag.
	 */
	public class InterceptionResponse{
		private final boolean allow;
		private final String reason;
		public InterceptionResponse(boolean allow, String reason) {
			this.allow = allow;
			this.reason = reason;
		}
		public boolean getResult() {
			return allow;
		}
		public String getReason() {
			return reason;
		}
	}
	
	public InterceptionResponse write(String fileid, byte[] buffer, int len, SessionInformation info);
	
	public InterceptionResponse open(String fileid, long offset, long size, SessionInformation info);
	
	public InterceptionResponse close(String fileid, SessionInformation info);

}
