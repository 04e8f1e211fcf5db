/*
 * Holds the formats this channel can convert (knownFormats) and the subset the remote side
 * currently offers (selectedFormats). It also maps MIME types back to clipboard format ids.
 */
package com.privitra;

import java.util.ArrayList;
import java.util.List;

public final class ClipboardFormats {

	List<ClipboardData> selectedFormats = new ArrayList<>();
	List<ClipboardData> knownFormats = new ArrayList<>(); 

	public final ClipboardData findFormat(int formatId, String name) {
		
		// A non-empty name matches by name and ignores the id; otherwise the id is matched. The
		// first hit in list order wins, and null means no converter.
		for(ClipboardData hr : knownFormats)
			if(name != null && name.length() > 0 ? name.equals(hr.getFormatName()) : hr.getFormatId() == formatId)
				return hr;
		return null;
	}
	
	public static int idForMimeType(String mime) {
		
		if("text/plain".equals(mime))
			return ClipboardData.CF_UNICODETEXT; // cf unicode
		else if("text/html".equals(mime))
			return 49338;
		else if("image/png".equals(mime))
			return 8; // cf dib
		else return 0;
	}
}
