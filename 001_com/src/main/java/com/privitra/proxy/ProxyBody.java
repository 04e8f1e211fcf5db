package com.privitra.proxy;

import com.privitra.ProtocolException;
import com.privitra.BytePattern;
import com.privitra.protocol.HttpHeader;
import com.privitra.tools.StreamReader;
import com.privitra.tools.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.output.NullOutputStream;

public class ProxyBody {
	private static final Logger logger = Logger.getLogger(ProxyBody.class.getName());
	private static final int EOL = (byte) '\n';
	private static final byte[] LINE_SEPRATOR = {'\r', '\n'};

	public static void pipeChunkedResp(InputStream in, OutputStream out, BytePattern pattern) throws IOException {
		int offset;
		// The size line, including any extension and CRLF, must fit in 48 bytes, or readLine
		// throws.
		byte[] chunkSize = new byte[48];
		byte[] chunk = new byte[4096];

		while (true) {
			if ((offset = readLine(in, chunkSize, 0)) == -1)
				return;
			
			if (offset <= 0) {
				throw new IOException("Wrong offset for chunked size");
			}

			// offset - 2 assumes the line ends in CRLF; "1a\r\n" gives offset 4, text "1a", size
			// 26.
			String strChunkSize = StringUtil.fromAsciiBytes(chunkSize, 0, offset - 2);  //exclude CRLF
			int i = strChunkSize.indexOf(';');
			if (i != -1) {
				strChunkSize = strChunkSize.substring(0, i);   //excluding extension
			}
			long dataSize = Long.parseLong(strChunkSize, 16);
			if (dataSize < 0) {
				throw new IOException("Wrong chunk size: " + strChunkSize);
			}
			// A 5000-byte chunk plus its CRLF exceeds the 4096-byte buffer, so it is streamed in
			// slices instead.
			if (dataSize + 2 > chunk.length) {
				pipeLargeChunk(in, out, chunkSize, offset, dataSize, chunk, pattern);
				continue;
			}
			// The data and its trailing CRLF are read together, which is why lengths below
			// subtract 2.
			i = (int) dataSize + 2;  //include CRLF

			StreamReader.readFully(in, chunk, 0, i);

			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("---" + new String(chunk, 0, i, "UTF-8"));
			}
			
			int j;
			if (pattern != null) {
				j = replace(chunk, i, pattern);
			} else {
				j = i;
			}
			
			// When nothing was replaced the original size line is reused as is; otherwise a new
			// hex size is written from the shortened length, minus the trailing CRLF still in the
			// buffer, and a chunk left with no data is not written.
			if (j == i) {
				out.write(chunkSize, 0, offset);
				out.write(chunk, 0, i);
			} else if (j > 2) {
				out.write(StringUtil.toAsciiBytes(Integer.toString(j - 2, 16)));
				out.write(LINE_SEPRATOR);
				out.write(chunk, 0, j);
			}
			out.flush();

			// A size of zero marks the last chunk; the two bytes read are the CRLF that ends the
			// body when no trailer fields follow.
			if (i == 2) {   //no data, last chunk
				return;
			}
		}
	}
	
	/**
	 * With no pattern, the original size line, data and CRLF are forwarded unchanged. With a
	 * pattern, each rewritten slice goes out as its own chunk with a new hex size, so the original
	 * CRLF is read and dropped.
	 */
	private static void pipeLargeChunk(InputStream in, OutputStream out, byte[] sizeLine, int sizeLineLen, long dataSize, byte[] buf, BytePattern pattern) throws IOException {
		if (pattern == null) {
			out.write(sizeLine, 0, sizeLineLen);
		}
		long remaining = dataSize;
		while (remaining > 0) {
			// With dataSize 10000 and a 4096-byte buffer, the slices are 4096, 4096 and 1808
			// bytes.
			int n = (int) Math.min(remaining, buf.length);
			StreamReader.readFully(in, buf, 0, n);
			remaining -= n;
			if (pattern == null) {
				out.write(buf, 0, n);
				continue;
			}
			int j = replace(buf, n, pattern);
			if (j > 0) {   //each part is sent as its own chunk
				out.write(StringUtil.toAsciiBytes(Integer.toString(j, 16)));
				out.write(LINE_SEPRATOR);
				out.write(buf, 0, j);
				out.write(LINE_SEPRATOR);
			}
		}
		StreamReader.readFully(in, buf, 0, 2);  //CRLF after the chunk data
		if (pattern == null) {
			out.write(buf, 0, 2);
		}
		out.flush();
	}

	private static void skipFully(InputStream in, long len) throws IOException {
		byte[] buf = new byte[(int) Math.min(len, 8192)];
		while (len > 0) {
			int n = (int) Math.min(len, buf.length);
			StreamReader.readFully(in, buf, 0, n);
			len -= n;
		}
	}

	/**
	 * Stores bytes up to and including '\n' starting at offset and returns the index after it;
	 * returns -1 if the stream ends first, even after storing some bytes.
	 */
	private static int readLine(InputStream in, byte[] input, int offset) throws IOException {
		int c;
		do {
			c = in.read();
			if (c == -1)
				return -1;

			if (offset >= input.length) {
				throw new IOException("Chunk size line too long");
			}
			input[offset++] = (byte) c;
		} while (c != EOL);

		return offset;
	}

	/**
	 * A positive size stops after that many upstream bytes, -1 reads to end of stream, and 0
	 * returns at once.
	 */
	public static final void pipeResp(InputStream in, OutputStream out, int size, BytePattern pattern) throws IOException {
		if (size == 0)   //no body
			return;

		int n = 0;

		byte[] input = new byte[8192];

		int len = input.length;
		int extra = 0;
		while ((n = in.read(input, 0, len)) >= 0) {
			if (n == 0)
				continue;

			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("---" + new String(input, 0, n, "UTF-8"));
			}

			int newLen = n;
			if (pattern != null) {
				newLen = replace(input, n, pattern);
				// Removed bytes are counted so the same number of spaces can be appended, keeping
				// the total written equal to the length already announced downstream.
				extra += n - newLen;
			}
			
			out.write(input, 0, newLen);
			out.flush();

			if (size > 0) {
				// The count uses bytes read, not bytes written. With size 10000, a full 8192-byte
				// read leaves 1808, which then limits the next read.
				size -= n;
				if (size <= 0) {//readed all
					break;
				} else if (size < len) {   //read last part
					len = size;
				}
			}
		}
		
		if (extra > 0) {
			byte[] data = new byte[extra];
			Arrays.fill(data, (byte)0x20);  //space
			out.write(data);
			out.flush();
		}
	}

	public static int getStartOfUrl(byte[] data, int pos) {
		if (pos < 2)
			return -1;
		
		pos--;   //last byte before the match
		byte c = data[pos--];
		if (c == '.') {   //www.
			if (pos < 4) {
				return -1;
			}
			if ((data[pos--] != 'w') || (data[pos--] != 'w') || (data[pos--] != 'w')) {
				return -1;
			}
			c = data[pos--];
		}
		
		if (c == '/') {
			c = data[pos--];
			if (c != '/') {
				// A backslash before the slash means the JSON-escaped form "\/\/", so the
				// remaining "\/" is stepped over.
				if (c == '\\') {
					pos = pos - 2;
				} else {
					return -1;
				}
			}
		} else if (c == 'F' || c == 'f') {
			if (data[pos] != '2')    //url-encoded slash (%2F)
				return -1;
			
			// Steps over the rest of "%2F%2F" so pos lands on the byte before it.
			pos = pos - 5;
		} else {
			return -1;
		}
		
		
		if (pos == -1) {   //protocol-relative url at the start of the data
			return 0;
		} else if (pos < -1) {
			return -1;
		}

		c = data[pos--];
		if (c != ':') {
			if (c == 'A' || c == 'a') {
				// An 'A' is taken as the end of "%3A", and the "%3" before it is skipped.
				pos = pos - 2;
			} else {
				return -1;
			}
		}
		
		if (pos < 3) {
			return -1;
		}
		
		// For "https" the 's' is the last letter, so the start is four bytes further back; for
		// "http" the 'p' was just passed, leaving three bytes before it.
		if (data[pos--] == 's') {  //https://
			return pos - 3;
		} else {
			return pos - 2;
		}

	}

	private static int replace(byte[] data, int size, BytePattern pattern) {
		int start = 0, i, j;
		byte[] text = data;
		byte[] pat = pattern.pattern;
		int pat_len = pat.length;
		
		while (start < size) {
			int end = -1;
			for (i = 0, j = start; j < size; j++) {
				byte c = text[j];
				// On a mismatch the state falls back through the failure table until the byte fits
				// or the state goes below zero.
				for (; i >= 0 && c != pat[i]; i = pattern.failure[i]);
				
				if (++i == pat_len) {
					end = j + 1;  //index after the match
					break;
				}
			}

			if (end == -1) {  //no match found
				return size;
			}
			
			int count = size - end;
			int start_pos = end - pat_len;  //start of the match
			start_pos = getStartOfUrl(data, start_pos);
			if (start_pos != -1) {
				// This equals end - start_pos, the length from the URL start through the host
				// match.
				int skip = pat_len + (end - pat_len - start_pos);
				System.arraycopy(data, end, data, start_pos, count);
				size -= skip;
				end -= skip;
			} 
			
			// The search resumes right after a kept match, or at the tail that was shifted into
			// place.
			start = end;
		}

		return size;
	}

	/**
	 * Consumes a body so the next response header on this stream starts at the right byte. It uses
	 * Content-Length first, then chunked framing, and otherwise reads until the stream ends.
	 */
	public static void skipRespBody(InputStream in, HttpHeader resp) throws IOException, ProtocolException {
		String v = resp.getHeader("Content-Length");
		if (v != null) {
			int size = Integer.parseInt(v);
			if (size < 0) {
				throw new IOException("Invalid Content-Length: " + v);
			}
			skipFully(in, size);
		} else if ("chunked".equalsIgnoreCase(resp.getHeader("Transfer-Encoding"))) {
			pipeChunkedResp(in, new NullOutputStream(), null);
		} else {
			pipeResp(in, new NullOutputStream(), -1, null);
		}
	}

	/**
	 * A missing, zero or negative Content-Length reads nothing.
	 */
	public static void skipRequestBody(InputStream in, HttpHeader req) throws IOException {
		String contentLen = req.getHeader("Content-Length");
		if (contentLen == null)
			return;

		int len = Integer.parseInt(contentLen);
		if (len <= 0) {
			return;
		}

		skipFully(in, len);
	}

	/**
	 * Collects the body in memory with no pattern and decodes it as UTF-8; without Content-Length
	 * it reads until the stream ends.
	 */
	public static String readBody(InputStream in, HttpHeader resp) throws IOException, ProtocolException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if ("chunked".equals(resp.getHeader("Transfer-Encoding"))) {
			pipeChunkedResp(in, out, null);
		} else {
			String v = resp.getHeader("Content-Length");
			int size = -1;
			if (v != null) {
				size = Integer.parseInt(v);
			}
			pipeResp(in, out, size, null);
		}
		return out.toString("UTF-8");
	}

	/**
	 * Same choice of pipe as readBody, but the bytes go straight to out without any link
	 * rewriting.
	 */
	public static void pipeBody(InputStream in, OutputStream out, HttpHeader resp) throws IOException, ProtocolException {
		if ("chunked".equals(resp.getHeader("Transfer-Encoding"))) {
			pipeChunkedResp(in, out, null);
		} else {
			String v = resp.getHeader("Content-Length");
			int size = -1;
			if (v != null) {
				size = Integer.parseInt(v);
			}
			pipeResp(in, out, size, null);
		}
	}

}
