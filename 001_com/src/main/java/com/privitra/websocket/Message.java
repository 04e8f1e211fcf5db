/*
 * Builds the JSON text sent as status, progress and error messages: a message holds a type, a code
 * and a text, and the static toJSON assembles the string by appending pieces in a fixed order. The
 * int-code forms become strings through String.valueOf, and the instance toJSON reuses the static
 * builder.
 */
package com.privitra.websocket;

import com.privitra.tools.JSON;

public class Message {
	public static int ERROR_LICENSE_NUMBER = 3011; // licencenumber
	public static int ERROR_EMERGENCY_LICENSE_NUMBER = 3019; // licencenumber
	public static int ERROR_EMERGENCY_LICENSE_DAYS = 3020;
	public static int ERROR_SESSIONTIMEOUT = 3012; // sesion timeout
	public static int ERROR_HAND_SHAKE = 3013;
	public static final int TYPE_INFO = 0;
	public static final int TYPE_WARN = 1;
	public static final int TYPE_ERROR = 2;// Error
	public static final int TYPE_UPDATE = 3;
	public static final int TYPE_PROGRESS = 4;
	private int type;
	private String code;
	private String msg;
	private String callback;

	public Message(int type, int code, String msg) {
		this(type, code, msg, null);
	}

	public Message(int type, String code, String msg) {
		this(type, code, msg, null);
	}

	public Message(int type, int code, String msg, String callback) {
		this(type, String.valueOf(code), msg, callback);
	}

	/**
	 * A null msg becomes an empty string, so a Message object always yields "msg":"" rather than
	 * passing null on to JSON.escape.
	 */
	public Message(int type, String code, String msg, String callback) {
		this.type = type;
		this.code = code;
		this.msg = msg;
		if (this.msg == null) {
			this.msg = "";
		}

		this.callback = callback;
	}

	public String toJSON() {
		return toJSON(this.type, this.code, this.msg, this.callback);
	}

	public static String toJSON(int type, String code, String msg) {
		return toJSON(type, code, msg, null);
	}

	public static String toJSON(int type, int code, String msg) {
		return toJSON(type, String.valueOf(code), msg, null);
	}

	/**
	 * Each append after the first value opens with the closing quote of the value before it, so
	 * the order of appends keeps the quoting balanced; for example toJSON(2, "3011", "x", null)
	 * gives {"type":2,"name":"3011","msg":"x","error":true}.
	 */
	public static String toJSON(int type, String code, String msg, String callback) {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"type\":");
		sb.append(type);
		sb.append(",\"name\":\"");
		sb.append(code);
		// The callback key appears only when a callback is given; otherwise the output goes
		// straight from name to msg.
		if (callback != null) {
			sb.append("\",\"callback\":\"");
			sb.append(callback);
		}

		sb.append("\",\"msg\":\"");
		sb.append(JSON.escape(msg));
		// 2 is TYPE_ERROR, so only error messages carry the extra error flag.
		if (type == 2) {
			sb.append("\",\"error\":true}");
		} else {
			sb.append("\"}");
		}

		return sb.toString();
	}
}
