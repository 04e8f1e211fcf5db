package com.privitra.smb2.transport.directtcp;

import com.privitra.protocol.commons.Endian;
import com.privitra.protocol.transport.TransportLayer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;

import com.privitra.protocol.commons.buffer.DataView;

/**
 * SMB2 over direct TCP (MS-SMB2 2.1): each message goes after a 4-byte header, a zero byte and a
 * 24-bit big-endian length.
 */
public class DirectTcpTransport implements TransportLayer {

	private final SocketFactory socketFactory;
	private final int soTimeout;
	private Socket socket;
	private DataInputStream in;
	private OutputStream out;

	public DirectTcpTransport(SocketFactory socketFactory, int soTimeout) {
		this.socketFactory = socketFactory;
		this.soTimeout = soTimeout;
	}

	@Override
	public void connect(InetSocketAddress address) throws IOException {
		socket = socketFactory.createSocket(address.getHostString(), address.getPort());
		socket.setSoTimeout(soTimeout);
		in = new DataInputStream(socket.getInputStream());
		out = socket.getOutputStream();
	}

	@Override
	public synchronized void write(DataView message) throws IOException {
		byte[] data = message.getAvailableData();
		byte[] frame = new byte[4 + data.length];
		frame[1] = (byte) (data.length >> 16);
		frame[2] = (byte) (data.length >> 8);
		frame[3] = (byte) data.length;
		System.arraycopy(data, 0, frame, 4, data.length);
		out.write(frame);
		out.flush();
	}

	@Override
	public DataView read() throws IOException {
		int len = in.readInt() & 0x00FFFFFF;
		byte[] data = new byte[len];
		in.readFully(data);
		return new DataView(data, Endian.LITTLE);
	}

	@Override
	public void disconnect() throws IOException {
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}
}
