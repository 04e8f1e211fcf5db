/*
 * One padata entry: a numeric type and an optional value, deep-copied through the value's own
 * clone both on construction and in clone.
 */
package com.privitra;

public final class PaData
{
  int type;
  PaDataValue value;

  public PaData()
  {
  }

  public PaData(int type, PaDataValue value)
  {
    this.type = type;
    // A null value stays null instead of being cloned.
    if (value != null)
      this.value = ((PaDataValue)value.clone());
  }

  @Override
  public final Object clone()
  {
    PaData copy = new PaData();
    copy.type = this.type;
    if (this.value != null)
      copy.value = ((PaDataValue)this.value.clone());
    return copy;
  }
}
