/*
 * Wraps another AudioOutput. When a device name is given, audio bytes go to a ChunkedOutputWriter
 * taken from SessionRegistry instead of the wrapped output, while volume, format and close still
 * reach the wrapped output. The writer is looked up on the first write and its session is removed
 * from the registry on close.
 */
package com.privitra;

import java.io.IOException;

public final class DeviceAudioOutput implements AudioOutput
{

   /**
    * output
    */
   private AudioOutput output;

   /**
    * device name
    */
   private String deviceName;

   /**
    * sink
    */
   private ChunkedOutputWriter sink;

   public DeviceAudioOutput (AudioOutput o, String deviceName)
   {
      this.output = o;
      this.deviceName = deviceName;
   }

   @Override
   public final void closeAudio () throws IOException
   {
      output.closeAudio();
      if (deviceName != null)
      {
         if (sink != null)
            sink.stop();
         SessionRegistry.removeSession(deviceName);
      }
   }

   @Override
   public final void writeAudioData (AudioFrame af, byte[] data, int off, int length) throws IOException
   {
      if (deviceName != null)
      {
         if (sink == null)
            sink = SessionRegistry.getSession(deviceName);
         // Copies the slice so the queued array holds exactly length bytes; for example, off 4 and
         // length 100 give a new 100-byte array.
         if (off != 0 || length != data.length)
         {
            byte[] chunk = new byte[length];
            System.arraycopy(data, off, chunk, 0, length);
            data = chunk;
         }
         // Once the writer has stopped running, this output closes itself and the write fails with
         // an IOException rather than queuing.
         if (!sink.running)
         {
            // session closed, we should close the audio output
            closeAudio();
            sink.stop();
            throw new IOException("Audio Ouput is closed");
         }
         sink.enqueue(data);
      }
      else
      {
         output.writeAudioData(af, data, off, length);
      }
   }

   @Override
   public final void setVolume (int left, int right) throws IOException
   {
      output.setVolume(left, right);
   }

   @Override
   public final void setAudiFormat (AudioFormat fmt) throws IOException
   {
      output.setAudiFormat(fmt);
   }

}
