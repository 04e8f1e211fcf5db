/*
 * Contract for objects exposing a list of Row or Row-subtype elements.
 */
package com.privitra;

import java.util.List;

public abstract interface RowContainer
{
  public abstract List<? extends Row> getRows();
}
