package com.privitra.tools.file;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.regex.Pattern;

/**
 * This FilenameFilter accepts files matching the filespec used to construct it.
 * The file name in the filespec may contain wildcard ('*' and '?') symbols,
 * which will match any number of arbitrary characters or one single character,
 * respectively, in the search. The filter is case-insensitive.
 */
public class WildcardFilter implements FilenameFilter {
  Pattern pattern;
  String globPattern;

  /**
   * Creates a new WildcardFilter instance based on the given glob pattern.
   * On Windows the pattern is a DOS wildcard pattern, otherwise character
   * classes in brackets are supported as well.
   *
   * @param globPattern
   *          a single glob pattern (i.e. "file" or "file.ext")
   */
  public WildcardFilter(String globPattern) {
    char[] s = globPattern.toCharArray();
    // Escaping at most doubles each character, so twice the input length is always enough.
    char[] r = new char[s.length << 1];
    int i;
    int j = 0;
    int k = 0;

    this.globPattern = globPattern;
    boolean isWindows = File.separatorChar == '\\';

    if (isWindows) {
      int endIndex = s.length;
      // A trailing "*.*" is cut to "*" so that names without an extension also match.
      if (globPattern.endsWith("*.*")) {
        endIndex -= 2;
      }

      for (i = 0; i < endIndex; i++) {
        switch (s[i]) {
          case '*':
            r[j++] = '.';
            r[j++] = '*';
            break;
          case '?':
            r[j++] = '.';
            break;
          case '\\':
            r[j++] = '\\';
            r[j++] = '\\';
            break;
          default:
            // Regex metacharacters are escaped so they match literally.
            if ("+()^$.{}[]".indexOf(s[i]) >= 0) {
              r[j++] = '\\';
            }

            r[j++] = s[i];
            break;
        }
      }
    } else {
      for (i = 0; i < s.length; i++) {
        switch (s[i]) {
          case '*':
            // The variable k is 1 inside a bracket class, where '*' and '?' are kept literally
            // instead of becoming ".*" and ".".
            if (k == 0) {
              r[j++] = '.';
            }

            r[j++] = '*';
            break;
          case '?':
            r[j++] = (k != 0) ? '?' : '.';
            break;
          case '[':
            k = 1;
            r[j++] = s[i];

            // A leading '!' or '^' negates the class, and a leading ']' is kept as a literal
            // member.
            if (i < s.length - 1) {
              switch (s[i + 1]) {
                case '!':
                case '^':
                  r[j++] = '^';
                  i++;
                  break;
                case ']':
                  r[j++] = s[++i];
                  break;
                default:
                  break;
              }
            }

            break;
          case '\\':
            // A leading "\~" emits just the '~'.
            if ((i == 0) && (s.length > 1) && (s[1] == '~')) {
              r[j++] = s[++i];
            } else {
              r[j++] = '\\';

              // A backslash before a glob special character escapes it; any other backslash
              // matches a literal backslash.
              if ((i < s.length - 1) && ("*?[]".indexOf(s[i + 1]) >= 0)) {
                r[j++] = s[++i];
              } else {
                r[j++] = '\\';
              }
            }

            break;
          case ']':
            r[j++] = s[i];
            k = 0;
            break;
          default:
            // Every non-alphanumeric character except a range dash inside a class is escaped,
            // which keeps characters outside a class literal.
            if (!Character.isLetterOrDigit(s[i]) && !((k != 0) && (s[i] == '-'))) {
              r[j++] = '\\';
            }

            r[j++] = s[i];
            break;
        }
      }
    }

    // The pattern must match the whole name, ignoring case.
    pattern = Pattern.compile(new String(r, 0, j), Pattern.CASE_INSENSITIVE);
  }

  /**
   * Returns the string used to create this filter.
   *
   * @return the glob filespec for this filter
   */
  public String getDescription() {
    return globPattern;
  }

  /*
   * (non-Javadoc)
   *
   * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
   */
  @Override
  public boolean accept(File dir, String name) {
    return pattern.matcher(name).matches();
  }

  public DirectoryStream.Filter<Path> getFilter() {
    DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>() {
      @Override
      public boolean accept(Path entry) throws IOException {
        // Only the last name element is tested, not the full path.
        return pattern.matcher(entry.getFileName().toString()).matches();
      }
    };
    return filter;
  }
}
