/*
 * Saves clipboard metafile data as a .wmf file in cacheDir and returns an HTML img tag that points
 * to it under baseUrl; toClipboardBytes base64-decodes text back into bytes. The format id and the
 * current format are both fixed at 3.
 */
package com.privitra;

import com.privitra.tools.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.UUID;
import java.util.logging.Level;

import net.renvatec.utils.DataView;

public final class WmfFormat extends ClipboardFormat {
	@Override
	public final int getFormatId() {
		return 3;
	}

	@Override
	public final int getCurrentFormat() {
		return 3;
	}

	@Override
	public final void setCurrentFormat(int format) {
	}

	@Override
	public final String getFormatName() {
		return "";
	}

	@Override
	public final ClipboardContent parseData(DataView view, int length) {
		if (length == 0) {
			return null;
		} else {
			// end is fixed before the header reads, so the file gets length minus 12 bytes, for
			// example 88 of 100.
			int end = view.getPosition() + length;
			// skip the three 32-bit header values in front of the metafile
			view.getLittleEndian32();
			view.getLittleEndian32();
			view.getLittleEndian32();
			ClipboardContent content = new ClipboardContent();
			// The header is read before this size check, and the check still compares the full
			// length including it.
			if (copySize > 0 && length > copySize) {
				content.mimeType = this.mimeTypeOf(13);
				content.text = "Too much data, Please download instead";
				return content;
			}
			// The result is typed with the id HtmlClipboardFormat reports, since its text is an
			// img tag; an I/O failure puts the exception message in its place.
			content.mimeType = this.mimeTypeOf(49338);
			if (length > 0) {
				try {
					String fileName = UUID.randomUUID().toString() + ".wmf";
					OutputStream out = Files.newOutputStream(cacheDir.resolve(fileName));
					try {
						out.write(view.getData(), view.getPosition(), end - view.getPosition());
						content.text = new StringBuilder("<img data-sv-img=\"wmf\" src=\"")
								.append(baseUrl).append(fileName).append("\">").toString();
					} finally {
						out.close();
					}
				} catch (IOException ex) {
					logger.log(Level.SEVERE, ex.getMessage(), ex);
					content.text = ex.getMessage();
				}
			}
			return content;
		}
	}

	@Override
	public final byte[] toClipboardBytes(String text) throws IOException {
		return Base64.decode(text);
	}
}
