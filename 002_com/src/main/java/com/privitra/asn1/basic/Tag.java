/*
 * Models an ASN.1 identifier octet: class in the top two bits, bit 0x20 set for constructed, and
 * the tag number in the low five bits. decode reads that octet from a DerInput and, when the low
 * bits are all set (31), reads further base-128 bytes for the number. The static constants are
 * universal tags built with the three-part constructor, which also computes encoded. equals
 * compares class, primitive flag and number but not encoded.
 */
package com.privitra.asn1.basic;

import com.privitra.DerInput;

import java.io.IOException;

public final class Tag implements Cloneable {

  public static enum TagClass {
    Universal(0),
    Application(1),
    ContextSpecific(2),
    Private(3);

    public int value;

    private TagClass(int value) {
      this.value = value;
    }
    /**
     * Returns null for any value outside 0 to 3.
     */
    public static TagClass from(int i) {
      switch (i) {
        case 0:
          return Universal;
        case 1:
          return Application;
        case 2:
          return ContextSpecific;
        case 3:
          return Private;
      }
      return null;
    }
  }

  public TagClass tagClass;
  public boolean primitive;
  public int number;

  public int encoded;

  /**
   * Leaves every field unset until decode fills them.
   */
  public Tag() {}

  private Tag(int encoded) {
    decodeHeader(encoded);
  }

  private void decodeHeader(int value) {
    encoded = value;
    // For 0x30 this gives class 0 (Universal), constructed because 0x20 is set, and number 16.
    tagClass = TagClass.from(value >> 6);
    primitive = (value & 0x20) == 0 ? true : false;
    number = (value & 0x1F);
  }

  private Tag(TagClass tagClass, boolean isPrimitive, int number) {
    this.tagClass = tagClass;
    this.primitive = isPrimitive;
    this.number = number;
    // For SEQUENCE: 0 << 6 | 0x20 | 16 = 0x30.
    this.encoded = (this.tagClass.value << 6) | (this.primitive ? 0 : 0x20) | this.number;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Tag)) {
      return false;
    }
    Tag another = (Tag) o;
    if (tagClass.value == another.tagClass.value && primitive == another.primitive && number == another.number) {
      return true;
    }
    return false;
  }

  public void decode(DerInput input) throws IOException {
    // Masking to 0..255 keeps value >> 6 within 0..3, so from finds a class.
    int value = input.readByte() & 255;
    decodeHeader(value);
    // High-tag-number form: the number follows in base-128 bytes
    if (number == 31) {
      number = 0;
      do {
        value = input.readByte();
        // Each byte adds its low seven bits and bit 7 says another follows; bytes 0x81, 0x01 give
        // 1 << 7 | 1 = 129.
        number = number << 7 | value & 127;
      }
      while ((value >> 7) != 0);
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class: ");
    sb.append(tagClass.toString());
    sb.append(" primitive: ");
    sb.append(primitive);
    sb.append(" num: ");
    sb.append(number);
    return sb.toString();
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // Rebuilds from the single encoded byte through decodeHeader.
    return new Tag(encoded);
  }

  public static final Tag BOOLEAN = new Tag(TagClass.Universal,
                                            true, 1);
  public static final Tag INTEGER = new Tag(TagClass.Universal,
                                            true, 2);
  public static final Tag BIT_STRING = new Tag(TagClass.Universal,
                                               true, 3);
  public static final Tag OCTET_STRING = new Tag(TagClass.Universal,
                                                 true, 4);
  public static final Tag NULL = new Tag(TagClass.Universal,
                                         true, 5);
  public static final Tag OBJECT_IDENTIFIER = new Tag(
      TagClass.Universal,
      true, 6);
  public static final Tag ENUMERATED = new Tag(TagClass.Universal,
      true, 10);
  public static final Tag SEQUENCE = new Tag(TagClass.Universal,
      false, 16);
  public static final Tag SET = new Tag(TagClass.Universal,
                                        false, 17);
  public static final Tag UTF8_STRING = new Tag(TagClass.Universal,
      true, 12);
  public static final Tag IA5_STRING = new Tag(TagClass.Universal,
      true, 22);
  public static final Tag UTC_TIME = new Tag(TagClass.Universal,
      true, 23);
  public static final Tag GENERALIZED_TIME = new Tag(TagClass.Universal,
      true, 24);
  public static final Tag VISIBLE_STRING = new Tag(TagClass.Universal,
      true, 26);
  public static final Tag GENERAL_STRING = new Tag(TagClass.Universal,
      true, 27);
  public static final Tag UNIVERSAL_STRING = new Tag(TagClass.Universal,
      true, 28);
  public static final Tag BMP_STRING = new Tag(TagClass.Universal,
                                               true, 30);
}
