/*
 * Adapts the sound channel base class to an AudioOutput. Only format tags 1 and 49 at 22050
 * samples per second or more are accepted. A new format object is pushed to the output only when
 * one arrives, and each frame, volume change and close is passed on to the output.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.secure.crypto.CryptoException;

public final class AudioChannelHandler extends RdpsndChannel
{

   /**
    * audio output
    */
   private AudioOutput output;

   /**
    * channelId
    */
   private int channelId;

   /**
    * current format
    */
   private AudioFormatInfo currentFormat;

   public AudioChannelHandler (AudioOutput out, int channelId)
   {
      this.output = out;
      this.channelId = channelId;
   }

   @Override
   public final boolean isFormatSupported (AudioFormatInfo fmt)
   {
      // Rates below 22050 fail before the tag is checked, so even tag 1 at 11025 is refused.
      if (fmt.samplesPerSec < 22050)
         return false;
      switch (fmt.tag)
      {
         case 1:
            return true;
         case 49:
            // Tag 49 passes only at exactly 22050. For example, tag 49 at 44100 returns false,
            // while tag 1 at 44100 returns true.
            if (fmt.samplesPerSec == 22050)
               return true;
            else
               return false;
         default:
            return false;
      }
   }

   @Override
   public final void playAudio (AudioFormatInfo fmt, AudioFrame af, byte[] data, int offset, int length) throws IOException, CryptoException
   {
      // This is a reference comparison. A distinct but equal AudioFormatInfo still reaches
      // setAudiFormat, and the same instance passed again skips it.
      if (fmt != currentFormat)
      {
         if (fmt.tag == 49)
         {
            // Bits per sample is set on the caller's fmt object itself, so later users of that
            // instance see 8.
            fmt.bitsPerSample = 0x08;
         }
         output.setAudiFormat(fmt);
         currentFormat = fmt;
      }
      // Each frame carries the tag of the format it was played under.
      af.formatTag = fmt.tag;
      output.writeAudioData(af, data, offset, length);
   }

   @Override
   public final void setVolume (int left, int right) throws IOException
   {
      output.setVolume(left, right);

   }

   @Override
   public final void open ()
   {
   }

   @Override
   public final void handleClose () throws IOException
   {
      // The output is closed here; open and close do nothing.
      output.closeAudio();
   }

   @Override
   public final void close ()
   {
   }

}
