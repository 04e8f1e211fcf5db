/*
 * Turns an inline base64 data URI into an RTF picture group. writeBlock cuts the attribute text
 * out of a tag. parseDataUri takes the image subtype and hex-encodes the decoded bytes. writeText
 * then emits picture markup around that hex data, and emits nothing until a parse has set the
 * subtype.
 */
package com.privitra;

import com.privitra.tools.Base64;

public final class RtfPicture extends RtfElement {
	
	private String imageType = "";
	private String imageData = "";

	public RtfPicture() {
		super();
		this.content = "img";
	}
	
	public final void parseDataUri( String data) {
		this.imageData = data;
		String dataUri = imageData;
		// Adding 6 skips "image/", so "data:image/png;base64,..." yields "png", ending at the
		// first ';'.
		int index1 = dataUri.indexOf("image") + 6;
		int index2 = dataUri.indexOf(";");
		if( index2 <= index1 || index1 < 0)
			return;
		
		imageType = dataUri.substring(index1, index2);

		// Double quotes become single ones, so the payload ends at the next quote whichever
		// quoting the attribute used; with no closing quote the parse stops here.
		data = dataUri.replaceAll("\"", "\'");
		index1 = data.indexOf("base64,") + 7;
		index2 = data.indexOf("'", index1);
		if( index2 <= index1 || index1 < 0)
			return;
		
		this.imageData = data.substring(index1, index2);
		byte[] imgData = Base64.decode(this.imageData);
		this.imageData = "";
		String buffer = "";

		// hex-encode the image, 128 characters per line
		for( int j = 0; j < imgData.length; j++) {
			String hex = Integer.toHexString(imgData[j] & 0xff);
			if (hex.length() < 2)
				hex = "0" + hex;

			buffer += hex;

			// Each byte adds two hex digits, so each line holds 64 bytes.
			if (buffer.length() == 128) {
				this.imageData = this.imageData + buffer + "\r\n";
				buffer = "";
			}
		}

		if (buffer.length() > 0)
			this.imageData = this.imageData + buffer;
	}
	
	@Override
	public final void writeTag(String tagName, String content) {
	}
	
	@Override
	public final void writeText(boolean keepText,StringBuilder sb) {
		if (imageType.equals(""))
			return;

		sb.append("\\pard \\ltrpar\\qj \\li0\\ri0\\nowidctlpar\\wrapdefault\\aspalpha\\aspnum\\faauto\\adjustright\\rin0\\lin0\\itap0\\pararsid4341676 {\\rtlch\\fcs1 \\af31507 \\ltrch\\fcs0\\insrsid15147528 {\\*\\shppict");          
		sb.append("\r\n{\\pict{\\*\\picprop\\shplid1025{\\sp{\\sn shapeType}{\\sv 75}}{\\sp{\\sn fFlipH}{\\sv 0}}{\\sp{\\sn fFlipV}{\\sv 0}}{\\sp{\\sn fLine}{\\sv 0}}{\\sp{\\sn fLayoutInCell}{\\sv 1}}{\\sp{\\sn fLayoutInCell}{\\sv 1}}}");
		// Only jpeg or jpg, in any case, select the JPEG marker; every other subtype is written as
		// PNG.
		sb.append("\r\n\\picscalex100\\picscaley100\\piccropl0\\piccropr0\\piccropt0\\piccropb0" + (imageType.equalsIgnoreCase("jpeg") || imageType.equalsIgnoreCase("jpg") ? "\\jpegblip" : "\\pngblip") + "\\bliptag1309524671{\\*\\blipuid 4e0dc2bf69672bf6f5c54f9ea09bbd24}\r\n");         
		sb.append(this.imageData);
		sb.append("}}}");
		

		if( ! hasBreak )
			sb.append("{\\rtlch\\ltrch\\par}");
	}

	@Override
	public final void writeBlock(String tag, String text) {
		// Parses the text from position tag.length()-1 up to the first '>'; a 4-character tag with
		// '>' at 40 passes characters 3 to 39.
		int index1 = text.indexOf(">");
		int index2 = tag.length() - 1;
		if( index1 > index2 )
			this.parseDataUri( text.substring(tag.length() - 1, index1) );
		else {
			System.out.println("Erro " + tag );
		}
	}
}
