/*
 * Integer codes for messages sent to clients: informational codes 0 to 7 under INFO_MAX (2999) and
 * error codes from 3000 under ERROR_MAX (5999). Three error codes are taken from Message so that
 * both classes share the same values. Every field is public static but not final.
 */
package com.privitra.gateway.client;

import com.privitra.websocket.Message;

public class Information {

	//information definitions
	public static int INFO_MAX = 2999;
	public static int ERROR_MAX = 5999;
	public static int INFO_APP_CHANGED = 0;
	public static int INFO_LICENSE_EXPIRE = 1;
	public static int INFO_LOGIN = 2;
	public static int INFO_DISCONNCT = 3;
	public static int INFO_CONTRL_REFUSED = 4;
	public static int INFO_NOTIFY = 5;
	public static int INFO_JOIN_REFUSED = 6;
	public static int INFO_WRONG_PWD = 7;
	//Error definitions
	public static int ERROR_INVALID_USER = 3000;
	public static int ERROR_ACCESS_RIGHT = 3001;
	public static int ERROR_PDF_GENERATE = 3002;
	public static int ERROR_PDF_CONVERTOR = 3003;
	public static int ERROR_UNKNOW_HOST = 3004;
	public static int ERROR_GENERAL = 3005;
	public static int ERROR_AUTH = 3006;
	public static int ERROR_FILE_NOT_FOUND = 3007;
	public static int ERROR_FILE_PLAY = 3008;
	public static int ERROR_LOCAL_HOST_ONLY = 3009;
	public static int ERROR_SESSION_NOT_FOUND = 3010;
	/**
	 * Bound to Message's value, so code that uses either name sees the same number.
	 */
	public static int ERROR_LICENSE_NUMBER = Message.ERROR_LICENSE_NUMBER;
	public static int ERROR_SESSIONTIMEOUT = Message.ERROR_SESSIONTIMEOUT;
	public static int ERROR_HAND_SHAKE = Message.ERROR_HAND_SHAKE;
	public static int ERROR_INVALID_SYMLINK = 3014;
	public static int ERROR_WRONG_SYMLINK_PWD = 3015;
	public static int ERROR_NO_SPACE = 3016;
	public static int ERROR_CONNECTION_REFUSED = 3017;
}
