/*
 * Receiver of session events that is also an AudioOutput: slow-path and fast-path data, data per
 * named channel, RAIL messages, capability changes with the current ConnectionFlags, readiness and
 * user messages. Every method may throw IOException.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.utils.DataView;

public abstract interface RdpEventHandler extends AudioOutput
{
  public abstract void processSlowPath(DataView view) throws IOException;

  public abstract void processFastPath(DataView view, int code, int length) throws IOException;

  public abstract void isReadyToSend(ConnectionFlags flags) throws IOException;

  public abstract void processChannel(DataView view, String channelName) throws IOException;

  public abstract void onCapabilityChange(int change, ConnectionFlags flags) throws IOException;

  public abstract void processRailChannel(String message) throws IOException;

  public abstract void showMessge(int type, String message) throws IOException;
}
