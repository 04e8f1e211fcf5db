/*
 * Saves clipboard PNG bytes as a file in cacheDir and returns an HTML img tag that points to it
 * under baseUrl; in the other direction, toClipboardBytes base64-decodes text back into image
 * bytes.
 */
package com.privitra;

import com.privitra.tools.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.UUID;
import java.util.logging.Level;

import net.renvatec.utils.DataView;

public final class PngFormat extends ClipboardFormat {
	private int mode = 0;


	@Override
	public final int getFormatId() {
		return 0xC1DE;
	}

	@Override
	public final int getCurrentFormat() {
		return mode;
	}

	@Override
	public final void setCurrentFormat(int format) {
		this.mode = format;
	}

	@Override
	public final String getFormatName() {
		return "PNG";
	}


	@Override
	public final ClipboardContent parseData(DataView view, int length) {
		if (length == 0) {
			return null;
		} else {
			ClipboardContent content = new ClipboardContent();
			// A positive copySize caps the payload, and bigger data becomes a placeholder message
			// typed as id 13, the id UnicodeTextFormat reports.
			if (copySize > 0 && length > copySize) {
				content.mimeType = this.mimeTypeOf(13);
				content.text = "Too much data, Please download instead";
				return content;
			}
			// The result is typed with the id HtmlClipboardFormat reports, since its text is an
			// img tag.
			content.mimeType = this.mimeTypeOf(49338);
			if (length > 0) {
				try {
					String fileName = UUID.randomUUID().toString() + ".png";
					OutputStream out = Files.newOutputStream(cacheDir.resolve(fileName));

					try {
						// Writes length bytes from the view's current position; on an I/O failure
						// the exception message becomes the text.
						out.write(view.getData(), view.getPosition(), length);
						content.text = (new StringBuilder()).append("<img data-sv-img=\"png\" src=\"").append(baseUrl).append(fileName).append("\">").toString();
					} finally {
						out.close();
					}
				} catch (IOException e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
					content.text = e.getMessage();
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
