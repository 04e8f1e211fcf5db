/*
 * Plain mutable bag of connection settings: security and compression switches, audio and
 * clipboard, desktop size, color depth and position, monitors, redirection, RAIL and PDU limits.
 * It holds no logic, so every field starts at Java's default of false or zero, and RdpEventHandler
 * methods receive it.
 */
package com.privitra;

public final class ConnectionFlags
{
  public boolean enableNla;
  public boolean enableTls;
  public boolean enableCompression;
  public boolean enableAudio;
  public boolean enableClipboard;
  public int desktopWidth;
  public int desktopHeight;
  public int colorDepth;
  public int maxFps;
  public int sessionTimeout;
  public int keyboardLayout;
  public int reconnectAttempts;
  public int channelCount;
  public boolean supportsRail;
  public int encryptionLevel;
  public boolean allowRedirect;
  public boolean allowMultiMonitor;
  public int monitorCount;
  public boolean useTsvUrl;
  public boolean autoLogon;
  public boolean ignoreCertificate;
  public boolean fullScreen;
  public int positionX;
  public int positionY;
  public boolean extendedClientDataSupported;
  public boolean gfxProtocolSupported;
  public boolean restrictedAdminMode;
  public boolean authMode;
  public int maxPduSize;
  public int frameAckCount;
}
