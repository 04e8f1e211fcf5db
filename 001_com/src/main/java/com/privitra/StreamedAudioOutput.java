/*
 * Sends audio either to a stream or through RdpDataProcessor. When a stream id is set, audio bytes
 * go to a StreamOutputTask that is looked up once from StreamManager and then kept. Without a
 * stream id, they go to the processor. Volume and format changes always go to the processor.
 * closeAudio tells the processor first, then stops the task and removes it from StreamManager.
 */
package com.privitra;

import com.privitra.http.handler.StreamManager;
import com.privitra.http.handler.StreamOutputTask;

import java.io.IOException;

public final class StreamedAudioOutput implements AudioOutputTarget
{
	private RdpDataProcessor processor;
	private String streamId;
	private StreamOutputTask outputTask;

	public StreamedAudioOutput(RdpDataProcessor processor, String streamId)
	{
		this.processor = processor;
		this.streamId = streamId;
	}

	@Override
	public final void closeAudio() throws IOException
	{
		this.processor.closeAudio();
		
		if (this.streamId != null)
		{
			if (this.outputTask == null)
			{
				this.outputTask = StreamManager.get(this.streamId);
			}
			this.outputTask.exit();
			StreamManager.remove(this.streamId);
		}
	}

	@Override
	public final void writeAudioData(AudioPacket audioPacket, byte[] src, int offset, int length)
			throws IOException
	{
		if (this.streamId != null)
		{
			if (this.outputTask == null)
			{
				this.outputTask = StreamManager.get(this.streamId);
			}

			// addLast takes the whole array, so a slice is copied into its own array first.
			if (offset != 0 || length != src.length)
			{
				byte[] b = new byte[length];
				System.arraycopy(src, offset, b, 0, length);
				src = b;
			}

			// A dead task closes audio, which also exits the task and removes it, and the write
			// then fails with IOException.
			if (this.outputTask.isDead())
			{
				closeAudio();
				this.outputTask.exit();

				throw new IOException("Audio Ouput is closed");
			}

			this.outputTask.addLast(src);
			return;
		}

		this.processor.writeAudioData(audioPacket, src, offset, length);
	}

	@Override
	public final void setVolume(int left, int right) throws IOException
	{
		this.processor.setVolume(left, right);
	}

	@Override
	public final void setAudiFormat(AudioFormat fmt) throws IOException
	{
		this.processor.setAudiFormat(fmt);
	}
}
