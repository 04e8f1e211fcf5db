package com.privitra.websocket.general;

/**
 * Command codes of the client protocol. The string forms are two hex digits and match the low byte
 * of the int constants with the _B suffix, for example ACTION_FILE "3A" and ACTION_FILE_B 0x3A;
 * keep both in step when adding a code.
 */
public interface SessionCommand
{
	/**
	 * Define the content of the controlling parameter. This parameter will only have effects before login, by the time
	 * login ends, the value is also dropped.
	 **/
	public static final String CTRL_REQ_PARAMS = "00";

	/**
	 * Tells that the remote desktop is ready, can start drawing. The message is exactly: "OF {}" <code>
	 *  OF 
	 * 	{
	 * 		event:"ready",
	 * 		desktopsize:"1920x1080"
	 * 	}
	 * </code>
	 */
	public static final String ACTION_READY = "0F";

	public static final String ACTION_MSG_EXT = "1A";
	public static final String ACTION_LICENSE = "1B";

	public static final String ACTION_SLOW_PATH_DATA = "30";
	public static final String ACTION_FAST_PATH_DATA = "31";

	/**
	 * Denote that this is a leading message for channel definition. The content represents super field of clipboard
	 * related action. <br>
	 * example:<br>
	 * {
	 * 	event:"clipboard",
	 * 	value:[action json]
	 * }
	 **/
	public static final String ACTION_CHANNEL_CLIPBOARD = "32";

	public static final String ACTION_INPUT_STATUS = "33";

	public static final String ACTION_DOWNLOAD = "36";

	/**
	 * Denote that this is a leading message for channel definition. The content represents super field of audio related
	 * action. <br>
	 * example:<br>
	 * {
	 * 	event:"audio",
	 * 	value:[action json]
	 * }
	 **/
	public static final String ACTION_CHANNEL_AUDIO = "37";
	/**
	 * Denote that this message is sent for session management. It is used for adding extra sessions and its join and
	 * leave.
	 **/
	public static final String ACTION_SESSION = "38";
	/**
	 * Denote that this is a leading message for channel definition. The content represents super field of rail related
	 * action. <br>
	 * example:<br>
	 * {
	 * 	event:"rail",
	 * 	value:[action json]
	 * }
	 **/

	public static final String ACTION_RAIL_CHANNEL = "39";
	public static final String ACTION_FILE = "3A";
	public static final String ACTION_FEATUER = "3B";
	public static final String ACTION_CLIENT_INPUT = "3C";
	public static final String ACTION_PLAY = "3D";
	public static final String ACTION_SYS_CMD = "3E";

	/**
	 * Denote that this is a leading message for virtual channel definition. The content represents super field of
	 * virtual channel related action. <br>
	 * example:<br>
	 * {
	 * 	event:"vcn",
	 * 	value:[action json]
	 * }
	 **/
	public static final String ACTION_VIRTUAL_CHANNEL = "3F";

	/**
	 * sub-types for ACTION_FEATUER
	 */

	public static final char CMD_RESET = '0';// Reset
	/**
	 * These single-character sub-types follow an ACTION_FEATUER message.
	 */
	public static final char CMD_SESSION_JOIN = '1';// Join share session
	public static final char CMD_SESSION_EXIT = '2';// Exit share session
	public static final char CMD_GIVE_CONTROL = '3';// Give control
	public static final char CMD_TAKEBACK_CONTROL = '4';// Take back control
	public static final char CMD_REQ_CONTROL = '5';// request control
	public static final char CMD_TOUCH_SUPPORT = '6';// touch screen enablement
	public static final char CMD_CAPABILITY_CAHNGE = '7';// notify client of the capability change
	public static final char CMD_REQ_CREDENTIAL = '8';// request user credential
	public static final char CMD_THUMBNAIL = '9';// request snapshot
	public static final char CMD_REQ_HISTORY = 'A';// request historical bitmap data.
	public static final char CMD_REQ_JOIN = 'B';// request join
	public static final char CMD_EXIT = 'C';// exit
	public static final char CMD_EXTENSION = 'D';// some custom extension
	/**
	 * sub types for CMD_EXTENSION
	 */
	public static final String CMD_EXT_LOGGEDIN = "login";
	/**
	 * Same value as ACTION_ID_B; both are the string "50".
	 */
	public final static String ACTION_ID = "50";
	/**
	 * Byte-form codes; 0x1C, 0x1D, 0x34 and 0x35 have no string counterpart here.
	 */
	public final static int ACTION_READY_B = 0x0f;
	public final static int ACTION_MSG_B = 0x1A;
	public final static int ACTION_LICENSE_B = 0x1B;
	public final static int ACTION_GATEWAY_CHANNEL_B = 0x1C;
	public final static int ACTION_CLIENT_HISTORY = 0x1D;
	public final static int ACTION_SLOW_PATH_DATA_B = 0x30;
	public final static int ACTION_FAST_PATH_DATA_B = 0x31;
	public final static int ACTION_CHANNEL_CLIPBOARD_B = 0x32;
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

	/**
	 * Defines the gateway channels.
	 */
	public static final int ACTION_DV_CHANNEL_B = 0x40;
	public static final int ACTION_MSG_CHANNEL_B = 0x41;

	/**
	 * Defines the text input channels.
	 */
	public static final int ACTION_TEXT_INPUT_SCANCODE = 0x42;
	public static final int ACTION_TEXT_INPUT_UNICODE = 0x43;
	public static final int ACTION_TEXT_INPUT_KEYBOARD_EVENT_KEY = 0x44;
	public static final int ACTION_TEXT_INPUT_VNC_KEYSYM = 0x45;
	public static final int ACTION_TEXT_INPUT_SSH = 0x46;
	public static final int ACTION_TEXT_INPUT_TELNET = 0x47;

	/**
	 * Monitoring agent
	 */
	public static final int ACTION_MONITOR_AGENT = 0x48;

	/**
	 * Control full desktop file manangement
	 */
	public static final int ACTION_FILE_OPERATION = 0x49;

	/**
	 * Control full desktop print management
	 */
	public static final int ACTION_PRINT_OPERATION = 0x4a;

	/**
	 * Sub-types for ACTION_CLIENT_HISTORY.
	 */
	public final static int CLIENT_HISTORY_REQ = 0;
	public final static int CLIENT_HISTORY_RESP = 1;

	public final static String ACTION_ID_B = "50";

	/**
	 * A tab separates fields within one message.
	 */
	public static final String SEPERATOR = "\t";
	public static final char MSG_ERROR = 'e';
	public static final char MSG_WARN = 'w';
	public static final char MSG_INFO = 'i';

	public static final String CALLBACK = "callback";

}
