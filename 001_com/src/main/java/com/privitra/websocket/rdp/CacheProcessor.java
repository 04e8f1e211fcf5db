/*
 * A ChannelProcessor whose callbacks all do nothing, so fast- and slow-path packets, audio,
 * clipboard, messages and input handed to it are dropped. getChildren returns null and isShadowing
 * returns false. The static getCachableInstance installs a new instance as the data processor of
 * an RdpConfig and starts an RdpRunner tagged with a cache id.
 */
package com.privitra.websocket.rdp;

import com.privitra.AudioFormat;
import com.privitra.AudioFrame;
import com.privitra.ChannelProcessor;
import com.privitra.ClipboardContent;
import com.privitra.ConnectionFlags;
import com.privitra.RdpRunner;
import com.privitra.gateway.SessionConfig;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.websocket.general.Runner;
import com.privitra.websocket.handler.RdpHandler;

import java.io.IOException;
import java.util.List;

import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.utils.DataView;

public class CacheProcessor extends ChannelProcessor{

	/**
	 * The parent constructor receives null; none of the overrides here read anything it stores.
	 */
	public CacheProcessor() {
		super(null);
	}
	@Override
	public void processMouseInput(int mouseCode, int x, int y, RdpHandler handler) {
		
	}
	@Override
	public void processSlowPath(DataView packet) throws IOException {
		
	}
	@Override
	public void isReadyToSend(ConnectionFlags connectFlags) throws IOException {
		
	}
	@Override
	public synchronized void addChild(RdpHandler rdpHandler) {
		
	}
	@Override
	public synchronized void removeChild(RdpHandler rdpHandler) {
		
	}
	@Override
	public void processFastPath(DataView view, int flags, int len)
			throws IOException {
		
	}
	@Override
	public void showMessge(int level, String msg) throws IOException {
		
	}
	@Override
	public void send(String param) throws IOException {
		
	}
	@Override
	public void processCopy(ClipboardContent content, int channelIndex) {
		
	}
	@Override
	public void setAudiFormat(AudioFormat format) throws IOException {
		
	}
	@Override
	public void writeAudioData(AudioFrame frame, byte[] data, int offset,
			int len) throws IOException {
		
	}
	@Override
	public void closeAudio() throws IOException {
		
	}
	@Override
	public void setVolume(int left, int right) throws IOException {
		
	}
	@Override
	public void reqClipboardData(String format, int id) throws IOException {
		
	}
	@Override
	public List<SessionInformation> getChildren() {
		// Returns null rather than an empty list, so callers must check for null before iterating.
		return null;
	}
	@Override
	public boolean isShadowing() {
		return false;
	}
	@Override
	public void processChannel(DataView view, String channel)
			throws IOException {
		
	}
	@Override
	public void onCapabilityChange(int id, ConnectionFlags flags)
			throws IOException {
		
	}
	@Override
	public void requireCredential(String domain, String user, String password) {
		
	}
	/**
	 * Only an RdpConfig is accepted; any other SessionConfig returns null and starts nothing. The
	 * caller's config object is changed in place, because its dataProcessor is replaced before the
	 * runner is built from it.
	 */
	public static Runner getCachableInstance(SessionConfig sessionConfig,String cacheId)
	{
		if(sessionConfig instanceof RdpConfig)
		{
			((RdpConfig)sessionConfig).dataProcessor = new CacheProcessor();
			RdpRunner runner = new RdpRunner((RdpConfig)sessionConfig);
			// The cache id is set before start() so it is already in place once the runner begins.
			runner.cacheId = cacheId;
			runner.start();
			return runner;			
		}
		return null;
	}

}
