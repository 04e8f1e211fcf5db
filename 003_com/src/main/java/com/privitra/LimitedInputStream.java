/*
 * Base for streams that wrap another stream whose byte limit is known; LengthUtil reads that limit
 * as a size bound.
 */
package com.privitra;

import java.io.InputStream;

/**
 * stream that knows the limit
 * of the structure being parsed.
 */
abstract class LimitedInputStream extends InputStream
{
  protected final InputStream stream;
  private int limit;
  
  LimitedInputStream(
    InputStream stream,
    int     limit)
  {
      this.stream = stream;
      this.limit = limit;
  }

  int getLimit() {
  	return limit;
  }

  /**
   * When the wrapped stream is an IndefiniteLengthStream, it is marked indefinite so that it also
   * checks for the end marker.
   */
  protected final void propagateIndefinite() {
  	if (stream instanceof IndefiniteLengthStream)
  		((IndefiniteLengthStream)stream).setIndefinite(true);
  }
}
