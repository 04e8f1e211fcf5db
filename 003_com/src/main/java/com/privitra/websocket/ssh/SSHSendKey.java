/*
 * Translates client key events into the bytes a remote terminal expects: control characters, ASCII
 * text, and escape sequences (ESC O x for arrows and F1-F10, ESC [ n ~ for paging, Home, End and
 * Delete). One overload takes scan-code-style numbers, the other key codes plus ctrl and shift
 * flags.
 */
package com.privitra.websocket.ssh;

public class SSHSendKey {
	/**
	 * These public static arrays are returned by reference from getSendKey, so writing into a
	 * returned array changes it for every later key press.
	 */
	public static byte[] ENTER = { 0x0d };
	public static byte[] UP = { 0x1b, 0x4f, 0x41 };
	public static byte[] DOWN = { 0x1b, 0x4f, 0x42 };
	public static byte[] RIGHT = { 0x1b, 0x4f, 0x43 };
	public static byte[] LEFT = { 0x1b, 0x4f, 0x44 };

	public static byte[] F1 = { 0x1b, 0x4f, 0x50 };
	public static byte[] F2 = { 0x1b, 0x4f, 0x51 };
	public static byte[] F3 = { 0x1b, 0x4f, 0x52 };
	public static byte[] F4 = { 0x1b, 0x4f, 0x53 };
	public static byte[] F5 = { 0x1b, 0x4f, 0x74 };
	public static byte[] F6 = { 0x1b, 0x4f, 0x75 };
	public static byte[] F7 = { 0x1b, 0x4f, 0x76 };
	public static byte[] F8 = { 0x1b, 0x4f, 0x49 };
	public static byte[] F9 = { 0x1b, 0x4f, 0x77 };
	public static byte[] F10 = { 0x1b, 0x4f, 0x78 };

	public static byte[] Tab = { 0x09 };

	public static byte[] PageUp = { 0x1b, 0x5b, 0x35, 0x7e };
	public static byte[] PageDn = { 0x1b, 0x5b, 0x36, 0x7e };
	public static byte[] Home = { 0x1b, 0x5b, 0x31, 0x7e };
	public static byte[] End = { 0x1b, 0x5b, 0x34, 0x7e };
	public static byte[] Delete = { 0x1b, 0x5b, 0x33, 0x7e };

	/**
	 * Indexed by digit code minus 48: ShiftNum holds the shifted symbol on each digit key, so
	 * index 0 is ')' and index 1 is '!'; Num holds the digits.
	 */
	public static byte[] ShiftNum = { 0x29, 0x21, 0x40, 0x23, 0x24, 0x25, 0x5e, 0x26, 0x2a, 0x28 };
	public static byte[] Num = { 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39 };

	/**
	 * Returns null for modifier keys, a new one-byte array for backspace, delete and space, a
	 * shared array for fixed sequences, and otherwise the code cut to one byte, e.g. 65 becomes
	 * 0x41.
	 */
	public static byte[] getSendKey(int keycode){
		byte[] data = null;
		switch(keycode){
			case 14:    	//backspace
				data = new byte[1];
				data[0] = (byte)8;
				break;
			case 15:    	//tab
				data = Tab;
				break;
			case 28:    	//enter
				data = ENTER;
				break;
			case 29:    //ctrl
			case 42:    //shift
			case 56:    //alt
			case 58:    //caps lock		
				break;
			case 46:    	//delete
				data = new byte[1];
				data[0] = (byte)127;
				break;
			case 57:    	//space
				data = new byte[1];
				data[0] = (byte)32;
				break;
			case 59:    //F1
				data = F1;
				break;
			case 60:
				data = F2;
				break;
			case 61:
				data = F3;
				break;
			case 62:
				data = F4;
				break;
			case 63:
				data = F5;
				break;
			case 64:
				data = F6;
				break;
			case 65:
				data = F7;
				break;
			case 66:
				data = F8;
				break;
			case 67:
				data = F9;
				break;
			case 68:
				data = F10;
				break;
			case 199:
				data = Home;
				break;
			case 200:
				data = UP;
				break;
			case 201:
				data = PageUp;
				break;
			case 203:
				data = LEFT;
				break;
			case 205:
				data = RIGHT;
				break;
			case 207:
				data = End;
				break;
			case 208:
				data = DOWN;
				break;
			case 209:
				data = PageDn;
				break;
			case 211:
				data = Delete;
				break;
			default:	
				data = new byte[1];
				data[0] = (byte)keycode;
				break;
		}
		return data;
	}
	
	/**
	 * Always returns a new one-byte array; with ctrl set, a code missing from the ctrl table
	 * leaves that byte at 0.
	 */
	public static byte[] getSendKey(int keycode, boolean ctrl, boolean shift){
		byte[] data = new byte[1];
		if(ctrl){
			// Each ctrl entry is the letter code minus 64, e.g. 67 ('C') gives 0x03 and 76 ('L')
			// gives 0x0c.
			switch(keycode){
			case 67:				
				data[0] = 0x03;
				break;
			case 71:
				data[0] = 0x07;
				break;
			case 74:
				data[0] = 0x0a;
				break;
			case 75:	
				data[0] = 0x0b;
				break;
			case 76:
				data[0] = 0x0c;
				break;
			case 79:	
				data[0] = 0x0f;
				break;
			case 80:	
				data[0] = 0x10;
				break;
			case 82:	
				data[0] = 0x12;
				break;
			case 84:	
				data[0] = 0x14;
				break;
			case 85:
				data[0] = 0x15;
				break;
			case 86:
				data[0] = 0x16;
				break;
			case 87:
				data[0] = 0x17;
				break;
			case 88:
				data[0] = 0x18;
				break;
			case 89:
				data[0] = 0x19;
				break;
			}
		}else{
			switch(keycode){
			// Punctuation codes pick the shifted or unshifted ASCII character; the numpad
			// operators 106-110 ignore shift.
			case 186:
				data[0] = shift ? ((byte)58):((byte)59);
				break;
			case 187:	//=/+
				data[0] = shift ? ((byte)43):((byte)61);
				break;
			case 188:	//,/<
				data[0] = shift ? ((byte)60):((byte)44);
				break;
			case 189:	//-/_
				data[0] = shift ? ((byte)95):((byte)45);
				break;
			case 190:	//./>
				data[0] = shift ? ((byte)62):((byte)46);
				break;
			case 191:	// //?
				data[0] = shift ? ((byte)63):((byte)47);
				break;
			case 192:	//`/~
				data[0] = shift ? ((byte)126):((byte)96);
				break;
			case 219:	//[/{
				data[0] = shift ? ((byte)123):((byte)91);
				break;
			case 220:	//\/|
				data[0] = shift ? ((byte)124):((byte)92);
				break;
			case 221:	//]/}
				data[0] = shift ? ((byte)125):((byte)93);
				break;
			case 222:  	//'/"
				data[0] = shift ? ((byte)34):((byte)39);
				break;		
			case 106:  	//*
				data[0] = ((byte)42);
				break;
			case 107:  	//+
				data[0] = ((byte)43);
				break;
			case 109:  	//-
				data[0] = ((byte)(45));
				break;
			case 110:  	//.
				data[0] = ((byte)(46));
				break;
			default	:
				// Digit row: 49 gives ShiftNum[1], '!', with shift and Num[1], '1', without.
				if(keycode <= 57 && keycode >= 48){
					data[0] = shift ? ShiftNum[keycode - 48]:Num[keycode - 48];
				}else if(keycode == 32){
					data[0] = ((byte)32);
				}else if(keycode <= 105 && keycode >= 96){
					data[0] = ((byte)(keycode - 48));
				}else{
					// Remaining codes are treated as letters: shift sends the code unchanged
					// (uppercase ASCII), otherwise adding 32 gives lowercase, e.g. 65 becomes 97,
					// 'a'.
					data[0] = shift ? ((byte)keycode):((byte)(keycode + 32));
				}
				break;
			}
		}
		return data;
	}
}
