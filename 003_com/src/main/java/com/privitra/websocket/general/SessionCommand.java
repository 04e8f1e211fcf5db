/*
 * Shared protocol constants for the session websocket: two-character hex action codes as strings,
 * matching integer codes with a _B suffix, single-character system command codes, message severity
 * letters, a field separator and a callback name. DataProcessor builds join and exit notices as
 * ACTION_SYS_CMD followed by CMD_SESSION_JOIN or CMD_SESSION_EXIT and the session JSON.
 */
package com.privitra.websocket.general;

public interface SessionCommand {
	public static final String CTRL_REQ_PARAMS = "00";

	/**
	 * Where both forms exist, the string code is the hex spelling of the _B integer, such as "3E"
	 * and 0x3E, so the two must be changed together.
	 */
	public static final String ACTION_READY = "0F";
	public static final String ACTION_MSG_EXT = "1A";
	public static final String ACTION_LICENSE = "1B";
	public static final String ACTION_SLOW_PATH_DATA = "30";
	public static final String ACTION_FAST_PATH_DATA = "31";
	public static final String ACTION_CHANNEL_CLIPBOARD = "32";
	public static final String ACTION_INPUT_STATUS = "33";
	public static final String ACTION_DOWNLOAD = "36";
	public static final String ACTION_CHANNEL_AUDIO = "37";
	public static final String ACTION_SESSION = "38";
	public static final String ACTION_RAIL_CHANNEL = "39";
	public static final String ACTION_FILE = "3A";
	public static final String ACTION_FEATUER = "3B";
	public static final String ACTION_CLIENT_INPUT = "3C";
	public static final String ACTION_PLAY = "3D";
	public static final String ACTION_SYS_CMD = "3E";
	public static final String ACTION_VIRTUAL_CHANNEL = "3F";

	/**
	 * Command characters are appended directly after ACTION_SYS_CMD; as chars they concatenate as
	 * one character each, so a join notice starts with "3E1".
	 */
	public static final char CMD_RESET = '0';
	public static final char CMD_SESSION_JOIN = '1';
	public static final char CMD_SESSION_EXIT = '2';
	public static final char CMD_GIVE_CONTROL = '3';
	public static final char CMD_TAKEBACK_CONTROL = '4';
	public static final char CMD_REQ_CONTROL = '5';
	public static final char CMD_TOUCH_SUPPORT = '6';
	public static final char CMD_CAPABILITY_CAHNGE = '7';
	public static final char CMD_REQ_CREDENTIAL = '8';
	public static final char CMD_THUMBNAIL = '9';
	public static final char CMD_REQ_HISTORY = 'A';
	public static final char CMD_REQ_JOIN = 'B';

	public static final String ACTION_ID = "50";

	public static final int ACTION_READY_B = 0x0F;
	public static final int ACTION_MSG_B = 0x1A;
	public static final int ACTION_LICENSE_B = 0x1B;
	public static final int ACTION_GATEWAY_CHANNEL_B = 0x1C;

	public static final int ACTION_SLOW_PATH_DATA_B = 0x30;
	public static final int ACTION_FAST_PATH_DATA_B = 0x31;
	public static final int ACTION_CHANNEL_CLIPBOARD_B = 0x32;
	public static final int ACTION_INPUT_STATUS_B = 0x33;
	public static final int ACTION_CACHE_REQ_B = 0x34;
	public static final int ACTION_CACHE_RESP_B = 0x35;
	public static final int ACTION_DOWNLOAD_B = 0x36;
	public static final int ACTION_CHANNEL_AUDIO_B = 0x37;
	public static final int ACTION_SESSION_B = 0x38;
	public static final int ACTION_RAIL_CHANNEL_B = 0x39;
	public static final int ACTION_FILE_B = 0x3A;
	public static final int ACTION_FEATUER_B = 0x3B;
	public static final int ACTION_CLIENT_INPUT_B = 0x3C;
	public static final int ACTION_PLAY_B = 0x3D;
	public static final int ACTION_SYS_CMD_B = 0x3E;
	public static final int ACTION_VIRTUAL_CHANNEL_B = 0x3F;
	public static final int ACTION_DV_CHANNEL_B = 0x40;

	/**
	 * Unlike the other _B constants this one is a string, with the same value as ACTION_ID.
	 */
	public static final String ACTION_ID_B = "50";

	public static final String SEPERATOR = "\t";

	public static final char MSG_ERROR = 'e';
	public static final char MSG_WARN = 'w';
	public static final char MSG_INFO = 'i';
	
	public static final String CALLBACK = "callback";

}
