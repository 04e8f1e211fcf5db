package com.privitra;

/**
 * One padata entry, made of a type number and an optional value.
 */
public final class PaData
{
  int type;
  PaDataValue value;

  public PaData()
  {
  }

  public PaData(int paramInt, PaDataValue paramw)
  {
    this.type = paramInt;
    // The value is cloned, so later changes to the argument do not reach this entry.
    if (paramw != null)
      this.value = ((PaDataValue)paramw.clone());
  }

  @Override
  public final Object clone()
  {
    PaData localKrbPadata = new PaData();
    localKrbPadata.type = this.type;
    // A deep copy: the value is cloned too, when present.
    if (this.value != null)
      localKrbPadata.value = ((PaDataValue)this.value.clone());
    return localKrbPadata;
  }
}
