/*
 * Declares a memberless subclass of ProtocolException2, distinguishable from it only by type.
 */
package com.privitra;

/**
 * Silences the missing-serialVersionUID warning, since none is declared.
 */
@SuppressWarnings("serial")
public final class ReconnectException extends ProtocolException2 {
	
}
