/*
 * Splits RTF text into top-level brace groups and sorts them into lines and destinations. Lines
 * hold paragraph and table chunks. Destinations hold header groups keyed by control word, plus all
 * def words joined under "defpro". read passes each input line to scanGroups, which appends it to
 * a shared buffer, counts braces and cuts out each finished group. Text sitting before a group
 * becomes a block of its own. Table content gathers in tableBuffer until a lastrow group appears,
 * and pict data is wrapped in marker words. When input ends, pending text and the table buffer are
 * flushed, and the leftover buffer is split by splitTableRows.
 */
package com.privitra;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class RtfReader {
	/**
	 * inTable, tableBuffer, pendingFlag and pendingText carry state across scanGroups calls,
	 * because one group can span several input lines.
	 */
	private boolean inTable = false;
	private boolean pendingFlag = false;
	private String pendingText = "";
	private String tableBuffer = "";

	public List<String> lines = new ArrayList<String>();
	private List<String> blocks = new ArrayList<String>();
	public HashMap<String, String> destinations = new HashMap<String, String>();

	/**
	 * The brace counts and the groupStart and groupEnd positions refer to the buffer in scanGroups
	 * and are reset after each complete top-level group.
	 */
	private int openBraces = 0;
	private int closeBraces = 0;
	private int groupStart = 0;
	private int groupEnd = 0;

	/**
	 * Each name is matched by a substring search against name plus ";".
	 */
	private String ignoredDestinations = "fonttbl;colortbl;stylesheet;mmathPr;info;upr;themedata";

	public FontTableParser fontTable;
	public ColorTableParser colorTable;
	public FontSettings defaults;
	public RtfHtmlBuilder htmlBuilder;

	public final void read(BufferedReader reader) throws IOException {
		StringBuilder sb = new StringBuilder();
		String line;
		try {
			// Dropping the first character removes the document's outer opening brace, so the
			// groups inside it count as top-level groups. Later lines get "\r\n" added back.
			line = reader.readLine().substring(1);

			scanGroups(sb.length(), line, sb);

			while (line != null) {
				line = reader.readLine();
				if (line != null) {
					line = line + "\r\n";
					scanGroups(sb.length(), line, sb);
				}
			}

			// Flush anything still held once input runs out; whatever remains in sb has no closed
			// group.
			if (!this.pendingText.equals("")) {
				this.lines.add(this.pendingText);
				this.pendingText = "";
			}
			if (this.inTable && !this.tableBuffer.equals("")) {
				this.lines.add(this.tableBuffer);
				this.tableBuffer = "";
				this.inTable = false;
			}

			splitTableRows(sb.toString());
		} finally {
			reader.close();
		}
	}

	/**
	 * Copies the text before the first \trowd into lines, then walks rows that start with \trowd
	 * and end with \row. Rows that sit next to each other join into one line. For example,
	 * "a\trowd x\row\trowd y\row}" yields "a\" and then both rows as a single line, and the
	 * trailing "}" is dropped.
	 */
	private void splitTableRows(String Table) {
		if (Table.length() > 0) {
			String Temp = "";
			String TblBuffer = "";
			if (Table.indexOf("\\trowd") >= 0) {
				this.lines.add(Table.substring(0, Table.indexOf("trowd")));
				Table = Table.substring(Table.indexOf("\\trowd"));
				TblBuffer = Table.substring(0, Table.lastIndexOf("\\row") + 4);
				Table = Table.substring(Table.lastIndexOf("\\row") + 4);
			}
			int x = TblBuffer.indexOf("\\trowd");
			int y = TblBuffer.indexOf("\\row");
			// The loop only runs while the remaining buffer starts with \trowd and a \row follows
			// it.
			while ((y > x) && (x == 0)) {
				Temp = Temp + TblBuffer.substring(0, y + 4);
				TblBuffer = TblBuffer.substring(y + 4);

				x = TblBuffer.indexOf("\\trowd");
				y = TblBuffer.indexOf("\\row");
				// Text between rows is flushed as its own line, and scanning resumes at the next
				// \trowd.
				if (x > 0) {
					this.lines.add(Temp);
					Temp = "";
					this.lines.add(TblBuffer.substring(0, TblBuffer.indexOf("trowd")));
					TblBuffer = TblBuffer.substring(TblBuffer.indexOf("\\trowd"));
					x = TblBuffer.indexOf("\\trowd");
					y = TblBuffer.indexOf("\\row");
				} else if (x == -1) {
					Temp = Temp + TblBuffer;
					this.lines.add(Temp);
				}
			}
			if ((Table.length() > 0) && (!Table.equals("}")))
				this.lines.add(Table);
		}
	}

	/**
	 * Find text groups that begin with a {
	 * 
	 * @param offset
	 *            Starting string offset
	 * @param text
	 *            Text appended to the buffer and scanned
	 * @param sb
	 *            Buffer holding the unprocessed text
	 */
	private void scanGroups(int offset, String text, StringBuilder sb) {
		int searchFrom = 0;
		int choice = 1;

		sb.append(text);

		// choice is 1 when only "{" remains, 2 when only "}" remains and 3 when both remain; 0
		// ends the loop. When both remain, the one nearer the front is taken.
		while (choice > 0) {
			int openIndex = text.indexOf("{", searchFrom);
			int closeIndex = text.indexOf("}", searchFrom);
			choice = (openIndex >= 0 ? 1 : 0) + (closeIndex >= 0 ? 2 : 0);
			if (choice == 3) {
				if (openIndex < closeIndex) {
					this.openBraces += 1;
					searchFrom = openIndex + 1;
					if (this.openBraces == 1)
						this.groupStart = (offset + searchFrom - 1);
				} else if (openIndex > closeIndex) {
					this.closeBraces += 1;
					searchFrom = closeIndex + 1;
				}
			} else if (choice == 2) {
				this.closeBraces += 1;
				searchFrom = closeIndex + 1;
			} else if (choice == 1) {
				this.openBraces += 1;
				searchFrom = openIndex + 1;
				if (this.openBraces == 1)
					this.groupStart = (offset + searchFrom - 1);
			}
			// A first open brace that is not at index 0 means unparsed text sits before the group.
			// That text is emitted and removed, which moves the brace to index 0, so searching
			// resumes at 1.
			if ((this.openBraces == 1) && (this.groupStart > 0)) {
				String temp = sb.substring(0, this.groupStart);
				if (!this.inTable) {
					if ((temp.startsWith("\\trowd")) || (temp.contains("\\intbl"))) {
						this.inTable = true;
						this.tableBuffer += temp;
						if (this.pendingFlag) {
							this.lines.add(this.pendingText);
							this.pendingFlag = false;
							this.pendingText = "";
						}
					} else {
						this.blocks.add(temp);
						handleControlWord(temp);
					}
				} else {
					if (temp.contains("\\pict")) {
						temp = "\\perpictdatastart" + temp + "\\perpictdataend";
					}
					this.tableBuffer += temp;
				}
				sb = sb.replace(0, this.groupStart, "");
				// After removal, text mirrors sb, so later indexes are taken from sb with offset
				// 0.
				text = sb.toString();
				searchFrom = 1;
				offset = 0;
				this.groupStart = 0;
			}
			// Balanced counts close a top-level group. The group is cut from sb, and the counters
			// restart for the next group.
			if ((this.openBraces == this.closeBraces) && (this.openBraces > 0)) {
				this.groupEnd = (offset + searchFrom);
				String temp = sb.substring(this.groupStart, this.groupEnd);
				if (this.inTable) {
					if (temp.contains("\\pict")) {
						temp = "\\perpictdatastart" + temp + "\\perpictdataend";
					}
					if (temp.contains("\\lastrow")) {
						this.inTable = false;
						this.tableBuffer += temp;
						this.lines.add(this.tableBuffer);
						this.tableBuffer = "";
					} else {
						this.tableBuffer += temp;
					}
				} else
					handleControlWord(temp);
				sb = sb.replace(this.groupStart, this.groupEnd, "");
				text = sb.toString();
				this.blocks.add(temp);
				searchFrom = 0;
				offset = 0;
				this.openBraces = (this.closeBraces = 0);
				this.groupStart = (this.groupEnd = 0);
			}
		}
	}

	/**
	 * Skips a leading "{\*\", "{\" or "\", then reads the letters that follow as the control word;
	 * the result is returned.
	 */
	private String handleControlWord(String currentBlock) {
		StringBuilder controlWord = new StringBuilder();
		String str = currentBlock;
		String temp = str.replace("\r\n", "");
		int i;
		if (temp.startsWith("{\\*\\"))
			i = 4;
		else if (temp.startsWith("{\\"))
			i = 2;
		else if (temp.startsWith("\\"))
			i = 1;
		else
			i = 0;

		for (int pos = i; pos < temp.length(); pos++) {
			char c = temp.charAt(pos);
			if (Character.isLetter(c))
				controlWord.append(c);
			else {
				break;
			}
		}

		if (i == 2) {
			// For example, "{\fonttbl...}" reads as fonttbl and is stored under that key. This
			// also ends any pending paragraph.
			if (this.ignoredDestinations.contains(controlWord.toString() + ";")) {
				this.destinations.put(controlWord.toString(), currentBlock);
				if (this.pendingFlag) {
					this.lines.add(this.pendingText);
					this.pendingFlag = false;
					this.pendingText = "";
				}
			} else {
				if (!this.pendingFlag) {
					this.pendingFlag = true;
				}
				if (currentBlock.contains("\\pict")) {
					currentBlock = "\\perpictdatastart" + currentBlock + "\\perpictdataend";
				}
				this.pendingText += currentBlock;
			}
		} else if (controlWord.toString().startsWith("def")) {
			if (this.destinations.get("defpro") == null)
				this.destinations.put("defpro", "");
			this.destinations.put("defpro", this.destinations.get("defpro") + currentBlock);
		} else if (("pard".equals(controlWord.toString())) && (i == 1)) {
			if (!this.pendingFlag) {
				this.pendingFlag = true;
			}
			this.pendingText += currentBlock;
		} else if (this.pendingFlag) {
			this.lines.add(this.pendingText);
			this.pendingFlag = false;
			this.pendingText = "";
		}

		return controlWord.toString();
	}
}
