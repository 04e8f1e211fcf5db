package com.privitra;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts a file-system wildcard filter into a case-insensitive regular expression matched
 * against the whole file name.
 */
public final class WildcardFilenameFilter implements FilenameFilter
{
	private Pattern	pattern;

	public WildcardFilenameFilter(String filter)
	{
		// Translate file-system-specific wildcard filter into a regular expression.
		final char[] filterChars = filter.toCharArray();
		// Each input character yields at most two output characters, so twice the input length
		// always suffices.
		char[] regExChars = new char[2 * filterChars.length];
		int reCount = 0;
		if (File.separatorChar == '\\') {
			// This is Windows, escape the backslash before performing the filtering using regular expressions.
			int max = filterChars.length;
			// Dropping the last two characters leaves the trailing "*", so "*.*" also matches
			// names without a dot.
			if (filter.endsWith("*.*")) {
				// A trailing "*.*" is treated as "*".
				max -= 2;
			}
			for (int inC = 0; inC < max; inC++) {
				switch (filterChars[inC]) {
				case '*':
					regExChars[reCount++] = '.';
					regExChars[reCount++] = '*';
					break;

				case '?':
					regExChars[reCount++] = '.';
					break;

				case '\\':
					// A backslash is matched literally.
					regExChars[reCount++] = '\\';
					regExChars[reCount++] = '\\';
					break;

				default:
					// Regex metacharacters are escaped so they match themselves; "*", "?" and "\\"
					// are handled above.
					if ("+()^$.{}[]".indexOf(filterChars[inC]) >= 0) {
						regExChars[reCount++] = '\\';
					}
					regExChars[reCount++] = filterChars[inC];
					break;
				}
			}
		} else {
			// Inside a bracket class "*" and "?" are kept as class members instead of becoming
			// ".*" and ".".
			boolean treatWildcardLiteral = false;
			for (int inC = 0; inC < filterChars.length; ++inC) {
				switch (filterChars[inC]) {
				case '*':
					if (!treatWildcardLiteral) {
						regExChars[reCount++] = '.';
					}
					regExChars[reCount++] = '*';
					break;

				case '?':
					regExChars[reCount++] = (treatWildcardLiteral ? '?' : '.');
					break;

				case '\\':
					// A leading "\\~" emits only the "~" and skips the backslash.
					if (inC == 0 && filterChars.length > 1 && filterChars[1] == '~') {
						regExChars[reCount++] = filterChars[++inC];
						break;
					} else {
						regExChars[reCount++] = '\\';
					}
					// A backslash before one of "*?[]" escapes it; otherwise the backslash itself
					// is matched literally.
					if (inC < filterChars.length - 1 && "*?[]".indexOf(filterChars[inC + 1]) >= 0) {
						regExChars[reCount++] = filterChars[++inC];
					} else {
						regExChars[reCount++] = '\\';
					}
					break;

				case '[':
					treatWildcardLiteral = true;
					regExChars[reCount++] = '[';

					// If the character class glob starts with [! or [^ replace with ^ only.
					if (inC < filterChars.length - 1) {
						switch (filterChars[inC + 1]) {
						case '!':
						case '^':
							regExChars[reCount++] = '^';
							++inC;
							break;
						// A "]" right after "[" (or is copied as a class member instead of closing
						// the class.
						case ']':
							regExChars[reCount++] = filterChars[++inC];
							break;
						default:
							break;
						}
					}
					break;

				case ']':
					regExChars[reCount++] = ']';
					treatWildcardLiteral = false;
					break;

				default:
					// Every non-alphanumeric character is escaped, which is harmless in Java regex
					// syntax, except a "-" inside a bracket class, which keeps its range meaning.
					if (!Character.isLetterOrDigit(filterChars[inC])
							&& !(treatWildcardLiteral && filterChars[inC] == '-')) {
						regExChars[reCount++] = '\\';
					}
					regExChars[reCount++] = filterChars[inC];
					break;
				}
			}
		}
		pattern = Pattern.compile(new String(regExChars, 0, reCount), Pattern.CASE_INSENSITIVE);

	}

	@Override
	public final boolean accept(File dir, String name)
	{
		Matcher m = pattern.matcher(name);
		return m.matches();
	}
}
