/*
 * Converts between the clipboard's HTML Format and fragments for the web side. parseData decodes
 * UTF-8, keeps the text between the fragment markers and prefixes it with any style blocks from
 * the head. encodeData wraps a fragment in a document if needed and prepends a header whose byte
 * offsets locate the HTML and the fragment.
 */
package com.privitra;

import com.privitra.tools.ArrayUtils;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;

import net.renvatec.utils.DataView;

public final class HtmlFormat extends ClipboardData {

	/**
	 * Set by the channel from the remote format list and used as the id in data requests.
	 */
	private int localId = 0;
	
	@Override
	public final int getFormatId() {
		return 49338;
	}

	@Override
	public final String getFormatName() {
		return "HTML Format";
	}

	@Override
	public final int getLocalId() {
		return localId;
	}

	@Override
	public final void setLocalId(int val) {
		localId = val;
	}

	@Override
	public final ClipboardEntry parseData(DataView data, int length) {
		ClipboardEntry pd = new ClipboardEntry();
		pd.name = mimeTypeOf(49338);
		
		if(length > 0)
		{
			byte[] utf8 = data.getBytes(length); 
			
			String strutf = null;
			
			try {
				strutf = new String(utf8,"UTF-8");
			} catch(UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
			
			int startIndex = strutf.indexOf("<!--StartFragment-->");
			int endIndex = strutf.indexOf("<!--EndFragment-->");
			
			// Without both markers, the whole decoded text is returned as the value.
			if(startIndex < 0 || endIndex < 0)
			{
				pd.value = strutf;
				logger.severe("Invalid HTML content:"+strutf);
				return pd;
			}
			
			// 20 is the length of the start marker, so the value starts right after it.
			pd.value = strutf.substring(startIndex + 20, endIndex);
			
			//Keep the style blocks of the head
			int htmlHeadInit = strutf.indexOf("<head>");
			int htmlHeadEnd = strutf.indexOf("</head>");
			
			if(htmlHeadInit > 0 && htmlHeadEnd > 0)
			{
				String headData = strutf.substring(htmlHeadInit + 6, htmlHeadEnd);
				int init = 0;
				StringBuilder heads = new StringBuilder();
				do
				{
					int s = headData.indexOf("<style>", init);
					int e = headData.indexOf("</style>", s);
					
					// Each block is copied up to and including its 8-character closing tag, and
					// the search resumes from that tag.
					if(s > 0 && e > 0)
						heads.append(headData.substring(s, e + 8));
					else break;
					
					init = e;
				}
				while(true);
				pd.value = heads.toString() + pd.value;
			}
		}
		
		return pd;
	}

	@Override
	public final byte[] encodeData(String val) {
		
		// The placeholders are 8 characters long and are replaced by 8-digit numbers, so
		// header.length() taken before replacement is still the final length.
		String header = "Version:1.0\r\n" + 
		"StartHTML:<<<<<<<1\r\n" + 
		"EndHTML:<<<<<<<2\r\n" + 
		"StartFragment:<<<<<<<3\r\n" + 
		"EndFragment:<<<<<<<4\r\n" + 
		"StartSelection:<<<<<<<3\r\n" + 
		"EndSelection:<<<<<<<4\r\n";

		if(val.indexOf("<!--StartFragment-->") == -1)
			val = "<!DOCTYPE><HTML><head>" +
				"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>" +
				"</head>" +
				"<BODY>" +
				"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />" +
				"<!--StartFragment-->"+val+"<!--EndFragment-->" +
				"</BODY></HTML>";
			
		byte[] utf8 = null;
		try {
			utf8 = val.getBytes("UTF-8");
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		
		int clipHeaderLen = header.length();
		
		int endHtml = clipHeaderLen + utf8.length;
		// These are byte offsets into the final array; the fragment starts 20 bytes after the
		// start marker's position in utf8.
		int startFragment = clipHeaderLen + ArrayUtils.indexOf(utf8, "<!--StartFragment-->".getBytes()) + 20;
		int endFragment = clipHeaderLen + ArrayUtils.indexOf(utf8, "<!--EndFragment-->".getBytes());
		
		DecimalFormat df = new DecimalFormat("00000000");
		header = 
			header
			.replace("<<<<<<<1", df.format(clipHeaderLen))
			.replace("<<<<<<<2", df.format(endHtml))
			.replace("<<<<<<<3", df.format(startFragment))
			.replace("<<<<<<<4", df.format(endFragment));
		
		// The array is one byte longer than the content, and new arrays are zero-filled, so it
		// ends with a zero byte.
		byte[] data = new byte[1 + endHtml];
		System.arraycopy(header.getBytes(), 0, data, 0, clipHeaderLen);
		System.arraycopy(utf8, 0, data, clipHeaderLen, utf8.length);
		
		return data;
	}
	
}
