package com.privitra.tools;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

/**
 * The Class Variable will take substitute the ${variable name} in the given
 * string.
 *
 */
public class Variable {

  /** The host name. */
  public static final String HOST_NAME;

  /** The host address. */
  public static final String HOST_ADDRESS;

  public static final String[] JDK6_CIPHER_SUITES = {
      "SSL_RSA_WITH_RC4_128_MD5",
      "SSL_RSA_WITH_RC4_128_SHA",
      "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
      "TLS_DHE_DSS_WITH_AES_128_CBC_SHA",
      "SSL_RSA_WITH_3DES_EDE_CBC_SHA",
      "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA",
      "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA",
      "SSL_RSA_WITH_DES_CBC_SHA",
      "SSL_DHE_RSA_WITH_DES_CBC_SHA",
      "SSL_DHE_DSS_WITH_DES_CBC_SHA",
      "SSL_RSA_EXPORT_WITH_RC4_40_MD5",
      "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA",
      "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA",
      "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA" };

  // add some global variables
  static {
    // Resolved once per class load; both fall back to the loopback address when the local host
    // cannot be resolved.
    String hostAddress;
    String hostName;
    try {
      InetAddress addr = InetAddress.getLocalHost();
      // Get hostname
      hostName = addr.getHostName();
      hostAddress = addr.getHostAddress();
    } catch (UnknownHostException e) {
      hostName = "127.0.0.1";
      hostAddress = "127.0.0.1";
    }
    HOST_NAME = hostName;
    HOST_ADDRESS = hostAddress;
  }

  /** The vars. */
  private Map<String, String> vars = new HashMap<>();

  /** The sequence. */
  private static int sequence = 0;

  /** The changed. */
  private boolean changed;

  /**
   * Instantiates a new variable.
   *
   * @param globalVariable
   *          the global variable
   */
  public Variable(Map<String, String> globalVariable) {
    initGlobalVars();
    // Entries from the supplied map override hostName and hostAddress when keys collide.
    vars.putAll(globalVariable);
  }

  /**
   * Inits the global vars.
   */
  private void initGlobalVars() {
    vars.put("hostName", HOST_NAME);
    vars.put("hostAddress", HOST_ADDRESS);
  }

  /**
   * Gets the var.
   *
   * @param name
   *          the name
   * @return the var
   */
  private String getVar(String name) {
    // special variable
    if ("sequence".equals(name)) {
      // Shared by all instances and not synchronized; each lookup returns the current value and
      // increments it.
      if (sequence >= Integer.MAX_VALUE) {
        sequence = 0;
      }
      name = Integer.toString(sequence++);
    } else {
      // lookup name var
      String tmp = vars.get(name);
      if (tmp == null) {
        // Unknown names are replaced by an empty string and do not set changed.
        name = "";
      } else {
        name = tmp;
        // Only a successful map lookup marks the instance changed; the sequence counter does not.
        changed = true;
      }
    }
    return name;
  }

  /**
   * Checks if is changed.
   *
   * @return true, if is changed
   */
  public boolean isChanged() {
    return changed;
  }

  /**
   * Replace.
   *
   * @param in
   *          the in
   * @return the string
   */
  public String replace(String in) {
    // For example "a${x}b" with x=1 gives "a1b"; "a${x" is copied as is because the brace is
    // unclosed.
    StringBuilder builder = new StringBuilder();

    int i = 0, start = 0, end = 0, len = in.length();
    while (i < len) {
      start = in.indexOf("${", i);

      if (start == -1) {
        builder.append(in.substring(i));
        break;
      } else if (start > i) {
        builder.append(in.substring(i, start));
      }

      // Nested placeholders are not supported; the first closing brace ends the name.
      end = in.indexOf("}", start + 2);
      if (end == -1) {
        builder.append(in.substring(start));
        break;
      }

      builder.append(getVar(in.substring(start + 2, end)));
      i = end + 1;
    }
    return builder.toString();
  }
}
