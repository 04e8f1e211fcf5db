/*
 * Parses an HTTP start line and header block from a stream, byte by byte, and lets callers read
 * and edit the header fields. The field lines live as raw bytes in one ByteArrayBuffer owned by
 * the inner Fields list, and each Field is only a set of offsets into it. Removing a field deletes
 * its bytes and shifts the offsets of all later fields; adding one writes new bytes just before a
 * trailing blank line. getBytes therefore returns the current header fields as wire bytes, without
 * the start line.
 */
package com.privitra.protocol;

import com.privitra.ProtocolException;
import com.privitra.tools.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class HttpHeader implements GetValue {
	/**
	 * Limits the total bytes buffered by readField since the last reset; the check runs for each
	 * byte, and going past it raises ProtocolException.
	 */
	public static int MAX_SIZE_HEADER = 8192;
	public static final String HEADER_IF_MODIFIED_SINCE = "If-Modified-Since";
	public static final String HEADER_COOKIE = "Cookie";
	public static final String HEADER_HOST = "Host";
	public static final String HEADER_CONTENT_LENGTH = "Content-Length";
	public static final String HEADER_AUTHORIZATION = "Authorization";
	public static final String HEADER_REFERER = "Referer";
	public static final String HEADER_CONNECTION = "Connection";
	public static final String HEADER_ORIGION = "Origin";
	public static final String HEADER_CACHE_CONTROL = "Cache-Control";
	public static final String HEADER_CONTENT_SECURITY_POLICY = "Content-Security-Policy";
	public static final String HEADER_LOCATION = "Location";
	public static final String HEADER_CONTENT_TYPE = "Content-Type";
	public static final String HEADER_CONTENT_ENCODING = "Content-Encoding";
	public static final String HEADER_TRANSFER_ENCODING = "Transfer-Encoding";
	public static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
	public static final String HEADER_SET_COOKIE = "Set-Cookie";
	public static final String HEADER_PARAM_SERVER = "gw_server";
	public static final String HEADER_PARAM_PORT = "gw_port";
	public static final String HEADER_PARAM_SYMLINK = "gw_symlink";
	public static final String HEADER_PARAM_USER = "gw_user";
	public static final String HEADER_PARAM_PWD = "gw_pwd";
	public static final String HEADER_PARAM_WRK_VER = "gw_wrk_ver";
	public static final String HEADER_PARAM_LOCAL_BIND_ADDRESS = "gw_local_bind";
	public static final String ENCODING_IDENTITY = "identity";
	public static final String ENCODING_CHUNKED = "chunked";
	private Fields fields = new HttpHeader.Fields();
	private static final int SEPERATOR = 58;
	private static final int RETURN = 13;
	private static final int LINE_FEED = 10;
	private String method;
	private String path;
	private String version;
	private String statusMsg;
	private int status;
	private boolean request;
	private String sourceIp;
	private int sourcePort;
	private String protocol;

	public HttpHeader() {
	}

	/**
	 * Reads lines until a blank line or the end of the stream. If the start line lacks two spaces,
	 * parsing stops there and no fields are kept.
	 */
	public HttpHeader(InputStream in, boolean request) throws IOException, ProtocolException {
		HttpHeader.Field field = this.fields.readField(in);
		if (field != null) {
			if (!this.parseFirstLine(field.getString(), request)) {
				return;
			}

			this.request = request;
			// Drops the start line's bytes, so the buffer, and with it getBytes, holds only header
			// fields starting at offset 0.
			this.fields.reset();

			// On a blank line, readField has already appended that line's CRLF to the buffer;
			// Fields.add later writes over it.
			while ((field = this.fields.readField(in)) != null) {
				this.fields.add(field);
			}

		}
	}

	public HttpHeader(String header, boolean request) throws IOException, ProtocolException {
		this(new ByteArrayInputStream(StringUtil.toAsciiBytes(header)), request);
	}

	public String getHeader(String key) {
		HttpHeader.Field field = this.fields.find(key);
		return field != null ? field.getValueStr() : null;
	}

	/**
	 * Only the first field with this key is removed before the new one is appended at the end.
	 */
	public void setHeader(String key, String value) {
		this.fields.remove(key);
		this.addHeader(key, value);
	}

	public void addHeader(String key, String value) {
		this.fields.add(key, value);
	}

	public void addHeader(String line) {
		this.fields.add(line);
	}

	public void removeHeader(String key) {
		this.fields.remove(key);
	}

	public String getSourceIp() {
		return this.sourceIp;
	}

	public void setSourceIp(String sourceIp) {
		this.sourceIp = sourceIp;
	}

	public int getSourcePort() {
		return this.sourcePort;
	}

	public void setSourcePort(int sourcePort) {
		this.sourcePort = sourcePort;
	}

	public String getProtocol() {
		return this.protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	/**
	 * Splits on the first two spaces; the third part keeps any further spaces. Example response
	 * line 'HTTP/1.1 404 Not Found' gives version HTTP/1.1, status 404 and message 'Not Found'. A
	 * non-numeric status makes Integer.parseInt throw NumberFormatException.
	 */
	private boolean parseFirstLine(String line, boolean request) {
		int index = line.indexOf(32);
		if (index == -1) {
			return false;
		} else {
			String part1 = line.substring(0, index);
			++index;
			int index2 = line.indexOf(32, index);
			if (index2 == -1) {
				return false;
			} else {
				String part2 = line.substring(index, index2);
				String part3 = line.substring(index2 + 1);
				if (request) {
					this.method = part1.toUpperCase();
					this.path = part2;
					this.version = part3;
				} else {
					this.version = part1.toUpperCase();
					this.status = Integer.parseInt(part2);
					this.statusMsg = part3;
				}

				return true;
			}
		}
	}

	public int getStatus() {
		return this.status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMethod() {
		return this.method;
	}

	public String getPath() {
		return this.path;
	}

	public String getVersion() {
		return this.version;
	}

	public String getStatusMsg() {
		return this.statusMsg;
	}

	public boolean isRequest() {
		return this.request;
	}

	public int getHeaderSize() {
		return this.fields.size();
	}

	/**
	 * The list and the buffer its Fields point into must change together, or the offsets go stale.
	 */
	class Fields {
		private List<HttpHeader.Field> fields;
		private ByteArrayBuffer buf;

		private Fields() {
			this.fields = new ArrayList<>();
			this.buf = new ByteArrayBuffer(1024);
		}

		int indexOf(String key) {
			int size = this.fields.size();

			for (int i = 0; i < size; ++i) {
				if (this.fields.get(i).isKey(key)) {
					return i;
				}
			}

			return -1;
		}

		public void add(String key, String value) {
			this.add(key + ": " + value);
		}

		/**
		 * Steps back over the last two bytes, the CRLF of the closing blank line, then writes the
		 * field, its own CRLF and a new blank line. Example: buffer 'A: 1\r\n\r\n' at position 8;
		 * adding 'B: 2' writes from 6, so the field spans 6 to 12 and the position ends at 14.
		 */
		public void add(String headerField) {
			byte[] bytes = StringUtil.toAsciiBytes(headerField + "\r\n\r\n");
			int pos = Math.max(this.buf.getPosition() - 2, 0);
			this.buf.setPosition(pos);
			this.buf.addByets(bytes);
			this.fields.add(HttpHeader.this.new Field(this.buf, pos, this.buf.getPosition() - 2, pos + headerField.indexOf(58)));
		}

		public void add(HttpHeader.Field field) {
			this.fields.add(field);
		}

		/**
		 * Deletes the bytes of the first matching field, then moves every later field left by the
		 * removed length so its offsets fit the shorter buffer.
		 */
		public void remove(String key) {
			int index = this.indexOf(key);
			if (index != -1) {
				HttpHeader.Field removed = this.get(index);
				int lenRemoved = removed.length();
				removed.remove();
				this.fields.remove(index);
				int size = this.fields.size();

				for (int i = index; i < size; ++i) {
					this.fields.get(i).movePos(-lenRemoved);
				}

			}
		}

		HttpHeader.Field find(String key) {
			int index = this.indexOf(key);
			return index != -1 ? this.fields.get(index) : null;
		}

		int size() {
			return this.fields.size();
		}

		HttpHeader.Field get(int index) {
			return this.fields.get(index);
		}

		/**
		 * Returns a Field spanning one line including its CRLF, or null on a blank line or at the
		 * end of the stream. A line feed not preceded by a carriage return throws IOException.
		 */
		HttpHeader.Field readField(InputStream in) throws IOException, ProtocolException {
			// position of the first ':' in the line, -1 if none yet
			int keyEnd = -1;
			int begin = this.buf.getPosition();

			while (this.buf.getPosition() < HttpHeader.MAX_SIZE_HEADER) {
				int readed = in.read();
				if (readed == -1) {
					return null;
				}

				this.buf.add((byte) readed);
				if (readed == 10) {
					int end = this.buf.getPosition();
					if (this.buf.get(end - 2) != 13) {
						throw new IOException("Line feed expected");
					}

					return end - 2 > begin ? HttpHeader.this.new Field(this.buf, begin, end, keyEnd) : null;
				}

				// Keeps the first colon. A colon at the line's very first byte can be replaced by
				// a later one, since Field rejects a separator at begin.
				if (readed == 58 && keyEnd < begin + 1) {
					keyEnd = this.buf.getPosition() - 1;
				}
			}

			throw new ProtocolException("Header fileds limit:" + HttpHeader.MAX_SIZE_HEADER);
		}

		void reset() {
			this.fields.clear();
			this.buf.reset();
		}

		public byte[] getBytes() {
			return this.buf.getBytes();
		}
	}

	class Field {
		int begin;
		int end;
		int sepIdx;
		ByteArrayBuffer buffer;

		Field(ByteArrayBuffer bytes, int beg, int end, int keyEnd) {
			// Without a separator, the separator is placed at the CRLF, so the whole line counts
			// as the key; the start line is stored this way.
			if (keyEnd == -1) {
				keyEnd = end - 2;
			}

			if (keyEnd <= beg || keyEnd > end) {
				throw new RuntimeException("SepIndex:" + keyEnd + " begin:" + beg + " end:" + end);
			}

			this.buffer = bytes;
			this.begin = beg;
			this.end = end;
			this.sepIdx = keyEnd;
		}

		boolean isKey(String key) {
			// Compares the raw key bytes before the colon, ignoring case but not trimming, so
			// 'Host :' does not match 'Host'.
			return this.buffer.equalsAsciiIgnoreCase(key, this.begin, this.sepIdx, false);
		}

		String getKey() {
			byte[] bytes = this.buffer.getBytes(this.begin, this.sepIdx, true);
			return StringUtil.fromAsciiBytes(bytes, 0, bytes.length);
		}

		/**
		 * The value runs from after the colon to before the CRLF, with spaces trimmed. Example:
		 * 'Host: a\r\n' at 0 has separator 4 and end 9, so bytes 5 to 7, ' a', trim to 'a'.
		 * Nothing after the colon gives null.
		 */
		byte[] getValue() {
			int valueBeg = this.sepIdx + 1;
			int valueEnd = this.end - 2;
			return valueEnd > valueBeg ? this.buffer.getBytes(valueBeg, valueEnd, true) : null;
		}

		String getValueStr() {
			byte[] value = this.getValue();
			return value != null ? StringUtil.fromAsciiBytes(value, 0, value.length) : null;
		}

		String getString() {
			byte[] bytes = this.buffer.getBytes(this.begin, this.end - 2, false);
			return StringUtil.fromAsciiBytes(bytes, 0, bytes.length);
		}

		void remove() {
			this.buffer.delete(this.begin, this.end);
		}

		int length() {
			return this.end - this.begin;
		}

		/**
		 * Called after an earlier field is deleted, with a negative move.
		 */
		void movePos(int move) {
			this.begin += move;
			this.end += move;
			this.sepIdx += move;
		}
	}

	/**
	 * Lists only the header fields, one 'key: value' per line, without the start line.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		int size = this.fields.size();

		for (int i = 0; i < size; ++i) {
			HttpHeader.Field field = this.fields.get(i);
			sb.append(field.getKey());
			sb.append(": ");
			sb.append(field.getValueStr());
			sb.append("\r\n");
		}

		return sb.toString();
	}

	private String getLastValue(String str) {
		if (str != null) {
			String[] arr = str.split(" ");
			if (arr.length > 0) {
				return arr[arr.length - 1].trim();
			}
		}

		return null;
	}

	public String getRealIP() {
		String rv = null;
		String key = this.getHeader("X-Real-IP");
		if (key != null) {
			rv = this.getLastValue(key.trim());
		} else {
			key = this.getHeader("X-Forwarded-For");
			rv = key;
			if (key != null) {
				String[] parts = key.split(",");
				if (parts.length > 0) {
					rv = this.getLastValue(parts[0].trim());
				}
			}
		}

		if (rv != null) {
			int idx = rv.indexOf(58);
			if (idx > 0 && rv.indexOf(58, idx + 1) == -1) {
				rv = rv.substring(0, idx);
			}
		}

		return rv;
	}

	/**
	 * Both headers are appended without removing any existing ones, so earlier values stay as
	 * separate fields.
	 */
	public void addForwardHeaders() {
		this.addHeader("X-Real-IP", this.sourceIp);
		this.addHeader("X-Forwarded-For", this.sourceIp);
	}

	/**
	 * Exact match ignoring case; a list such as 'websocket, foo' does not count.
	 */
	public boolean isWebSocketUpgrade() {
		String value = this.getHeader("Upgrade");
		if (value == null) {
			return false;
		} else {
			value = value.toLowerCase();
			return value.equals("websocket");
		}
	}

	public byte[] getBytes() {
		return this.fields.getBytes();
	}

	public String getCookie() {
		return this.getHeader("Cookie");
	}

	public String getIfModifiedSince() {
		return this.getHeader("If-Modified-Since");
	}

	public String getLocalBindAddr() {
		return this.getHeader("gw_local_bind");
	}

	@Override
	public byte[] getBytes(String key) {
		HttpHeader.Field field = this.fields.find(key);
		return field != null ? field.getValue() : null;
	}

	/**
	 * Looks for name= at the start of the header or after ';' or a space, which skips matches
	 * inside longer names. Example 'xa=1; a=2' with name 'a': the hit at 1 follows 'x' and is
	 * skipped, the hit at 6 follows a space, so the result is '2', ending at the next ';' or at
	 * the end.
	 */
	public String getCookie(String name) {
		String cookie = this.getCookie();
		if (cookie != null) {
			name = name + "=";
			int begin = cookie.indexOf(name);
			while (begin > 0 && cookie.charAt(begin - 1) != ';' && cookie.charAt(begin - 1) != ' ') {
				begin = cookie.indexOf(name, begin + 1);
			}
			if (begin != -1) {
				begin += name.length();
				int end = cookie.indexOf(59, begin);
				if (end == -1) {
					end = cookie.length();
				}

				return cookie.substring(begin, end);
			}
		}

		return null;
	}
}
