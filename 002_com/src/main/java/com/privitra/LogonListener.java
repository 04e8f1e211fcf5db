/*
 * Callback run when the channel receives a user-logged-on message.
 */
package com.privitra;

public interface LogonListener {
	public void onLogon();
}
