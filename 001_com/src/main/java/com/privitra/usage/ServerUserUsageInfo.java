package com.privitra.usage;

/**
 * A user (by email address) on a server. After the user disconnects, the server stays assigned
 * to the user for releaseDelay milliseconds.
 */
public class ServerUserUsageInfo {

	private String emailAddress;
	private long releaseDelay;
	private Long disconnectTime;

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public long getReleaseDelay() {
		return releaseDelay;
	}

	public void setReleaseDelay(long releaseDelay) {
		this.releaseDelay = releaseDelay;
	}

	public Long getDisconnectTime() {
		return disconnectTime;
	}

	public void setDisconnectTime(Long disconnectTime) {
		this.disconnectTime = disconnectTime;
	}

	/**
	 * @return true when the user has disconnected and the release delay has passed.
	 */
	public boolean isReleased(long now) {
		return disconnectTime != null && now - disconnectTime >= releaseDelay;
	}
}
