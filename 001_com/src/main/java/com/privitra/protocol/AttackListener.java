/*
 * Callback for reporting an attack, with its cause and a message.
 */
package com.privitra.protocol;

public interface AttackListener {
	void onAttack(Throwable cause, String message);
}
