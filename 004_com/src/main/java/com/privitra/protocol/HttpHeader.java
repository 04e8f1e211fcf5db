/*
 * Parses and edits the header block of an HTTP request or response. The stream constructor reads
 * CRLF-terminated lines one byte at a time into a byte buffer owned by Fields. The first line is
 * split into method, path and version, or version, status and message. The buffer is then cleared,
 * and each later line up to the blank line becomes a Field that records offsets (begin, colon,
 * end) into that buffer rather than its own text. Lookups, edits and toString all work through
 * these offsets: adding appends bytes, and removing deletes bytes and shifts every later field's
 * offsets. Helpers read and rewrite the X-Real-IP and X-Forwarded-For headers and pull single
 * values out of the Cookie header.
 */
package com.privitra.protocol;

import com.privitra.HandlerException;
import com.privitra.tools.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class HttpHeader implements GetValue {
    /**
     * Checked against the buffer position in readField, so it caps the first line by itself and
     * then all fields together, in bytes including each CRLF; being a mutable static, it is shared
     * by every instance.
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


    /**
     * Non-standard header names; of these, only HEADER_PARAM_LOCAL_BIND_ADDRESS is read in this
     * class, by getLocalBindAddr.
     */
    public static final String HEADER_PARAM_SERVER = "gw_server";
    public static final String HEADER_PARAM_PORT = "gw_port";
    public static final String HEADER_PARAM_SYMLINK = "gw_symlink";
    public static final String HEADER_PARAM_USER = "gw_user";
    public static final String HEADER_PARAM_PWD = "gw_pwd";
    public static final String HEADER_PARAM_WRK_VER = "gw_wrk_ver";
    public static final String HEADER_PARAM_LOCAL_BIND_ADDRESS = "gw_local_bind";
    public final static String ENCODING_IDENTITY = "identity";
    public final static String ENCODING_CHUNKED = "chunked";

    /**
     * Owns the byte buffer and the list of Field offsets into it; every header read or edit goes
     * through it.
     */
    private Fields fields = new Fields();



    /**
     * Compared against single bytes from the stream: the colon that splits name from value, and CR
     * (13) and LF (10) that end each line.
     */
    private final static int SEPERATOR = ':';
    private final static int RETURN = 13;
    private final static int LINE_FEED = 10;

    private String method;

    private String path;

    private String version;

    private String statusMsg;

    private int status;

    /**
     * Set only when the first line parses; while false, toString prints the response form.
     */
    private boolean request;

    private String sourceIp;

    private int    sourcePort;

    private String protocol;

    public HttpHeader() {
    }

    /**
     * If the stream ends, the first line is blank or it has fewer than two spaces, the constructor
     * returns with no first-line data and no fields; a non-numeric response status lets
     * NumberFormatException escape.
     */
    public HttpHeader(InputStream in, boolean request) throws IOException,HandlerException {
        Field field = fields.readField(in);
        if (field == null) {
            return;
        }
        String msg = field.getString();

        if (!parseFirstLine(msg, request)) {
            return;
        }

        this.request = request;
        // Drops the first line's bytes, so the buffer holds only fields and their offsets start at
        // zero.
        fields.reset();

        // Stops at the blank line, whose CRLF stays in the buffer, or at end of stream; a line
        // ending in a bare LF throws IOException.
        while ((field = fields.readField(in)) != null ){
             fields.add(field);
        }
    }

    public HttpHeader(String str, boolean request) throws IOException, HandlerException {
        this (new ByteArrayInputStream(StringUtil.toAsciiBytes(str)), request);
    }

    /**
     * Uses only the first field whose name matches ignoring case; an empty value also gives null.
     */
    public String getHeader (String key) {
        Field field = fields.find(key);
        if (field != null) {
            return field.getValueStr();
        }
        return null;
    }
    /**
     * Every matching field in list order, each with its list index; an empty list when none match.
     */
    public List<Entry> getHeaders(String key) {
        return fields.findAll(key);
    }

    /**
     * Only the first existing copy is removed and the new field goes to the end, so the header
     * changes position and any further copies remain.
     */
    public void setHeader(String key, String value) {
        fields.remove(key);
        addHeader (key, value);
    }

    public void addHeader(String key, String value) {
        fields.add(key, value);
    }

    public void addHeader(String line) {
        fields.add(line);
    }


    public void removeHeader (String key) {
        fields.remove(key);
    }


    /**
     * Takes an index such as Entry.index; it goes stale after any removal at a lower index.
     */
    public void removeHeader (int index) {
        fields.remove(index);
    }

    public String getSourceIp() {
        return sourceIp;
    }

    public void setSourceIp(String sourceIp) {
        this.sourceIp = sourceIp;
    }

    public int getSourcePort() {
        return sourcePort;
    }

    public void setSourcePort(int sourcePort) {
        this.sourcePort = sourcePort;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    private boolean parseFirstLine(String message, boolean request) {
        // The line is cut at its first two spaces and the third part keeps any further spaces, so
        // "HTTP/1.1 404 Not Found" gives status 404 and message "Not Found".
        int p1 = message.indexOf(' ');
        if (p1 == -1) {
            return false;
        }

        String s1 = message.substring(0, p1);
        int p2 = p1 + 1;
        p1 = message.indexOf(' ', p2);
        if (p1 == -1) {
            return false;
        }

        String s2 = message.substring(p2, p1);
        String s3 = message.substring(p1 + 1);

        if (request) {
            this.method = s1.toUpperCase();
            this.path = normalizePath(s2);
            this.version = s3;
        } else {
            this.version = s1.toUpperCase();
            this.status = Integer.parseInt(s2);
            this.statusMsg = s3;
        }

        return true;
    }

    /**
     * Repeats because one pass can form a new "../": "..././a" becomes "../a" after the first pass
     * and "a" after the second.
     */
    private final String normalizePath(String filePath) {
        while (filePath.indexOf("../") != -1) {
            filePath = filePath.replace("../", "");
        }
        return filePath;
    }



    /**
     * A header line held as offsets into the shared buffer: begin is its first byte, end is one
     * past its CRLF, and sepIdx is the colon, or the CR when there is none, making the whole line
     * the name with a null value.
     */
    class Field {
        int begin;
        int sepIdx;
        int end;
        ByteArrayBuffer buffer;

        Field( ByteArrayBuffer buf, int begin, int end, int sepIdx) {
            if (sepIdx == -1) {
                sepIdx = end - 2;
            }
            // The separator must follow at least one name byte and lie within the line; otherwise
            // construction throws.
            if (sepIdx > begin && sepIdx <= end) {
                this.buffer = buf;
                this.begin = begin;
                this.end = end;
                this.sepIdx = sepIdx;
            } else {
                throw new RuntimeException("SepIndex:"+sepIdx +" begin:" + begin +" end:" +end);
            }
        }

        boolean isKey(String str) {
            return buffer.equalsAsciiIgnoreCase(str, begin, sepIdx, false);
        }

        String getKey(){
            byte[] buf = buffer.getBytes(begin, sepIdx, true);
            return StringUtil.fromAsciiBytes(buf, 0, buf.length);
        }

        /**
         * Runs from just after the colon to just before the CR; "Host:" has nothing there and
         * gives null rather than an empty array.
         */
        byte[] getValue() {
            int start = sepIdx + 1;
            int finish = end -2;
            if (finish > start) {
                return buffer.getBytes(start, finish, true);
            }
            return null;
        }


        String getValueStr() {
            byte[] buf = getValue();
            if (buf != null) {
                return StringUtil.fromAsciiBytes(buf, 0, buf.length);
            }
            return null;
        }

        /**
         * Whole line without its CRLF; used for the first line, which has no name/value split.
         */
        String getString() {
            byte[] buf = buffer.getBytes(begin, end - 2, false);
            return StringUtil.fromAsciiBytes(buf, 0, buf.length);
        }


        void remove() {
            buffer.delete(begin, end);
        }

        int length() {
            return end - begin;
        }

        /**
         * Called with the negative length of a removed field for each field after it, keeping
         * offsets aligned with the shifted bytes.
         */
        void movePos(int pos) {
            begin += pos;
            end += pos;
            sepIdx += pos;
        }
    }


    /**
     * Snapshot of one matching field: its stored name, its value and its position in the field
     * list when getHeaders ran.
     */
    public class Entry {
        public String key;
        public String value;
        public int index;

        Entry(String key, String value, int index) {
            this.key = key;
            this.value = value;
            this.index = index;
        }
    }

    class Fields {
        private List<Field> fields = new ArrayList<Field>();

        private ByteArrayBuffer buf;

        private Fields() {
            this.buf = new ByteArrayBuffer(1024);
        }

        /**
         * Linear scan for the first field whose name equals key ignoring case; -1 if none.
         */
        int indexOf(String key) {
            for (int i =0,len = fields.size(); i < len; i++) {
                Field f = fields.get(i);
                if (f.isKey(key)) {
                    return i;
                }
            }
            return -1;
        }
        public void add(String key, String value) {
            add(key + ": " + value);
        }


        /**
         * A blank line is written after the new field, so the buffer keeps ending like a parsed
         * header. On an empty buffer, "Host: a" writes 11 bytes, giving begin 0, end 9 and sepIdx
         * 4; a following "X: y" finds CR LF at 7 and 8, restarts at 9 over the old blank line, and
         * gets begin 9, end 15 and sepIdx 10.
         */
        public void add (String line) {
            line = line + "\r\n" + "\r\n";

            byte[] bytes = StringUtil.toAsciiBytes(line);

            int position = buf.getPosition();
            // Steps back over the final blank line only where there is one.
            if (position == 2 || (position >= 4 && buf.get(position - 4) == RETURN && buf.get(position - 3) == LINE_FEED))
                position -= 2;
            buf.setPosition(position);
            buf.addByets(bytes);

            int begin = position;
            // Excludes the trailing blank line, so the field spans its text and one CRLF.
            int end = buf.getPosition() -2;

            // A line without a colon gives -1 here; sepIdx then lands one before begin and the
            // Field constructor throws, except at begin 0, where -1 falls back to the CR.
            int mingSepIdx = line.indexOf(SEPERATOR);

            int sepIdx = begin + mingSepIdx;

            fields.add(new Field(buf, begin, end, sepIdx));
        }

        public void add(Field field) {
            fields.add(field);
        }


        /**
         * Deletes the field's bytes, then shifts each later field back by that length; this relies
         * on list order matching buffer order. Removing a 9-byte field at begin 0 moves the next
         * field from begin 9 to 0.
         */
        public void remove (int index) {
            Field field = get(index);
            int length = field.length();
            field.remove();
            fields.remove(index);
            int size = fields.size();

            for (int i = index; i < size ; i++) {
                field = fields.get(i);
                field.movePos(-length);
            }
        }


        /**
         * Removes only the first match and does nothing when the name is absent.
         */
        public void remove (String key) {
            int index = indexOf(key);
            if (index == -1) {
                return;
            }
            remove(index);
        }

        Field find(String key) {
            int index = indexOf(key);
            if (index != -1) {
                return fields.get(index);
            }
            return null;
        }

        List<Entry> findAll(String key) {
            List<Entry> ret = new ArrayList<Entry>();
            for (int i =0,len = fields.size(); i < len; i++) {
                Field f = fields.get(i);
                if (f.isKey(key)) {
                    ret.add(new Entry(f.getKey(), f.getValueStr(), i));
                }
            }
            return ret;
        }

        int size() {
            return fields.size();
        }
        Field get(int index) {
            return fields.get(index);
        }
        /**
         * Returns a Field for the next CRLF-terminated line, or null at end of stream or on an
         * empty line; bytes read stay in the buffer in every case.
         */
        Field readField (InputStream input) throws IOException, HandlerException {
            int ch;
            int begin = buf.getPosition();
            int sepIdx = -1;
            while (buf.getPosition() < MAX_SIZE_HEADER) {
                ch = input.read();
                if (ch == -1) {
                    return null;
                }
                buf.add((byte)ch);
                if (ch == LINE_FEED) {
                    int end = buf.getPosition();
                    int chCount = end - 2;
                    if (buf.get(chCount) == RETURN) {
                        if (chCount > begin) {
                            return new Field(buf, begin, end, sepIdx);
                        } else {
                            return null;
                        }
                    }
                    throw new IOException("Line feed expected");
                }
                // Keeps the first colon after begin; a colon at begin itself is replaced by the
                // next one, while "a: b: c" splits after "a".
                if (ch == SEPERATOR && sepIdx < begin + 1) {
                    sepIdx = buf.getPosition() -1;
                }
            }
            // Reached when the buffer reaches MAX_SIZE_HEADER before a line ends.
            throw new HandlerException("Header fileds limit:"+MAX_SIZE_HEADER);
        }

        /**
         * Clears both the offsets and the buffer.
         */
        void reset() {
            fields.clear();
            buf.reset();
        }

        public byte[] getBytes() {
            return buf.getBytes();
        }
    }



    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public String getVersion() {
        return version;
    }

    public String getStatusMsg() {
        return statusMsg;
    }

    public boolean isRequest() {
        return request;
    }

    /**
     * Counts fields only; the first line is not one of them.
     */
    public int getHeaderSize() {
        return fields.size();
    }

    /**
     * Rebuilt from the parsed first-line values and each field's name and value, not from the raw
     * buffer, so each field is written as name, ": ", value, and no closing blank line is added.
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        if (request) {
            buf.append(method).append(" ").append(path).append(" ").append(version).append("\r\n");
        } else {
            buf.append(version).append(" ").append(status).append(" ").append(statusMsg).append("\r\n");
        }
        for (int i = 0, size = fields.size(); i < size; i++) {
            Field f = fields.get(i);
            buf.append(f.getKey()).append(": ").append(f.getValueStr()).append("\r\n");
        }
        return buf.toString();
    }

    private String getLastValue(String value) {
        if (value != null) {
            String[] arr = value.split(" ");
            if (arr.length > 0) {
                return arr[arr.length - 1].trim();
            }
        }
        return null;
    }

    public String getRealIP() {
        String h;
        String s = null;
        if ((h = getHeader("X-Real-IP")) != null) {
            s = getLastValue(h.trim());
        } else if ((h = getHeader("X-Forwarded-For")) != null) {
            s = h;
            String[] arr = h.split(",");
            if (arr.length > 0) {
                s = getLastValue(arr[0].trim());
            }
        }
        if (s != null) {
            // A port suffix is removed at the colon; an IPv6 literal, with more than one colon, is
            // kept whole.
            int idx = s.indexOf(':');
            if (idx > 0 && s.indexOf(':', idx + 1) == -1) {
                s = s.substring(0,idx);
            }
        }
        return s;
    }

    /**
     * Loops because removeHeader drops only the first copy; incoming values are discarded, not
     * extended, and both headers end up last in the field list.
     */
    public void addForwardHeaders() {
        while (getHeader("X-Real-IP") != null) removeHeader("X-Real-IP");
        while (getHeader("X-Forwarded-For") != null) removeHeader("X-Forwarded-For");
        addHeader("X-Real-IP", sourceIp);
        addHeader("X-Forwarded-For", sourceIp);
    }



    /**
     * Compares the first Upgrade value, lowercased and untrimmed, with "websocket".
     */
    public boolean isWebSocketUpgrade() {
        String upgrade = getHeader("Upgrade");
        if (upgrade == null) {
            return false;
        }else {
            return upgrade.toLowerCase().equals("websocket");
        }
    }

    /**
     * The field bytes held by the buffer; after parsing, the first line is not among them.
     */
    public byte[] getBytes() {
        return fields.getBytes();
    }


    public String getCookie() {
        return getHeader(HEADER_COOKIE);
    }

    public String getIfModifiedSince() {
        return getHeader(HEADER_IF_MODIFIED_SINCE);
    }

    public String getLocalBindAddr() {
        return getHeader(HEADER_PARAM_LOCAL_BIND_ADDRESS);
    }

    @Override
    public byte[] getBytes(String key) {
        Field f = fields.find(key);
        if (f != null) {
            return f.getValue();
        }
        return null;
    }

    /**
     * The name must start the cookie string or follow a ';' or a space, so asking for "id" does
     * not match inside "sid=…".
     */
    public String getCookie(String name) {
        String c = getCookie();
        if (null != c) {
            String s = name + "=";
            int st = c.indexOf(s);
            // A match at index 0 is accepted at once. The value then runs to the next ';' or the
            // end, so "a=1; id=7" with name "id" gives "7".
            while (st > 0 && c.charAt(st - 1) != ';' && c.charAt(st - 1) != ' ') {
                st = c.indexOf(s, st + 1);
            }
            if (st != -1) {
                int pos = st + s.length();
                int end = c.indexOf(';', pos);
                if (end == -1) {
                    end = c.length();
                }
                return c.substring(pos, end);
            }
        }
        return null;
    }


}
