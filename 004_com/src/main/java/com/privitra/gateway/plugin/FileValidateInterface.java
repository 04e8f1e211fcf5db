/*
 * Declares a per-user content check over a byte buffer and length, returning an immutable allow
 * flag plus reason.
 */
package com.privitra.gateway.plugin;

public interface FileValidateInterface {
	InterceptionResponse validContent(String userName, byte[] data, int length);

	class InterceptionResponse {
		private final boolean allow;
		private final String reason;

		public InterceptionResponse(boolean allow, String reason) {
			this.allow = allow;
			this.reason = reason;
		}

		public boolean getResult() {
			return this.allow;
		}

		public String getReason() {
			return this.reason;
		}
	}

}
