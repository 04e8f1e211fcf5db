package com.privitra;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import net.renvatec.utils.DataView;

/**
 * Base for one clipboard format. Subclasses decode raw clipboard bytes into an entry and encode a
 * string back into bytes.
 */
public abstract class ClipboardData
{
	protected static Logger logger = Logger.getLogger(ClipboardData.class.getName());
	/**
	 * Both are shared by all formats and must be set before a DIB is parsed.
	 */
	public static File tempDir;
	public static String baseUrl;
	public static final int CF_UNICODETEXT = 13;
	
	public abstract int getFormatId();
	public abstract int getLocalId();
	public abstract void setLocalId(int val);
	public abstract String getFormatName();
	public abstract ClipboardEntry parseData(DataView data, int length);
	public abstract byte[] encodeData(String val) throws IOException;
	
	/**
	 * Returns the MIME type for a clipboard format id.
	 * @param formatId
	 * @return the MIME type, or "Unknown"
	 */
	public static String mimeTypeOf(int formatId) 
	{
		switch(formatId)
		{
			case 1: //cf text
			case 7: //cf oem text
			case CF_UNICODETEXT: //cf unicode
				return "text/plain";
			// A DIB also reports image/png, yet idForMimeType maps image/png back to 8 only.
			case 8: //cf dib
			case 49630: //PNG image
				return "image/png";
			case 49338: //Html
				return "text/html";
			default:
				return "Unknown";
		} 
	}


}
