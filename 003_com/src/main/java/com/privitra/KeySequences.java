/*
 * Turns keyboard input into the bytes sent to a character terminal. getScancodeBytes maps key
 * scancodes to fixed multi-byte sequences or single bytes. getCharBytes maps a key code plus Ctrl
 * and Shift state to exactly one byte. The sequences are shared static arrays, so the same
 * instance comes back on every call, and changing one changes every later result for that key.
 */
package com.privitra;

public final class KeySequences
{
    /**
     * The multi-byte sequences all begin with 27; arrow and edit keys continue with 91, while
     * function keys and the other O-prefixed keys continue with 79.
     */
    private static byte[] CRLF;
    private static byte[] ARROW_UP;
    private static byte[] ARROW_DOWN;
    private static byte[] ARROW_RIGHT;
    private static byte[] ARROW_LEFT;
    private static byte[] F1;
    private static byte[] F2;
    private static byte[] F3;
    private static byte[] F4;
    private static byte[] F5;
    private static byte[] F6;
    private static byte[] F7;
    private static byte[] ESC_O_I;
    private static byte[] KEYPAD_7;
    private static byte[] KEYPAD_8;
    private static byte[] TAB;
    private static byte[] BACKSPACE;
    private static byte[] PAGE_UP;
    private static byte[] PAGE_DOWN;
    private static byte[] HOME;
    private static byte[] END;
    private static byte[] DELETE;
    /**
     * SHIFTED_DIGITS and DIGITS are indexed by a key code's offset from 48, so index 0 serves key
     * code 48 and index 9 serves key code 57.
     */
    private static byte[] SHIFTED_DIGITS;
    private static byte[] DIGITS;
    
    static {
        KeySequences.CRLF = new byte[] { 13, 10 };
        KeySequences.ARROW_UP = new byte[] { 27, 91, 65 };
        KeySequences.ARROW_DOWN = new byte[] { 27, 91, 66 };
        KeySequences.ARROW_RIGHT = new byte[] { 27, 91, 67 };
        KeySequences.ARROW_LEFT = new byte[] { 27, 91, 68 };
        KeySequences.F1 = new byte[] { 27, 79, 80 };
        KeySequences.F2 = new byte[] { 27, 79, 81 };
        KeySequences.F3 = new byte[] { 27, 79, 82 };
        KeySequences.F4 = new byte[] { 27, 79, 83 };
        KeySequences.F5 = new byte[] { 27, 79, 116 };
        KeySequences.F6 = new byte[] { 27, 79, 117 };
        KeySequences.F7 = new byte[] { 27, 79, 118 };
        KeySequences.ESC_O_I = new byte[] { 27, 79, 73 };
        KeySequences.KEYPAD_7 = new byte[] { 27, 79, 119 };
        KeySequences.KEYPAD_8 = new byte[] { 27, 79, 120 };
        KeySequences.TAB = new byte[] { 9 };
        KeySequences.BACKSPACE = new byte[] { 8 };
        KeySequences.PAGE_UP = new byte[] { 27, 91, 53, 126 };
        KeySequences.PAGE_DOWN = new byte[] { 27, 91, 54, 126 };
        KeySequences.HOME = new byte[] { 27, 91, 49, 126 };
        KeySequences.END = new byte[] { 27, 91, 52, 126 };
        KeySequences.DELETE = new byte[] { 27, 91, 51, 126 };
        KeySequences.SHIFTED_DIGITS = new byte[] { 41, 33, 64, 35, 36, 37, 94, 38, 42, 40 };
        KeySequences.DIGITS = new byte[] { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57 };
    }
    
    /**
     * Returns null for four modifier-like codes, a fresh one-byte array of 127 for 46, and a
     * shared table for the other mapped codes. Any other code gives a fresh array holding the
     * scancode's low byte, so 30 gives {30} and 300 gives {44}.
     */
    public static byte[] getScancodeBytes(final int scancode) {
        byte[] buffer = null;
        switch (scancode) {
            // A null return for these codes means no bytes at all, unlike the default branch,
            // which always yields one byte.
            case 29:
            case 42:
            case 56:
            case 58: {
                break;
            }
            case 28: {
                buffer = KeySequences.CRLF;
                break;
            }
            case 15: {
                buffer = KeySequences.TAB;
                break;
            }
            case 14: {
                buffer = KeySequences.BACKSPACE;
                break;
            }
            // Unlike the table entries, this array is newly allocated on every call.
            case 46: {
                (buffer = new byte[1])[0] = 127;
                break;
            }
            case 200: {
                buffer = KeySequences.ARROW_UP;
                break;
            }
            case 208: {
                buffer = KeySequences.ARROW_DOWN;
                break;
            }
            case 205: {
                buffer = KeySequences.ARROW_RIGHT;
                break;
            }
            case 203: {
                buffer = KeySequences.ARROW_LEFT;
                break;
            }
            case 59: {
                buffer = KeySequences.F1;
                break;
            }
            case 60: {
                buffer = KeySequences.F2;
                break;
            }
            case 61: {
                buffer = KeySequences.F3;
                break;
            }
            case 62: {
                buffer = KeySequences.F4;
                break;
            }
            case 63: {
                buffer = KeySequences.F5;
                break;
            }
            case 64: {
                buffer = KeySequences.F6;
                break;
            }
            case 65: {
                buffer = KeySequences.F7;
                break;
            }
            case 66: {
                buffer = KeySequences.ESC_O_I;
                break;
            }
            case 67: {
                buffer = KeySequences.KEYPAD_7;
                break;
            }
            case 68: {
                buffer = KeySequences.KEYPAD_8;
                break;
            }
            case 201: {
                buffer = KeySequences.PAGE_UP;
                break;
            }
            case 209: {
                buffer = KeySequences.PAGE_DOWN;
                break;
            }
            case 199: {
                buffer = KeySequences.HOME;
                break;
            }
            case 207: {
                buffer = KeySequences.END;
                break;
            }
            case 211: {
                buffer = KeySequences.DELETE;
                break;
            }
            // The cast keeps only the low eight bits, so scancodes above 255 wrap around.
            default: {
                (buffer = new byte[1])[0] = (byte)scancode;
                break;
            }
        }
        return buffer;
    }
    
    /**
     * Always returns a new one-byte array. With ctrl set, shift is ignored and each listed code
     * maps to the code minus 64, so 67 gives 3 and 76 gives 12. Without ctrl, punctuation codes
     * choose between two bytes by shift, keypad operator codes give fixed bytes and digit codes
     * use the tables. Everything else is handled as a letter.
     */
    public static byte[] getCharBytes(final int charCode, final boolean ctrl, final boolean shift) {
        final byte[] buffer = new byte[1];
        byte b = 0;
        if (ctrl) {
            switch (charCode) {
                case 67: {
                    b = 3;
                    break;
                }
                case 80: {
                    b = 16;
                    break;
                }
                case 75: {
                    b = 11;
                    break;
                }
                case 85: {
                    b = 21;
                    break;
                }
                case 79: {
                    b = 15;
                    break;
                }
                case 74: {
                    b = 10;
                    break;
                }
                case 71: {
                    b = 7;
                    break;
                }
                case 87: {
                    b = 23;
                    break;
                }
                case 88: {
                    b = 24;
                    break;
                }
                case 84: {
                    b = 20;
                    break;
                }
                case 89: {
                    b = 25;
                    break;
                }
                case 86: {
                    b = 22;
                    break;
                }
                case 82: {
                    b = 18;
                    break;
                }
                case 76: {
                    b = 12;
                    break;
                }
            }
            // Unlisted codes leave b at 0, so Ctrl with an unmapped key returns {0} rather than
            // null.
            buffer[0] = b;
            return buffer;
        }
        switch (charCode) {
            // Each of these cases yields the shifted byte when shift is set, e.g. 189 gives 95
            // shifted and 45 plain.
            case 192: {
                b = (byte)(shift ? 126 : 96);
                break;
            }
            case 189: {
                b = (byte)(shift ? 95 : 45);
                break;
            }
            case 187: {
                b = (byte)(shift ? 43 : 61);
                break;
            }
            case 219: {
                b = (byte)(shift ? 123 : 91);
                break;
            }
            case 221: {
                b = (byte)(shift ? 125 : 93);
                break;
            }
            case 220: {
                b = (byte)(shift ? 124 : 92);
                break;
            }
            case 186: {
                b = (byte)(shift ? 58 : 59);
                break;
            }
            case 222: {
                b = (byte)(shift ? 34 : 39);
                break;
            }
            case 188: {
                b = (byte)(shift ? 60 : 44);
                break;
            }
            case 190: {
                b = (byte)(shift ? 62 : 46);
                break;
            }
            case 191: {
                b = (byte)(shift ? 63 : 47);
                break;
            }
            // Codes 106, 107, 109 and 110 give the same byte whether or not shift is held.
            case 107: {
                b = 43;
                break;
            }
            case 109: {
                b = 45;
                break;
            }
            case 110: {
                b = 46;
                break;
            }
            case 106: {
                b = 42;
                break;
            }
            default: {
                if (charCode <= 57 && charCode >= 48) {
                    // Subtracting 48 gives the table index: 51 with shift reads SHIFTED_DIGITS[3],
                    // which is 35, and without shift DIGITS[3], which is 51.
                    b = shift ? KeySequences.SHIFTED_DIGITS[charCode - 48] : KeySequences.DIGITS[charCode - 48];
                    break;
                }
                // Space passes through unchanged regardless of shift.
                if (charCode == 32) {
                    b = 32;
                    break;
                }
                // numeric keypad digits
                if (charCode <= 105 && charCode >= 96) {
                    // This maps 96..105 onto 48..57, so 101 gives 53, the same byte as DIGITS[5],
                    // with shift ignored.
                    b = (byte)(charCode - 48);
                    break;
                }
                // Remaining codes are treated as upper-case letters: 65 stays 65 with shift and
                // becomes 97 without it. Codes not matched above, such as 112, also take this
                // path, and 112 + 32 truncated to a byte is -112.
                b = (byte)(shift ? charCode : (charCode + 32));
                break;
            }
        }
        buffer[0] = b;
        return buffer;
    }
}
