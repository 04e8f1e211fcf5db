/*
 * Holds the list of AV pairs from a challenge's target info and picks out the server, domain and
 * DNS domain names, plus whether a timestamp pair exists. parse fills the list from a DataView,
 * and getLength and write serialize it. Both first append an end-of-list pair if the list does not
 * already end with one, so they agree on the size.
 */
package com.privitra;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.renvatec.utils.DataView;

public final class TargetInfo {
  String dnsDomainName;

  String serverName;

  String domainName;

  List<AvPair> avPairs = new ArrayList<AvPair>();

  /**
   * Null until first needed; parse sets it to TRUE on a timestamp pair, and hasTimestamp otherwise
   * fills it by searching the list.
   */
  private Boolean hasTimestampCache;

  public TargetInfo() {
    this(null);
  }

  /**
   * Copies pair references, not pair contents, and drops end-of-list pairs, so changing a pair's
   * value through the copy also changes it in other.
   */
  public TargetInfo(TargetInfo other) {
    if (other != null) {
      for (AvPair avPair : other.avPairs) {
        if (avPair.avId != AvPair.MsvAvEOL)
          avPairs.add(avPair);
      }
    }
  }

  public final boolean hasTimestamp() {
    if (hasTimestampCache == null) {
      hasTimestampCache = findPair(AvPair.MsvAvTimestamp) != null;
    }
    return hasTimestampCache;
  }

  public final void parse(DataView view) throws UnsupportedEncodingException {
    while (true) {
      AvPair avPair = AvPair.read(view);
      if (avPair.avId == AvPair.MsvAvEOL)
        break;
      avPairs.add(avPair);
      switch (avPair.avId) {
      case AvPair.MsvAvNbComputerName:
        serverName = avPair.asString();
        break;
      case AvPair.MsvAvNbDomainName:
        domainName = avPair.asString();
        break;
      case AvPair.MsvAvDnsDomainName:
        dnsDomainName = avPair.asString();
        break;
      case AvPair.MsvAvTimestamp:
        hasTimestampCache = Boolean.TRUE;
        break;

      }
    }
  }

  // makes sure the list ends with an end-of-list pair
  private void addTerminator() {
    int size = avPairs.size();
    if (!(size > 0 && avPairs.get(size - 1).avId == AvPair.MsvAvEOL))
      avPairs.add(AvPair.EMPTY);
  }

  public final int getLength() {
    addTerminator();
    int length = 0;
    int size = avPairs.size();
    for (int i = 0; i < size; i++) {
      AvPair avPair = avPairs.get(i);
      // Each pair costs a 4-byte id and length header plus its value; a 4-byte flags pair and the
      // terminator give 8 + 4 = 12.
      length += 4 + avPair.avLength;
    }

    return length;
  }

  public final void write(DataView view) {
    addTerminator();
    int i = 0;
    for (int size = avPairs.size(); i < size; i++) {
      AvPair avPair = avPairs.get(i);
      view.setLittleEndian16(avPair.avId);
      int length = avPair.avLength;
      view.setLittleEndian16(length);
      if (length > 0 && avPair.avValue != null)
        view.setBytes(avPair.avValue);
    }
  }

  private AvPair findPair(int avId) {
    for (AvPair avPair : avPairs) {
      if (avPair.avId == avId) {
        return avPair;
      }
    }

    return null;
  }

  /**
   * ORs flag into the first byte of the existing flags pair, so 0x01 with flag 2 becomes 0x03;
   * without one, it appends a new 4-byte pair with flag in byte 0.
   */
  public final void addFlags(byte flag) {
    AvPair avPair = findPair(AvPair.MsvAvFlags);

    if (avPair == null) {
      byte[] value = new byte[4];
      value[0] = flag;
      this.avPairs.add(new AvPair(AvPair.MsvAvFlags, value));
    } else {
      byte[] value = avPair.avValue;
      value[0] |= flag;
    }
  }
}
