/*
 * Declares what a channel provider offers: opening channels, reading their status, encrypting and
 * decrypting byte buffers, connecting, and sending DataView payloads.
 */
package com.privitra;

import net.renvatec.utils.DataView;

public interface ChannelService
{
  void setChannelHandler(DeviceManager arg);
  int[] openChannel(int i, int j, int k, int l, int i1, int j1, String s);

  int getChannelStatus(int i);

  int encryptData(int i, int[] ai, long l, byte abyte0[]);

  int decryptData(int i, int j, long l, byte abyte0[], int k);

  void connect();
 DataView sendData2(int i, int j, int k,DataView s);
}
