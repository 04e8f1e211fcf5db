/*
 * Converts the Unicode text clipboard format between little-endian UTF-16 bytes and Java strings.
 * Its format id and local id are both CF_UNICODETEXT, setLocalId is ignored, and its format name
 * is empty.
 */
package com.privitra;

import com.privitra.tools.DataUtil;

import net.renvatec.utils.DataView;

/**
 * UTF-16LE 文本剪贴板格式转换。
 */
public final class Utf16Converter extends ClipboardData {

    public Utf16Converter() {
    }

    @Override
    public int getFormatId() {
        return CF_UNICODETEXT;
    }

    @Override
    public int getLocalId() {
        return CF_UNICODETEXT;
    }

    @Override
    public void setLocalId(int value) {
        // do nothing
    }

    @Override
    public String getFormatName() {
        return "";
    }

    @Override
    public ClipboardEntry parseData(DataView data, int len) {
        ClipboardEntry si = new ClipboardEntry();
        si.name = mimeTypeOf(CF_UNICODETEXT);
        byte[] temp = data.getBytes(len);
        StringBuilder sb = new StringBuilder();
        // Two bytes make one char, so an odd trailing byte is dropped. Decoding stops at the first
        // zero unit; the bytes 68 00 69 00 00 00 give "hi".
        int count = temp.length / 2;
        for (int i = 0; i < count; i++) {
            int c = DataUtil.getLittleEndian16(temp, i * 2);
            if (c == 0) {
                break;
            }
            // Each 16-bit unit is appended as one char, so surrogate pairs pass through in order.
            sb.append((char) c);
        }
        si.value = sb.toString();
        return si;
    }

    @Override
    // 编码为以零结尾的 UTF-16LE 字节
    public byte[] encodeData(String data) {
        if (data == null) {
            // A null string encodes as just the two-byte zero terminator.
            return new byte[2];
        }
        // Two bytes per char, plus two zero bytes at the end that are never written and so form
        // the terminator; "ab" gives 6 bytes.
        byte[] arr = new byte[data.length() * 2 + 2];
        for (int i = 0, count = data.length(); i < count; i++) {
            DataUtil.setLittleEndian16(arr, 2 * i, data.charAt(i));
        }
        return arr;
    }
}
