/*
 * Converts clipboard RTF to HTML and outgoing text to RTF. parseData trims trailing zero bytes and
 * reads the rest as Cp1252; if it starts with {\rtf, RtfGroupSplitter splits it, font, colour and
 * default tables are filled from its control words, and RtfHtmlConverter renders the lines. Any
 * other payload is read as UTF-16LE plain text. toClipboardBytes leaves RTF as it is, converts
 * marked or body HTML with HtmlToRtf, embeds base64 PNG text as a picture, escapes anything else,
 * and ends the bytes with a zero.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.tools.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.logging.Level;

import net.renvatec.utils.DataView;

public final class RtfFormat extends ClipboardFormat {
	/**
	 * Stores the last setCurrentFormat value, 0 until then; the class does not read it otherwise.
	 */
	private int mode;

	@Override
	public final int getFormatId() {
		return 49386;
	}

	@Override
	public final int getCurrentFormat() {
		return mode;
	}

	@Override
	public final void setCurrentFormat(int format) {
		mode = format;
	}

	@Override
	public final String getFormatName() {
		return "Rich Text Format";
	}

	/**
	 * Null, or text that does not begin with {\rtf, counts as not RTF.
	 */
	private static boolean isRtf(String text) {
		return text != null && text.length() > 4 && text.startsWith("{\\rtf");
	}

	@Override
	public final ClipboardContent parseData(DataView view, int length) {
		if (length == 0) {
			return null;
		} else {
			ClipboardContent content = new ClipboardContent();
			// A copySize of 0 or less turns the limit off; larger payloads get a placeholder
			// message typed as id 13.
			if (copySize > 0 && length > copySize) {
				content.mimeType = this.mimeTypeOf(13);
				content.text = "Too much data, Please download instead";
				return content;
			} else {
				String text = null;
				try {
					int position = view.getPosition();
					int trimmedLength = length;

					// trailing zero bytes are not part of the text
					int index;
					// For the bytes 'A',0,'B',0,0,0 with length 6, the last three zeros are
					// dropped and 3 is left; the byte at position is never checked, so at least
					// one byte stays.
					for(index = position + length - 1; index > position && view.getData()[index] == 0; --index) {
						--trimmedLength;
					}

					if (isRtf(text = new String(view.getData(), position, trimmedLength, "Cp1252"))) {
						// Both branches run the same conversion, and the second one only logs the
						// raw RTF first.
						if (!logger.isLoggable(Level.FINE)) {
                            RtfGroupSplitter parser = new RtfGroupSplitter();
                            // The converter is built on the web root and the relative
                            // ".disposable/" directory, which is created first if it does not
                            // exist.
                            File fpath = Config.getInstance().getWWWRoot().toFile();
                            String dpath = ".disposable/";
                            File myhome = fpath;
                            BufferedReader rin = new BufferedReader(new StringReader(text));

                            File dir;
                            if (!(dir = new File(dpath)).exists()) {
                                dir.mkdirs();
                            }

                            // parse must run first, because it fills controlWords, lines and
                            // unicodeSkip, and the tables and converter below are set from those.
                            parser.parse(rin);
                            // If there are no control words, the RuntimeException is caught below,
                            // so the content comes back without text or type.
                            if (parser.controlWords != null && parser.controlWords.size() != 0) {
                                parser.fontTable = new RtfFontTable();
                                parser.colorTable = new ColorTableParser();
                                parser.defaults = new FontSettings();
                                parser.htmlConverter = new RtfHtmlConverter(myhome, dpath);
                                RtfFontTable fonts = parser.fontTable;
                                String fonttblStr = null;
                                // The font table is parsed only from a non-empty entry that begins
                                // with {\fonttbl; otherwise it stays empty.
                                if ((fonttblStr = parser.controlWords.get("fonttbl")) != null && !"".equals(fonttblStr) && fonttblStr.startsWith("{\\fonttbl")) {
                                    (new RtfFontTableParser(fonts.table)).parse(fonttblStr);
                                }

                                // The colour table and the defaults are parsed from their entries
                                // with no check that those entries are present.
                                parser.colorTable.parse(parser.controlWords.get("colortbl"));
                                parser.defaults.parse(parser.controlWords.get("defpro"));
                                parser.htmlConverter.lines = parser.lines;
                                parser.htmlConverter.colorTable = parser.colorTable;
                                parser.htmlConverter.fontTable = parser.fontTable;
                                parser.htmlConverter.defaults = parser.defaults;
                                parser.htmlConverter.unicodeSkip = parser.unicodeSkip;
                                // Every input must be set on the converter before process(), and
                                // getOutput is read only after it.
                                parser.htmlConverter.process();
                                content.text = parser.htmlConverter.getOutput();
								content.mimeType = this.mimeTypeOf(49338);
							} else {
								throw new RuntimeException("parse error");
							}
						} else {
							logger.fine("RTF:" + text);
                            RtfGroupSplitter parser = new RtfGroupSplitter();
                            File fpath = Config.getInstance().getWWWRoot().toFile();
                            String dpath = ".disposable/";
                            File myhome = fpath;
                            BufferedReader rin = new BufferedReader(new StringReader(text));

                            File dir;
                            if (!(dir = new File(dpath)).exists()) {
                                dir.mkdirs();
                            }

                            parser.parse(rin);
                            if (parser.controlWords != null && parser.controlWords.size() != 0) {
                                parser.fontTable = new RtfFontTable();
                                parser.colorTable = new ColorTableParser();
                                parser.defaults = new FontSettings();
                                parser.htmlConverter = new RtfHtmlConverter(myhome, dpath);
                                RtfFontTable fonts = parser.fontTable;
                                String fonttblStr = null;
                                if ((fonttblStr = parser.controlWords.get("fonttbl")) != null && !"".equals(fonttblStr) && fonttblStr.startsWith("{\\fonttbl")) {
                                    (new RtfFontTableParser(fonts.table)).parse(fonttblStr);
                                }

                                parser.colorTable.parse(parser.controlWords.get("colortbl"));
                                parser.defaults.parse(parser.controlWords.get("defpro"));
                                parser.htmlConverter.lines = parser.lines;
                                parser.htmlConverter.colorTable = parser.colorTable;
                                parser.htmlConverter.fontTable = parser.fontTable;
                                parser.htmlConverter.defaults = parser.defaults;
                                parser.htmlConverter.unicodeSkip = parser.unicodeSkip;
                                parser.htmlConverter.process();
                                content.text = parser.htmlConverter.getOutput();
								content.mimeType = this.mimeTypeOf(49338);
							} else {
								throw new RuntimeException("parse error");
							}
						}
					} else {
						// Non-RTF data becomes plain text typed as id 13; in the example above,
						// the trimmed length 3 is rounded up to 4, which decodes "AB".
						content.mimeType = this.mimeTypeOf(13);
						// the high byte of the last character may have been taken for a trailing zero
						content.text = new String(view.getData(), view.getPosition(), trimmedLength + (trimmedLength & 1), "UTF-16LE");
					}
				} catch (Throwable e) {
					// Any failure, the parse error included, is logged with the Cp1252 text, and
					// the partly filled content is still returned.
					logger.log(Level.SEVERE, e.getMessage(), e);
					logger.severe("RTF format error:" + text);
				}

				return content;
			}
		}
	}

	@Override
	public final byte[] toClipboardBytes(String text) throws IOException {
		String result = text;
		// Empty text and text that is already RTF pass through unchanged apart from the encoding
		// below.
		if (text.length() > 0 && !isRtf(text)) {
			String fragment;
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("HTML2RTF:" + text);
			}

			int index;
			boolean isHtml;
			// With a start marker, the fragment runs from after its 20 characters to the end
			// marker, or to the end of the text if that marker is missing.
			if (isHtml = (index = text.indexOf("<!--StartFragment-->")) != -1) {
				if ((index = text.indexOf("<!--EndFragment-->")) == -1) {
					index = text.length();
				}

				fragment = text.substring(text.indexOf("<!--StartFragment-->") + HtmlClipboardFormat.startFragmentLength, index);
			} else {
				fragment = text;
			}

			// Text starting with "<body>" is also treated as HTML and converted whole.
			if (!isHtml && text.startsWith("<body>")) {
				isHtml = true;
			}

			if (isHtml) {
				HtmlToRtf converter = new HtmlToRtf();

				try {
					result = converter.toRtf(new BufferedReader(new StringReader(fragment)));
					if (logger.isLoggable(Level.FINE)) {
						logger.fine("HTML2RTF result:" + result);
					}
				} catch (Throwable e) {
					logger.severe("Failed to convert: " + fragment);
					logger.log(Level.SEVERE, e.getMessage(), e);
					// A failed conversion leaves an empty RTF string, which is still encoded and
					// terminated below.
					result = "";
				}
			} else {
				// base64 PNG data is embedded as a picture, anything else as escaped plain text
				if (text.startsWith("iVBO")) {
					// The text is wrapped in a PNG data URI for RtfPicture, and the picture is
					// written into a minimal document with a single Helvetica font.
					RtfPicture picture;
					(picture = new RtfPicture()).parseDataUri("src=\"data:image/" + "png" + ";base64," + text + "\"");
					StringBuilder builder = new StringBuilder();
					builder.append("{\\rtf1\\ansi{\\fonttbl\\f0\\fswiss Helvetica;}\\f0\\pard ");
					picture.writeText(false, builder);
					builder.append('}');
					result = builder.toString();
				} else {
					// Plain text goes through InlineNode.escapeRtf inside the same minimal
					// document.
					result = "{\\rtf1\\ansi{\\fonttbl\\f0\\fswiss Helvetica;}\\f0\\pard " + InlineNode.escapeRtf(text) + "}";
				}
			}
		}

		// the RTF text goes out null-terminated
		byte[] ascii = StringUtil.toAsciiBytes(result);
		byte[] bytes = new byte[ascii.length + 1];
		System.arraycopy(ascii, 0, bytes, 0, ascii.length);
		return bytes;
	}
}
