/*
 * Copies a request parameter map onto a VncConfig, using the key names defined here. Server, port,
 * password, colour depth and the shared flag come from the map, and recording comes from the
 * gateway Config.
 */
package com.privitra.websocket.vnc;

import com.privitra.gateway.Config;
import com.privitra.websocket.handler.RdpParameter;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VncParameter {

	public static final String server = "server";

	/*
	 * 连接密码
	 */
	public static final String pwd = "pwd";

	/*
	 * 端口
	 */
	public static final String port = "port";

	public static final String encoding = "encoding";

	/*
	 * 使用copy rect
	 */
	public static final String useCopyRect = "UseCopyRect";

	/*
	 * 色彩
	 */
	public static final String color = "color";

	public static final String share = "share";

	/*
	 * 映射剪贴板
	 */
	public static final String mapClipboard = "mapClipboard";

	private final static Logger logger = Logger.getLogger(VncParameter.class
			.getName());

	public static void toConfig(Map<String, String> parms, VncConfig config,
			Config sconf) {
		config.server = parms.get(VncParameter.server);
		String portStr = parms.get(VncParameter.port);
		// Port is reset to 5900 first, so a missing or non-numeric port keeps the VNC default
		// after the warning is logged.
		config.port = 5900;
		if (portStr != null) {
			try {
				config.port = Integer.parseInt(portStr, 10);
			} catch (NumberFormatException e) {
				logger.log(Level.WARNING, e.getMessage(), e);
			}
		}
		config.password = parms.get(VncParameter.pwd);
		String colorStr = parms.get(color);
		if (colorStr != null) {
			// The color value is used directly as bits per pixel, so "16" gives 16; a non-numeric
			// value throws out of toConfig uncaught.
			config.bitsPerPixel = Integer.parseInt(colorStr);
		}
		String encodingStr = parms.get(encoding);
		if (encodingStr != null) {
			VncConfig.parseEncoding(encodingStr);
		}
		String shareStr = parms.get(share);
		if (shareStr != null) {
			// Only a present share key changes the default true, and RdpParameter.isTrue decides
			// its value.
			config.shared = RdpParameter.isTrue(shareStr);
		}
		config.recording = sconf.getRecording();
	}
}
