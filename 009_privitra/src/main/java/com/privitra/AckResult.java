package com.privitra;

/**
 * One result entry: the result and reason codes, plus the transfer syntax that was returned.
 */
public final class AckResult {

	int result;

	int reason;

	SyntaxId transferSyntax;

	private final static String formatString = "result=%s, reason=%s, transferSyntax=%s";

	@Override
	public final String toString() {
		return String.format(AckResult.formatString, result, reason, transferSyntax);
	}
}
