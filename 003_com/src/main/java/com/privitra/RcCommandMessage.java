/*
 * Handles remdesk sub-channel "71", which carries remote-control commands as UTF-16 XML elements.
 * handle parses the element's attributes into a TextMessage and reacts to NAME, either showing a
 * message through the owning channel's ui or giving or taking back control through its
 * ControlHandler. sendCommand does the reverse: it builds an RCCOMMAND element from a
 * TextMessage's non-null fields and sends it NUL-terminated.
 */
package com.privitra;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public final class RcCommandMessage extends ChannelMessage
{
	@Override
	public final String getChannelId()
	{
		return "71";
	}

	@Override
	public final int getHeaderSize()
	{
		return 4;
	}

	@Override
	public final void handle(DataView data) throws IOException, CryptoException
	{
		DataView viewIn = data;

		// Everything from the current position to the end is treated as the command text.
		int cvLen = viewIn.getEnd() - viewIn.getPosition();
		String cmd = viewIn.getUnicodeString(cvLen, true);

		TextMessage tm = new TextMessage();
		
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// The command comes from the remote peer; DTDs and external entities are not allowed.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(new InputSource(new StringReader(cmd)));
			Element e = document.getDocumentElement();
		
			// getAttribute returns an empty string for an absent attribute, so missing fields
			// become empty, not null.
			tm.name = e.getAttribute("NAME");
			tm.fileName = e.getAttribute("FILENAME");
			tm.fileSize = e.getAttribute("FILESIZE");
			tm.channelId = e.getAttribute("CHANNELID");
			tm.internalData = e.getAttribute("INTERNALDATA");
			tm.voipVer = e.getAttribute("VOIPVER");
			tm.voipGoKey = e.getAttribute("VOIPGOKEY");
			tm.voipIpList = e.getAttribute("VOIPIPLIST");
			tm.property = e.getAttribute("PROPERTY");
			tm.expertIpData = e.getAttribute("EXPERTIPDATA");
			tm.value = e.getAttribute("VALUE");
		} catch (Exception ex) {
			// Any parser or configuration error, a rejected DOCTYPE included, surfaces as
			// IOException.
			throw new IOException(ex);
		}

		System.out.println("** cmd:" + cmd);

		// Only these five names act, and TAKECONTROL and ESCRC both take back control; any other
		// NAME is parsed and printed but otherwise ignored.
		if ("REJECTRC".equals(tm.name)) {
			channel.ui.showMessge(4, null);
		} else if ("ACCEPTRC".equals(tm.name)) {
			channel.controlHandler.giveControl();
		} else if ("TAKECONTROL".equals(tm.name)) {
			channel.controlHandler.takeBackControl();
		} else if ("ESCRC".equals(tm.name)) {
			channel.controlHandler.takeBackControl();
		} else if ("DENIEDRC".equals(tm.name)) {
			channel.ui.showMessge(8, null);
		}
	}

	/**
	 * Attribute values are XML-escaped before they are appended, and a null name is written as
	 * "null".
	 */
	public final void sendCommand(TextMessage tm) throws IOException, CryptoException
	{
		StringBuilder msg = new StringBuilder();

		// NAME is always written; the other attributes appear only when non-null, in this fixed
		// order, each followed by a space, e.g. <RCCOMMAND NAME="ACCEPTRC" />.
		msg.append("<RCCOMMAND NAME=\"");
		msg.append(escapeXml(tm.name));
		msg.append("\" ");

		if (tm.fileName != null) {
			msg.append("FILENAME=\"");
			msg.append(escapeXml(tm.fileName));
			msg.append("\" ");
		}
		if (tm.fileSize != null) {
			msg.append("FILESIZE=\"");
			msg.append(escapeXml(tm.fileSize));
			msg.append("\" ");
		}
		if (tm.channelId != null) {
			msg.append("CHANNELID=\"");
			msg.append(escapeXml(tm.channelId));
			msg.append("\" ");
		}
		if (tm.internalData != null) {
			msg.append("INTERNALDATA=\"");
			msg.append(escapeXml(tm.internalData));
			msg.append("\" ");
		}
		if (tm.voipVer != null) {
			msg.append("VOIPVER=\"");
			msg.append(escapeXml(tm.voipVer));
			msg.append("\" ");
		}
		if (tm.voipGoKey != null) {
			msg.append("VOIPGOKEY=\"");
			msg.append(escapeXml(tm.voipGoKey));
			msg.append("\" ");
		}
		if (tm.voipIpList != null) {
			msg.append("VOIPIPLIST=\"");
			msg.append(escapeXml(tm.voipIpList));
			msg.append("\" ");
		}
		if (tm.expertIpData != null) {
			msg.append("EXPERTIPDATA=\"");
			msg.append(escapeXml(tm.expertIpData));
			msg.append("\" ");
		}

		if (tm.property != null) {
			msg.append("PROPERTY=\"");
			msg.append(escapeXml(tm.property));
			msg.append("\" ");
		}

		if (tm.value != null) {
			msg.append("VALUE=\"");
			msg.append(escapeXml(tm.value));
			msg.append("\" ");
		}

		msg.append("/>");

		// The trailing NUL is part of the sent string and is counted in its length.
		String m = new StringBuilder(String.valueOf(msg.toString())).append("\0").toString();

		// The payload takes two bytes per UTF-16 unit; e.g. a 20-character element plus its NUL is
		// 42 bytes.
		DataView viewOut = newMessage(m.length() * 2);
		viewOut.setUnicodeString(m);
		viewOut.markEnd();
		send(viewOut);
	}

	private static String escapeXml(String s)
	{
		// The ampersand is replaced first so the entities added by later replacements are not
		// escaped again; e.g. a<&b becomes a&lt;&amp;b.
		return String.valueOf(s).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
