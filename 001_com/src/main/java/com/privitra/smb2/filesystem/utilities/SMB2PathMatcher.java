package com.privitra.smb2.filesystem.utilities;

import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.regex.Pattern;

/**
 * "glob:" or "regex:" matching of SMB2 paths (as FileSystem.getPathMatcher defines the syntax);
 * a glob's * and ? stay within one name.
 */
public class SMB2PathMatcher implements PathMatcher {

	private final Pattern pattern;

	public SMB2PathMatcher(String syntaxAndPattern) {
		int i = syntaxAndPattern.indexOf(':');
		if (i <= 0) {
			throw new IllegalArgumentException("Expected syntax:pattern, got " + syntaxAndPattern);
		}
		String syntax = syntaxAndPattern.substring(0, i);
		String p = syntaxAndPattern.substring(i + 1);
		if (syntax.equalsIgnoreCase("regex")) {
			pattern = Pattern.compile(p);
		} else if (syntax.equalsIgnoreCase("glob")) {
			StringBuilder sb = new StringBuilder();
			for (char c : p.toCharArray()) {
				switch (c) {
				case '*':
					sb.append("[^\\\\]*");
					break;
				case '?':
					sb.append("[^\\\\]");
					break;
				default:
					sb.append(Pattern.quote(String.valueOf(c)));
				}
			}
			pattern = Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
		} else {
			throw new UnsupportedOperationException("Syntax not supported: " + syntax);
		}
	}

	@Override
	public boolean matches(Path path) {
		return pattern.matcher(path.toString()).matches();
	}
}
