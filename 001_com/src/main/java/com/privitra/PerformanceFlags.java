package com.privitra;

/**
 * Performance flag bits of the Client Info PDU's extended info, as RdpConfig sets them from the
 * ".rdp" file keys.
 */
public final class PerformanceFlags {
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
