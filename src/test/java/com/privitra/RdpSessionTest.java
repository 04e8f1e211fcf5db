package com.privitra;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import net.renvatec.mcs.ChannelFactory;
import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.utils.DataView;

import org.junit.jupiter.api.Test;

/**
 * A remote desktop session against xrdp on 127.0.0.1:3389 (user and password from the system
 * properties rdp.user / rdp.password, as .ci/run creates them): X.224 negotiation, TLS, MCS,
 * licensing and capability exchange, then graphics updates, a key and a mouse move.
 */
class RdpSessionTest {

	/** What the browser side would receive. */
	static final class Recorder implements RdpEventHandler {
		final CountDownLatch ready = new CountDownLatch(1);
		final CountDownLatch updates = new CountDownLatch(3);
		final AtomicInteger slowPath = new AtomicInteger();

		@Override
		public void processSlowPath(DataView view) {
			slowPath.incrementAndGet();
		}

		@Override
		public void processFastPath(DataView view, int position, int length) {
			if (length > 0) {
				updates.countDown();
			}
		}

		@Override
		public void isReadyToSend(ConnectionFlags flags) {
			ready.countDown();
		}

		@Override
		public void processChannel(DataView view, String channelName) {
		}

		@Override
		public void onCapabilityChange(int change, ConnectionFlags flags) {
		}

		@Override
		public void processRailChannel(String message) {
		}

		@Override
		public void showMessge(int type, String message) {
		}

		@Override
		public void setVolume(int left, int right) {
		}

		@Override
		public void setAudiFormat(AudioFormat format) {
		}

		@Override
		public void writeAudioData(AudioFrame frame, byte[] data, int offset, int length) {
		}

		@Override
		public void closeAudio() {
		}
	}

	@Test
	void sessionDeliversGraphicsAndTakesInput() throws Exception {
		RdpConfig config = new RdpConfig();
		config.server = "127.0.0.1";
		config.port = 3389;
		config.width = 800;
		config.height = 600;
		config.server_bpp = 16;
		config.hostname = "gwtest";
		config.username = System.getProperty("rdp.user", "rdpuser");
		config.password = System.getProperty("rdp.password", "Rdp-Pass1");
		Recorder recorder = new Recorder();
		config.dataProcessor = recorder;

		RdpConnection connection = new RdpConnection(new ChannelFactory(), config);
		connection.connect(config.username, config.server, "", config.password, "", "");
		AtomicReference<Throwable> failure = new AtomicReference<>();
		Thread reader = new Thread(() -> {
			boolean[] done = new boolean[1];
			try {
				while (!done[0]) {
					connection.processNextPdu(done);
				}
			} catch (IOException e) {
				// the socket closes when the test disconnects
			} catch (Throwable e) {
				failure.set(e);
			}
		});
		reader.setDaemon(true);
		reader.start();
		try {
			assertTrue(recorder.ready.await(20, TimeUnit.SECONDS), "capabilities were not exchanged");
			assertTrue(recorder.updates.await(20, TimeUnit.SECONDS), "no graphics updates arrived");
			assertTrue(recorder.slowPath.get() > 0, "no synchronize/control PDUs arrived");
			// a key press and release (Tab) and a mouse move must not break the session
			connection.sendScancode(0, 0x0F);
			connection.sendScancode(0xC000, 0x0F);
			connection.sendInputEvent(0x8001, 0x0800, 120, 130);
			Thread.sleep(1000);
			assertTrue(connection.connected);
			assertNull(failure.get());
		} finally {
			connection.disconnect();
		}
	}
}
