/*
 * Collects monitor events, attack records and license statuses from any thread and sends them over
 * one WebSocket to the monitor server. getInstance creates the single reporter, which opens the
 * socket, and starts a daemon sender thread whenever none is running. On each pass the thread
 * takes at most one item from each of the three queues, encodes it as a binary payload behind a
 * one-byte type prefix, and then sleeps three seconds. When running becomes false the loop ends
 * and the socket is closed.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.protocol.websocket.client.WebSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.renvatec.utils.DataView;

public final class MonitorReporter implements Runnable {

	
	/**
	 * Public type byte that this class itself never sends.
	 */
	public static final byte TYPE_ZERO[] = new byte[]{0x00};
	// message type prefixes sent in front of each payload
	private static byte TYPE_EVENT[] = new byte[]{0x03};
	private static byte TYPE_RECORD[] = new byte[]{0x05};
	private static byte TYPE_STATUS[] = new byte[]{0x07};
	
	
	private static MonitorReporter instance = null;
	/**
	 * If the constructor throws, instance stays null and the next call tries to connect again.
	 */
	public static MonitorReporter getInstance() throws IOException {
		if (instance == null) {
			instance = new MonitorReporter();
		}
		// running is set before start so that the new thread's loop condition is already true.
		if (!instance.running) {
			Thread thread = new Thread(instance);
			thread.setDaemon(true);
			instance.running = true;
			thread.start();
		}
		return instance;
	}
	
	private boolean running = false;

	private WebSocket socket;

	/**
	 * The producers add and the sender thread removes under the lock of each list, so every item
	 * is taken exactly once.
	 */
	private List<MonitorEvent> pendingEvents = Collections.synchronizedList(new ArrayList<MonitorEvent>());
	private List<AttackInfo> pendingRecords = Collections.synchronizedList(new ArrayList<AttackInfo>());
	private List<LicenseRecord> pendingStatuses = Collections.synchronizedList(new ArrayList<LicenseRecord>());
	
	
	private MonitorReporter() throws IOException {
		Config config = Config.getInstance();
		String host = config.getMonitorServerHost();
		if (host != null) {
			int port = config.getMonitorServerPort();
			String url = new StringBuilder("ws://").append(host) 
				.append(":").append(port).append("/QUERY").toString();
			socket = new WebSocket(url);
			try {
				socket.open();
			} catch (KeyManagementException | NoSuchAlgorithmException | IOException e) {
				e.printStackTrace();
				// Any failure to open becomes an IOException that carries only the URL; the
				// original exception is printed, not attached as the cause.
				throw new IOException(new StringBuilder("Failed to build websocket to the Monitor Server with URL: ")
					.append(url).toString());
			}
			
		} else {
			throw new IOException("Monitor Server address is not provided in the gateway configuration.");
		}
	}
	
	@Override
	public final void run() {
		while (running) {
			// Only this loop removes items, so a list that is non-empty here is still non-empty at
			// the remove.
			if (!pendingEvents.isEmpty()) {
				try {
					synchronized(pendingEvents) {
						MonitorEvent event = pendingEvents.remove(0);
						String name = event.name;
						String value = event.value;
						long time = event.timestamp;
						int type = event.type;
						// Layout: 1-byte name length, name, 1-byte value length, value, 8-byte
						// big-endian time, 1-byte type. For name "cpu" and value "42" that is
						// 1+3+1+2+8+1 = 16 bytes.
						int len = 1 + name.length() + 1 + value.length() + 8 + 1;
						DataView input = new DataView(len);
						input.setByte(name.length());
						input.setAsciiString(name, name.length());
						input.setByte(value.length());
						input.setAsciiString(value, value.length());
						input.setBigEndian64(time);
						input.setByte(type);
						// The send happens while the list is locked, so enqueueEvent blocks until
						// it completes.
						socket.send(frameMessage(TYPE_EVENT, input.getData()));
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (!pendingRecords.isEmpty()) {
				try {
					synchronized(pendingRecords) {
						AttackInfo info = pendingRecords.remove(0);
						// A missing string (an attack event with no detail) is sent as an empty one.
						String source = Objects.toString(info.source, "");
						String destination = Objects.toString(info.destination, "");
						String detail = Objects.toString(info.detail, "");
						long time = info.timestamp;
						// Each string has a 2-byte big-endian length, then 8 bytes of time. For
						// source "a", empty destination and detail "x": 2+1+2+0+2+1+8 = 16 bytes.
						int len = 2 + source.length() + 2 + destination.length() + 2 + detail.length() + 8;
						DataView input = new DataView(len);
						input.setBigEndian16(source.length());
						input.setAsciiString(source, source.length());
						input.setBigEndian16(destination.length());
						// An empty string writes only its zero length, which keeps the size exact.
						if (destination.length() > 0) {
							input.setAsciiString(destination, destination.length());
						}
						input.setBigEndian16(detail.length());
						if (detail.length() > 0) {
							input.setAsciiString(detail, detail.length());
						}
						input.setBigEndian64(time);
						socket.send(frameMessage(TYPE_RECORD, input.getData()));
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (!pendingStatuses.isEmpty()) {
				try {
					synchronized(pendingStatuses) {
						LicenseRecord r = pendingStatuses.remove(0);
						String session = r.key;
						long time = r.timestamp;
						int off =  r.count;
						// Layout: 2-byte key length, key, 8-byte big-endian time, 1-byte count.
						int len = 2 + session.length() + 8 + 1;
						DataView input = new DataView(len);
						input.setBigEndian16(session.length());
						input.setAsciiString(session, session.length());
						input.setBigEndian64(time);
						input.setByte(off);
						socket.send(frameMessage(TYPE_STATUS, input.getData()));
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				// Each queue drains at most one item per pass, so a backlog of n items takes about
				// 3n seconds to send.
				Thread.sleep(3000);// 3 seconds
			} catch (InterruptedException e) {}
		}
		
		// Reached only after running is false; the loop finishes its current pass first.
		socket.close();
		
		
	}
	
	/**
	 * Adding does not wake the sender, so a new item waits up to one sleep period before it is
	 * sent.
	 */
	public final void enqueueEvent(MonitorEvent event) throws IOException {
		synchronized(pendingEvents) {
			pendingEvents.add(event);
		}
		
	}
	public final void enqueueRecord(AttackInfo record) throws IOException {
		synchronized(pendingRecords) {
			pendingRecords.add(record);
		}
	}
	public final void enqueueStatus(LicenseRecord status) throws IOException {
		synchronized(pendingStatuses) {
			pendingStatuses.add(status);
		}
	}

	/**
	 * Returns the type bytes followed by the payload; TYPE_EVENT plus a 16-byte event payload
	 * gives 17 bytes.
	 */
	private static byte[] frameMessage(byte[] type, byte[] payload) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		output.write(type);
		output.write(payload);
		return output.toByteArray();
	}
}
