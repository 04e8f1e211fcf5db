/*
 * Runs a session with no client attached: every client-facing output is discarded and only
 * incoming frames are inspected. sendFrame reads a frame header, decompresses the body when the
 * header flags ask for it, and looks for one record. When it finds that record, it builds a
 * SessionInfo and stores it on the shared RdpConfig. createRunner links the config, this
 * processor, an RdpRunner and a CacheEventHandler under a cache key, then starts the runner.
 */
package com.privitra;

import com.privitra.gateway.SessionConfig;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.websocket.general.CacheEventHandler;
import com.privitra.websocket.general.DataProcessor;
import com.privitra.websocket.general.Runner;

import java.io.IOException;
import java.util.List;

import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.rdp.interfaces.SessionInfo;
import net.renvatec.utils.DataView;

public final class DetachedProcessor extends RelayProcessor{
	private RdpConfig rdpConfig;
	/**
	 * Used only when a frame's flags have bit 0x20 set, and reset after each use.
	 */
	private BulkCompressor decompressor = new BulkCompressor();
	
	public DetachedProcessor(final RdpConfig config){
		super(null, false);
		
		rdpConfig = config;
	}

	/**
	 * Input has nowhere to go here, so mouse events are dropped.
	 */
	@Override
	public final void processMouseInput(final int x, final int y, final int flag) {}

	@Override
	public final void sendFrame(DataView data) throws IOException {
		// The first 16-bit field is read and ignored only to advance past it.
		data.getLittleEndian16();
		
		int type = data.getByte();
		int flags = data.getByte();
		int len = data.getLittleEndian16();
		// With bit 0x20 set, the body is compressed: 18 is taken off the length, and the input
		// skips those bytes. Parsing then continues on the decompressor's output, not the original
		// view.
		if ((flags & 0x20) != 0){
			len -= 18;
			if (decompressor.decompress(data.getData(), data.getPosition(), len, flags) == -1){
				throw new IOException("Error on decompressing data.");
			}
			data.skipPosition(len);
			data = decompressor.getOutput();
			decompressor.reset();
		}
		
		if (type == 38){
			type = data.getLittleEndian32();
			// Values below 3, and any value other than 3, leave the config unchanged.
			if (type >= 3) {
				switch(type) {
				case 3:
					data.skipPosition(2);
					type = data.getLittleEndian32();
					if (type == 1){
						data.getLittleEndian32();
						len = data.getLittleEndian32();
						// The length must be exactly 28; anything else throws, and the frame is
						// abandoned.
						if (len != 28) {
							throw new RuntimeException("Invalid length of SaveSessoinInfo PDU");
						}
						data.skipPosition(4);
						SessionInfo session = new SessionInfo();
						session.logId = data.getLittleEndian32();
						session.random = data.getBytes(16);
						// The timestamp is the local receive time, not a value read from the
						// frame.
						session.time = System.currentTimeMillis();
						rdpConfig.session = session;
					}
					break;
				default:;
				}
			}
		}
	}
	
	/**
	 * The remaining output methods are no-ops because no client is attached.
	 */
	@Override
	public final void sendAudioStop() throws IOException {}

	@Override
	public final void sendData(DataView data, int len, int alignment) throws IOException {}

	@Override
	public final void showMessge(int type, String msg) throws IOException {}

	@Override
	public final void send(String msg) throws IOException {}

	@Override
	public final void sendStatus(ClipboardEntry sessionInfo) {}

	@Override
	public final void sendFileEntry(AudioFormat format) throws IOException {}

	@Override
	public final void sendAudioFrame(WaveInfo format, byte[] data, int len, int alignment) throws IOException {}

	@Override
	public final void sendThumbnailConfig() throws IOException {}

	@Override
	public final void sendSoundSetting(int volume, int mute) throws IOException {}

	@Override
	public final void sendMessage(String msg) throws IOException {}

	@Override
	public final void addChild(DataProcessor child) {}

	@Override
	public final void removeChild(DataProcessor child) {}

	/**
	 * Returns null rather than an empty list, so callers must check for null.
	 */
	@Override
	public final List<SessionInformation> getChildrenAndParent() {
		return null;
	}

	@Override
	public final List<SessionInformation> getChildren() {
		return null;
	}

	@Override
	public final boolean isShadowing() {
		return false;
	}

	@Override
	public final void sendLabeledData(DataView data, String label) throws IOException {}

	@Override
	public final void sendDisplaySettings(int type, DisplaySettings settings) throws IOException {}
	
	@Override
	public final void sendDomainInfo(final String domain, 
		final String shell, final String workingDir) {}

	/**
	 * Returns null for any config that is not an RdpConfig.
	 */
	public static Runner createRunner(final SessionConfig config, final String key){
		if (config instanceof RdpConfig) {
			RdpConfig rdp = (RdpConfig)config;
			RelayProcessor processor = new DetachedProcessor(rdp);
			// The processor is stored on the config before the runner is built from that config.
			rdp.dataProcessor = processor;
			RdpRunner runner = new RdpRunner(rdp, null);
			runner.cacheId = key;
			processor.setListener(new CacheEventHandler(key, runner));
			// The runner starts only after the cache key and listener are in place.
			runner.start();
			return runner;
		}
		return null;
	}
}
