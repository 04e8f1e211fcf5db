package com.privitra.tools;

/**
 * Utility methods per Number Parsing.
 * 
 */
public class NumberUtil {
  /**
   * Offset subtracted from each character so '0'..'9' map to 0..9; anything else falls outside
   * that range.
   */
  private final static int ZERO = (int)'0';

  /**
   * Parses the string argument as a 32 bit integer
   * 
   * @param s
   *          String that contains a valid decimal number
   * @return the decimal number represented by the string argument
   * @throws NumberFormatException
   *           if the string does not contain a parsable integer.
   */
  public static int parseInt(String s) {
    int toret = 0;
    int sLength, off;
    boolean negative = false;

    // digits after a decimal point are ignored
    if ((sLength = s.indexOf('.')) == -1) {
      sLength = s.length();
    }
    off = 0;
    // An empty string throws StringIndexOutOfBoundsException here, not NumberFormatException.
    if (s.charAt(0) == '-') {
      negative = true;
      off = 1;
    }
    while (off < sLength) {
      int term = (int)s.charAt(off++) - ZERO;
      if (term < 0 || term > 9) {
        throw new NumberFormatException(s);
      }
      // Multiplies by ten via shifts (x*8 + x*2); values past the int range wrap silently instead
      // of throwing.
      toret = (toret << 3) + (toret << 1) + term;
    }
    // A lone "-" yields 0, since the loop body never runs.
    return negative ? -toret : toret;
  }

  /**
   * Parses the string argument as a 32 bit integer
   * 
   * @param value
   *          array of byte that contains a valid decimal number
   * @param offset
   *          starting position inside the array
   * @param end
   *          terminal position inside the array
   * @return the decimal number represented by the string argument
   * @throws NumberFormatException
   *           if the string does not contain a parsable integer.
   */
  public static int parseInt(byte[] value, final int offset, final int end) {
    int toret = 0;
    int off;
    boolean negative = false;
    off = offset;
    // Reads value[offset] even when offset equals end, so an empty range still needs a valid
    // index.
    if (value[offset] == (byte)'-') {
      negative = true;
      off = offset + 1;
    }
    while (off < end) {
      int term = (int)value[off++] - ZERO;
      if (term < 0 || term > 9) {
        // The message carries the offending digit value, not the input text.
        throw new NumberFormatException("V=" + term);
      }
      toret = (toret << 3) + (toret << 1) + term;
    }
    return negative ? -toret : toret;
  }

  /**
   * Parses the string argument as a 32 bit integer in hex.
   * 
   * @param s
   *          String that contains a valid hexadecimal number
   * @return the decimal number represented by the string argument
   * @exception NumberFormatException
   *              if the string does not contain a parsable integer.
   */
  public static int parseHexInt(String s) {
    int toret = 0;
    int term;
    int sLength = s.length(), off;
    boolean negative = false;

    off = 0;
    if (s.charAt(0) == '-') {
      negative = true;
      off = 1;
    }
    while (off < sLength) {
      // After this, '0'..'9' give 0..9 and letters give values above 9; characters below '0' are
      // rejected at once.
      term = (int)s.charAt(off++) - ZERO;
      if (term < 0) {
        throw new NumberFormatException(s);
      }
      if (term > 9) {
        // Chooses the lowercase or uppercase mapping, so 'a'/'A' become 10 and 'f'/'F' become 15;
        // anything else lands outside 10..15.
        term = term > (int)'0' ? term - ((int)'a' - ZERO - 10) : term - ((int)'A' - ZERO - 10);
        if (term < 10 || term > 15) {
          throw new NumberFormatException(s);
        }
      }
      // Each digit fills the low four bits; more than eight digits shift earlier digits out
      // without error.
      toret = (toret << 4) | term;
    }
    return negative ? -toret : toret;
  }
}
