/*
 * Holds a clipboard item's MIME type, text and raw bytes; the two-argument constructor sets only
 * type and text, leaving data null.
 */
package com.privitra;

public final class ClipboardContent
{
  public String mimeType;
  public String text;
  public byte data[];

  public ClipboardContent()
  {
  }

  public ClipboardContent(String mimeType, String text)
  {
    this.mimeType = mimeType;
    this.text = text;
  }

  public final String getText() { return this.text; }

  /**
   * MIME type and text joined by ';', for example "text/plain;hello".
   */
  public final String toKey() { return this.mimeType + ';' + this.text; }

}
