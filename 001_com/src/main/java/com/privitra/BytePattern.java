package com.privitra;

/**
 * A byte pattern with its KMP failure table, searched for by the proxy when it removes absolute
 * links to the proxied host from a body.
 */
public class BytePattern {
	public final byte[] pattern;
	/**
	 * failure[i] is the length of the longest proper border of pattern[0..i-1]; failure[0] is -1.
	 */
	public final int[] failure;

	public BytePattern(byte[] pattern) {
		this.pattern = pattern;
		this.failure = new int[pattern.length];
		if (pattern.length == 0)
			return;
		failure[0] = -1;
		for (int i = 1, k = -1; i < pattern.length; i++) {
			while (k >= 0 && pattern[k] != pattern[i - 1])
				k = failure[k];
			failure[i] = ++k;
		}
	}
}
