/*
 * Maps two-digit hex character codes, as written after \' in RTF, to replacement text that is
 * either an HTML entity or a plain letter.
 */
package com.privitra;

import java.util.HashMap;

/*
 * 用于为表示特殊字符（如\'d1等）提供反射数据。 类似其他的类，key代表16进制,value代表此特殊字符的代表的字符。
 */
public final class RtfSymbolEntities {
  /**
   * Keys are lowercase, so a lookup with "D8" finds nothing.
   */
  public static final HashMap<String, String> SYMBOL_ENTITIES;

  static {
    SYMBOL_ENTITIES = new HashMap<String, String>();
    SYMBOL_ENTITIES.put("d8", "&Oslash;");
    SYMBOL_ENTITIES.put("b2", "&sup2;");
    SYMBOL_ENTITIES.put("6e", "n");
    SYMBOL_ENTITIES.put("fc", "&uuml;");
    SYMBOL_ENTITIES.put("75", "u");
    SYMBOL_ENTITIES.put("6c", "l");
  }
}
