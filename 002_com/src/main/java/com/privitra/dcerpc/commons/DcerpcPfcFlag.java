package com.privitra.dcerpc.commons;

import com.privitra.BitFlag;

/**
 * Objects of this class are flags that are contained in the Dcerpc Header
 * packet. They represent the field pfc_flags
 */
public enum DcerpcPfcFlag implements BitFlag<DcerpcPfcFlag> {
  /**
   * Values are single bits combined by OR, so a PDU that is both first and last fragment carries
   * 3. No constant uses 8.
   */
  FIRST_FRAGMENT(1),
  LAST_FRAGMENT(2),
  PENDING_CANCEL(4),
  CONCURRENT_MULTIPLEXING(16),
  DID_NOT_EXECUTE(32),
  MAYBE(64),
  OBJECT_UUID(128);

  /**
   * Value of this flag
   */
  private long value;

  /**
   * Private constructor
   * 
   * @param value value of the flag
   */
  private DcerpcPfcFlag(long value) {
    this.value = value;
  }

  @Override
  public long getLongValue() {
    return this.value;
  }
}
