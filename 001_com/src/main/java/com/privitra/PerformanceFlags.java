package com.privitra;

/**
 * Performance flag bits of the Client Info PDU's extended info (MS-RDPBCGR 2.2.1.11.1.1.1), under
 * the names that the ".rdp" file keys (RdpConfig) and the handshake parameters (RdpParameter) use.
 */
public final class PerformanceFlags {
	public static final int NONE = 0;
	public static final int BACKGROUND = 0x1;
	public static final int CONTENTS = 0x2;
	public static final int ANIMATION = 0x4;
	public static final int STYLES = 0x8;
	public static final int SMOOTH_FONT = 0x80;
	public static final int COMPOSITION = 0x100;
	public static final int WALLPAPER = 0x1;
	public static final int FULL_WINDOW_DRAG = 0x2;
	public static final int MENU_ANIMATIONS = 0x4;
	public static final int THEMES = 0x8;
	public static final int BASE_FLAGS = 0x20;
	public static final int CURSOR_SETTINGS = 0x40;
	public static final int FONT_SMOOTHING = 0x80;
	public static final int DESKTOP_COMPOSITION = 0x100;

	private PerformanceFlags() {
	}
}
