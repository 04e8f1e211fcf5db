/*
 * Converts an RTF string, one character at a time, into HtmlParagraph objects holding RtfTextRun
 * entries with HTML-escaped text and inline CSS. parse drives a state machine. Literal text goes
 * through handleControl as a styled run, a control word with no number goes to the subclass's
 * onText, and a control word with a number goes to handleControlValue. Braces save and restore the
 * formatting fields that these methods share. colorTable and fontTable must be set before input
 * that uses \cf, \cb, \highlight or \f.
 */
package com.privitra;

import com.privitra.tools.Base64;

import java.awt.Color;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public abstract class RtfDestination {
	/**
	 * Index into source. parse advances it, and the picture branch of handleControl moves it past
	 * picture data, so parse continues after that data.
	 */
	private int position=0;
	/**
	 * Kept so handleControl can search ahead in the full input.
	 */
	private String source = "";
	String blockType ="";
	/**
	 * Brace nesting level, reset to 0 at each parse.
	 */
	private int depth;
	/**
	 * Last \li value; each paragraph finished by \par gets it as its indent.
	 */
	int listId =0;
	private String foreColor = "";
	private String backColor ="";
	private String fontName= "";
	ColorTableParser colorTable;
	FontTableParser fontTable;
	/**
	 * Supplies the font size used for runs when no \fs has set one.
	 */
	FontSettings defaults;
	boolean italic=false;
	boolean underline = false;
	boolean strikethrough = false;
	boolean subscript=false;
	boolean superscript=false;
	boolean inList = false;
	/**
	 * Set by \chbrdr and used up by the next text run, together with borderWidth.
	 */
	boolean cellBorderPending = false;
	int borderWidth = 0;
	String alignment="";
	/**
	 * CSS parts of the current character formatting. On '}' it is replaced by the saved copy.
	 */
	TextStyle charStyle = new TextStyle();
	public String baseUrl;
	public File sourceFile;

	public abstract void onText(String text);

	/**
	 * Paragraphs closed by \par; currentParagraph collects runs until the next \par.
	 */
	List<HtmlParagraph> paragraphs = new ArrayList<HtmlParagraph>();
	HtmlParagraph currentParagraph = new HtmlParagraph();

	public void parse(String rtf) {
		// Null or empty input returns at once, leaving all state untouched.
		if(rtf==null || "".equals(rtf))return;
		this.source = rtf;
		final int TEXT=0;
		final int CONTROL=1;
		final int CONTROL_TEXT=2;
		final int CONTROL_VALUE=3;
		final int CONTROL_HEX=4;
		final int CONTROL_HEX_CHAR_1=5;
		final int CONTROL_BIN=6;
		// TEXT gathers literal characters and CONTROL follows a backslash. CONTROL_TEXT and
		// CONTROL_VALUE collect a control word and its number. The two HEX states take the digits
		// of an \'hh escape. CONTROL_BIN has no case; \bin data is skipped by its count instead.
		int state = TEXT;
		// Depending on the state, holds literal text, control-word letters, a numeric parameter,
		// or hex digit pairs.
		StringBuilder buffer = new StringBuilder();
		String controlWord="";
		char c;
		// True while buffer holds pairs from \'hh escapes, so consecutive escapes build one
		// string; e.g. \'c4\'e3 leaves "c4 e3 ", which is decoded as a whole when flushed.
		boolean appending = false;
		// The character formatting in force at each open '{', put back at its '}'.
		ArrayDeque<Object[]> outerFormats = new ArrayDeque<Object[]>();
		depth = 0;
			// Each pass ends with position++. A case that must read the current character again
			// decrements position first.
			while(position < rtf.length()) {
				c = rtf.charAt(position);
				switch(state){
				case TEXT:
					if(c== '\n' || c=='\r');
					else if(c=='{') {
						// Pending text is flushed before the group opens so it keeps the outer
						// formatting.
						if (buffer.length() > 0) {
							handleControl(buffer.toString(), true, appending);
							appending = false;
							buffer = new StringBuilder();
						}
						// A copy is needed because later control words change charStyle in place;
						// pushing the same object would let inner changes survive the '}'.
						TextStyle outerStyle = new TextStyle();
						outerStyle.color = charStyle.color; outerStyle.backgroundColor = charStyle.backgroundColor;
						outerStyle.highlight = charStyle.highlight; outerStyle.fontSize = charStyle.fontSize;
						outerStyle.fontFamily = charStyle.fontFamily; outerStyle.fontWeight = charStyle.fontWeight;
						// Entries 0 to 4 are the flags and entry 5 is the style, in the order the
						// '}' branch reads them back.
						outerFormats.push(new Object[] {italic, underline, strikethrough, subscript, superscript, outerStyle});
						onGroupOpen(); depth++;
					}
					else if(c=='}') { if (buffer.length() > 0) {
						handleControl(buffer.toString(), true, appending);
						appending = false;
						buffer = new StringBuilder();
					}
						// The formatting of the enclosing group applies again.
						if (!outerFormats.isEmpty()) {
							Object[] outer = outerFormats.pop();
							italic = (Boolean) outer[0]; underline = (Boolean) outer[1]; strikethrough = (Boolean) outer[2];
							subscript = (Boolean) outer[3]; superscript = (Boolean) outer[4]; charStyle = (TextStyle) outer[5];
						}
						depth--; }
					else if (c=='\\' && position + 1 < rtf.length() && rtf.charAt(position + 1)!='\\') {
						// During a hex run the buffer stays, so a following \'hh can extend it.
						if (buffer.length() > 0 && !appending) {
							handleControl(buffer.toString(), true, appending);
							buffer = new StringBuilder();
						}
						state = CONTROL;
					} else {
						// A plain character ends a hex run, which is decoded and emitted before
						// the character is kept.
						if (appending) {
							handleControl(buffer.toString(), true, appending);
							buffer = new StringBuilder();
							appending = false;
						}
						if(c=='\\' && position + 1 < rtf.length() && rtf.charAt(position + 1)=='\\'){
							buffer.append(c);
							buffer.append('\\');
							position++;
						}else {
							buffer.append(c);
						}

					}
					break;
				case CONTROL:
					// \' starts a hex escape. The buffer is cleared only if no hex run is in
					// progress.
					if(c=='\''){
						state = CONTROL_HEX;
						if (!appending) {
							buffer = new StringBuilder();
						}
						break;
					} else {
						// Any other control sequence ends a hex run, so it is flushed first.
						if (appending) {
							handleControl(buffer.toString().trim(), true, appending);
							buffer = new StringBuilder();
							appending = false;
						}
						if(!Character.isLetter(c)){
							if (c == '\\' && rtf.charAt(position - 1) == '\\') {
								buffer.append(c);
								state = CONTROL_TEXT;
								break;
							}
							// A non-letter such as \{ or \~ returns to TEXT, and that character is
							// consumed without being added.
							state = TEXT;
							controlWord = null;
							break;
						}else{
							state=CONTROL_TEXT; //fall through
						}
					}
				case CONTROL_TEXT:
					if(Character.isLetter(c)) {
						buffer.append(c);
					} else {
						// The word ends at the first non-letter; a digit or '-' starts its numeric
						// parameter.
						controlWord = buffer.toString().trim();
						buffer = new StringBuilder();
						if(Character.isDigit(c) || c=='-'){
							state=CONTROL_VALUE;
							buffer.append(c);
						}else{
							// A word with no number goes to onText. A space after the word is
							// consumed; any other character is read again, e.g. in "\par}" the '}'
							// still closes a group.
							onText(controlWord);
							controlWord=null;
							state = TEXT;
							if (!Character.isWhitespace(c)) {
								position--;
							}

						}
					}
					break;
				case CONTROL_VALUE:
					if(Character.isDigit(c)){
						buffer.append(c);
					}else{
						// The \bin count gives the number of data bytes, which are skipped.
						if (controlWord.equals("bin")) {
							controlWord = null;
							int binLength = Integer.parseInt(buffer.toString().trim());
							buffer = new StringBuilder();
							state = TEXT;
							if (!Character.isWhitespace(c)) {
								position--;
							}
							position += binLength;
							break;
						}
						// A lone "-" with no digits makes parseInt throw NumberFormatException,
						// which leaves parse.
						handleControlValue(controlWord, Integer.parseInt(buffer.toString().trim()));
						boolean unicode = controlWord.equals("u");
						controlWord =null;
						buffer = new StringBuilder();
						state =TEXT;
						if (unicode) {
							// The fallback character after a Unicode escape, plain or an \'hh
							// escape, is skipped.
							if (Character.isWhitespace(c)) {
								position++;
							}
							if (rtf.startsWith("\\'", position)) {
								position += 3;
							}
						} else if (!Character.isWhitespace(c)) {
							position--;
						}
						break;
					}
					break;
				// A non-hex character abandons the escape and is itself consumed.
				case CONTROL_HEX: if(Character.digit(c,16) ==-1){
					state = TEXT;
				}
				else {
					if (!appending) {
						buffer = new StringBuilder();
						appending = true;
					}
					buffer.append(c);
					state = CONTROL_HEX_CHAR_1; }; break;
				// The second digit is followed by a space, the separator that decodeHexText splits
				// on. If it is not a hex digit, the single digit stays in the buffer.
				case CONTROL_HEX_CHAR_1:
					state = TEXT;
					if(Character.digit(c,16) !=-1) {
						buffer.append(c);
						buffer.append(" ");
					}

					break;
				}
				position++; //advance by one char
			}
			// Text left at the end is trimmed and handed to onText as it is, not through
			// handleControl.
			if (buffer.length()>0) {
				String s = buffer.toString().trim();
				onText(s);
			}
	}

	/**
	 * Hook called on each '{' before depth rises; it does nothing by default.
	 */
	public void onGroupOpen() { }


	/**
	 * Returns the input unchanged if it holds anything but hex digits and spaces, or is longer
	 * than two characters with no space. Otherwise each space-separated pair becomes one
	 * byte, decoded as GBK.
	 */
	public static String decodeHexText(String hexText) {
		// E.g. "c4 e3" passes the checks, splits into two bytes and is decoded as GBK. "c4" alone
		// is decoded as one byte, and "abc" is returned unchanged. If GBK is unavailable, the hex
		// text itself is returned.
		if(hexText == null || hexText.equals(""))return "";
		String replace="";
		byte[] returnbytes;
		for(int i=0;i<hexText.length();i++)
			if(hexText.charAt(i) != ' ' && Character.digit(hexText.charAt(i), 16) == -1)
				return hexText;
		if(hexText.length() > 2 && hexText.indexOf(" ") == -1) return hexText;
		String[] stringBytes = hexText.split(" ");
		returnbytes = new byte[stringBytes.length];

		for (int i = 0; i < stringBytes.length; i++)
			returnbytes[i] = (byte) Integer.parseInt(stringBytes[i], 16);
		try {
			hexText = new String(returnbytes, "gbk") + replace;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return hexText;
	}

	/**
	 * Each 0-255 component becomes two lowercase hex digits, zero-padded; e.g. Color(255, 0, 10)
	 * gives "ff000a".
	 */
	public static String colorToHex(Color c) {
		String rgb = "";

		// Convert the RGB value to a hex string
		String red = Integer.toHexString(c.getRed());
		if (red.length() != 2)
			red = "0" + red;
		rgb = rgb + red;
		String green = Integer.toHexString(c.getGreen());
		if (green.length() != 2)
			green = "0" + green;
		rgb = rgb + green;
		String blue = Integer.toHexString(c.getBlue());
		if (blue.length() != 2)
			blue = "0" + blue;
		rgb = rgb + blue;

		return rgb;
	}

	/**
	 * With text true, control is literal text to emit as a styled run; with text false, it is a
	 * control word to apply. Only the second form can reach the picture branch.
	 */
	public void handleControl(String control, boolean text, boolean appending) {
		if(control.equals("perpictdatastart") && !text) {
			if (!text && control.equals("perpictdatastart") && !text) {
				// The picture data is the source text from the current position up to
				// \perpictdataend. Position is moved past that 15-character marker. If the marker
				// is missing, nothing happens.
				int startPos = position;
				String perPictData;
				boolean wmf = false;
				int nextEnd = source.indexOf("\\perpictdataend", position);
				if (nextEnd != -1) {
					position = nextEnd + 15;
					perPictData = source.substring(startPos, nextEnd);
					if (perPictData.contains("picw")) {
						startPos = perPictData.indexOf("picw") + 4;
						nextEnd = perPictData.indexOf("\\", startPos);
						Character.isDigit(perPictData.substring(startPos, nextEnd).charAt(0));
					}
					if (perPictData.contains("pich")) {
						startPos = perPictData.indexOf("pich") + 4;
						nextEnd = perPictData.indexOf("\\", startPos);
						Character.isDigit(perPictData.substring(startPos, nextEnd).charAt(0));
					}
					if (perPictData.contains("picscalex")) {
						startPos = perPictData.indexOf("picscalex") + 9;
						nextEnd = perPictData.indexOf("\\", startPos);
						Character.isDigit(perPictData.substring(startPos, nextEnd).charAt(0));
					}
					if (perPictData.contains("picscaley")) {
						startPos = perPictData.indexOf("picscaley") + 9;
						nextEnd = perPictData.indexOf("\\", startPos);
						Character.isDigit(perPictData.substring(startPos, nextEnd).charAt(0));
					}
					// If blipuid follows wmetafile, the data is between the first '}' after the
					// keyword and the next '}'. Otherwise it runs from the first space after the
					// keyword to the next '}'. Line breaks are removed.
					if (perPictData.contains("wmetafile")) {
						startPos = perPictData.indexOf("wmetafile") + 9;
						if (perPictData.contains("blipuid")) {
							int blip = perPictData.indexOf("blipuid");
							if (blip > startPos) {
								wmf = true;
								nextEnd = perPictData.indexOf("}", startPos);
								int blipE = perPictData.indexOf("}", nextEnd + 1);
								perPictData = perPictData.substring(nextEnd + 1,
										blipE);
								perPictData = perPictData.replaceAll("\r\n", "");
							}
						} else {
							wmf = true;
							startPos = perPictData.indexOf(" ", startPos) + 1;
							nextEnd = perPictData.indexOf("}", startPos);
							perPictData = perPictData.substring(startPos, nextEnd);
							perPictData = perPictData.replaceAll("\r\n", "");
						}
					}
					if (perPictData.contains("blipuid")) {
						int blip = perPictData.indexOf("blipuid") + 7;
						nextEnd = perPictData.indexOf("}", blip);
						perPictData = perPictData.substring(nextEnd + 1,
								perPictData.indexOf("}", nextEnd + 1));
						perPictData = perPictData.replaceAll("\r\n", "");
					}
					// Whitespace is removed and letters are uppercased, then each pair of digits
					// becomes one byte, e.g. "0A1F" gives 0x0A, 0x1F. An odd last digit is
					// dropped.
					String rawval = perPictData.replaceAll("\\s", "").toUpperCase();
					byte[] byteVal;
					if (rawval == null || rawval.equals("")) //$NON-NLS-1$
						byteVal = null;
					else {
						String s = rawval.toUpperCase();
						final int l = s.length() / 2;
						final char[] c = s.toCharArray();
						final byte[] b = new byte[l];
						for (int i = 0; i < l; i++) {
							int x = i << 1;
							b[i] = (byte) (((hexDigitValue(c[x]) << 4) | hexDigitValue(c[x + 1])));
						}
						byteVal = b;
					}
					// The bytes go into an "img" run as Base64. The cut hex text, the wmf flag and
					// the base location fields are copied onto it.
					String base64Code = Base64.encode(byteVal);
					RtfTextRun inlineImg = new RtfTextRun();
					inlineImg.init(base64Code, italic,
							underline, strikethrough, subscript, superscript,
							inList, "");
					inlineImg.type = "img";
					inlineImg.data = perPictData;
					inlineImg.wmf = wmf;
					inlineImg.baseUrl = this.baseUrl;
					inlineImg.sourceFile = this.sourceFile;
					currentParagraph.addRun(inlineImg);

				}
			}

		}
		else {
			if (text) {
				if (inList) {
					// In a list, a known entity name is replaced by its mapped value, which is not
					// escaped.
					if (EntityTable.entities.containsKey(control))
						control = EntityTable.entities.get(control);
					else if (appending)
						control = escapeHtml(decodeHexText(control));
					else
						control = escapeHtml(control);
				} else {
					if (appending)
						control = decodeHexText(control);
					control = escapeHtml(control);
				}
				// Double spaces become " &nbsp;" so the HTML keeps the run of spaces.
				control = control.replaceAll("  ", " &nbsp;");
				RtfTextRun inlineText = new RtfTextRun();
				// Each non-empty charStyle field adds one CSS declaration, e.g.
				// "color:#ff0000;font-size:12.0pt;".
				String style = "";
				if (!charStyle.color.equals(""))
					style = style + "color:#" + charStyle.color + ";";
				if (!charStyle.backgroundColor.equals(""))
					style = style + "background-color:#" + charStyle.backgroundColor + ";";
				if (!charStyle.highlight.equals(""))
					style = style + "background:#" + charStyle.highlight + ";";
				if (!charStyle.fontSize.equals(""))
					style = style + "font-size:" + charStyle.fontSize + ";";
				else if (defaults != null && defaults.fontSize != null && !defaults.fontSize.equals("")) {
					// fall back to the default font size
					charStyle.fontSize = defaults.fontSize;
					style = style + "font-size:" + charStyle.fontSize + ";";
				}
				if (!charStyle.fontFamily.equals(""))
					style = style + "font-family:" + charStyle.fontFamily + ";";
				if (!charStyle.fontWeight.equals(""))
					style = style + "font-weight:" + charStyle.fontWeight + ";";
				inlineText.init(control, italic,
						underline, strikethrough, subscript, superscript,
						inList, style);
				inlineText.boxed = cellBorderPending;
				inlineText.borderWidth = borderWidth;
				inlineText.fontSize = charStyle.fontSize;
				// Reset so the border applies to only this one run.
				cellBorderPending = false;
				borderWidth = 0;
				currentParagraph.addRun(inlineText);
			} else {
				// \listtext enters list mode; \tab leaves it and emits a run of eight spaces.
				if (control.equals("listtext")) {
					inList = true;
				} else if (control.equals("sub")) {
					superscript = false;
					subscript = true;
				} else if (control.equals("super")) {
					superscript = true;
					subscript = false;
				} else if (control.equals("nosupersub")) {
					subscript = false;
					superscript = false;
				} else if (control.equals("strike")) {
					strikethrough = true;
				} else if (control.equals("b") && !text) {
					charStyle.fontWeight = "bold";
				} else if (control.equals("i")) {
					italic = true;
				} else if (control.equals("ul")) {
					underline = true;
				} else if (control.equals("ulnone")) {
					underline = false;
				} else if (control.equals("tab")) {
					inList = false;
					RtfTextRun inlineText = new RtfTextRun();
					inlineText.init("        ", italic,
							underline, strikethrough, subscript, superscript,
							inList, "");
					currentParagraph.addRun(inlineText);
				} else if (control.equals("par")) {
					// An empty paragraph gets a two-space run. The paragraph then takes the
					// current indent and alignment, is stored, and a new one starts.
					if (currentParagraph.runs.size() == 0) {
						RtfTextRun inlineText = new RtfTextRun();
						inlineText.init("  ", false, false,
								false, false, false, false, "");
						currentParagraph.addRun(inlineText);
					}
					currentParagraph.indent = listId;
					currentParagraph.align = alignment;
					paragraphs.add(currentParagraph);
					currentParagraph = new HtmlParagraph();
				} else if (control.equals("qc")) {
					alignment = "center";
				} else if (control.equals("ql") || control.equals("qj")) {
					alignment = "";
				} else if (control.equals("qr")) {
					alignment = "right";
				} else if (control.equals("ldblquote")) {
					RtfTextRun inlineText = new RtfTextRun();
					inlineText.init("\"", italic,
							underline, strikethrough, subscript, superscript,
							inList, "");
					currentParagraph.addRun(inlineText);
				} else if (control.equals("rdblquote")) {
					RtfTextRun inlineText = new RtfTextRun();
					inlineText.init("\"", italic,
							underline, strikethrough, subscript, superscript,
							inList, "");
					currentParagraph.addRun(inlineText);
				} else if (control.equals("chbrdr")
						&& !blockType.equals("table")) {
					cellBorderPending = true;
				}
			}
		}
	}
	/**
	 * Returns the position in the uppercase digit string, or -1 (as a byte) for anything else, so
	 * callers uppercase first.
	 */
	private static byte hexDigitValue(char c) {
		final String hex = "0123456789ABCDEF";
		return (byte) hex.indexOf(c);
	}

	/**
	 * Replaces the five HTML-special characters with entities; everything else passes through
	 * unchanged.
	 */
	private static String escapeHtml(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}
	/**
	 * An empty string means unset; the style builder in handleControl skips empty fields.
	 */
	public final class TextStyle {
		String color = "";
		String backgroundColor = "";
		String highlight = "";
		String fontSize = "";
		String fontFamily = "";
		String fontWeight = "";
	}

	public final class BorderStyle {

		int type = 0;
		float width = 0;

		float padding = 0;
		float spacing = 0;
		float margin = 0;
		boolean bottomBorder = true;
		boolean topBorder = true;
		boolean leftBorder = true;
		boolean rightBorder = true;
		String fillColor = "";
		String borderColor = "";
		String shading = "";
		String borderPattern = "";
		String name = "";

		/**
		 * An unknown side name changes nothing.
		 */
		public void setSide(String side, boolean enabled) {
			if ("bottom".equals(side))
				bottomBorder = enabled;
			else if ("top".equals(side))
				topBorder = enabled;
			else if ("left".equals(side))
				leftBorder = enabled;
			else if ("right".equals(side))
				rightBorder = enabled;
		}
	}

	public void handleControlValue(String control, int parameter) {
		if (control.equals("brdrw"))
			borderWidth = parameter;
		else if (control.equals("li"))
			listId = parameter;
		else if (control.equals("strike"))
			strikethrough = false;
		else if (control.equals("b"))
			charStyle.fontWeight = "";
		else if (control.equals("i"))
			italic = parameter != 0;
		else if (control.equals("ul"))
			underline = parameter != 0;
		else if (control.equals("u"))
			handleControl(lookupChar(parameter), true, false);
		else if (control.equals("cf")) {
			// The parameter is the key into colorTable.colors, and the color is stored as six hex
			// digits.
			foreColor = colorToHex(colorTable.colors.get(parameter));
			charStyle.color = foreColor;
		} else if (control.equals("cb")) {
			backColor = colorToHex(colorTable.colors.get(parameter));
			charStyle.backgroundColor = backColor;
		} else if (control.equals("highlight")) {
			// \highlight0 clears the highlight; any other index looks up a color.
			if (parameter != 0) {
				backColor = colorToHex(colorTable.colors.get(parameter));
				charStyle.highlight = backColor;
			} else {
				backColor = "";
				charStyle.highlight = backColor;
			}
		} else if (control.equals("fs"))
			charStyle.fontSize = (parameter / 2.0) + "pt";
		else if (control.equals("f")) {
			// Font entries are keyed "f" plus the number, e.g. \f1 looks up "f1".
			fontName = "f" + parameter;
			fontName = fontTable.fonts.get(fontName).name;
			charStyle.fontFamily = fontName;
		}
	}

	public abstract String lookupChar(int uCode);

}
