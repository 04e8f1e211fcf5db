/*
 * Runs a reverse tunnel. An HTTP request upgraded to a raw socket carries framed traffic from a
 * remote peer, and this handler exposes that traffic as a Socket. Each frame starts with a channel
 * byte: 0 for a control command identified by a short code, 1 for data prefixed by an unsigned
 * length. process reads the handshake until the capability command stores a Connection record and
 * registers this handler by connection id, then schedules it so execute can send command 3 while
 * idle. createSocket hands out a ReverseSocket whose connect, streams and close all share this
 * handler's reader, writer and connected flag, so only one tunnelled session is open at a time.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.connection.AbstractServerList;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.RdpOption;
import com.privitra.gateway.connection.SshOption;
import com.privitra.gateway.connection.TelnetOption;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.connection.VncOption;
import com.privitra.http.HttpOutStream;
import com.privitra.http.handler.HttpHandlerInterface;
import com.privitra.http.handler.HttpResponse;
import com.privitra.protocol.Dropable;
import com.privitra.protocol.HttpHeader;
import com.privitra.protocol.ProtocolListener;
import com.privitra.protocol.SocketSource;
import com.privitra.tools.Hex;
import com.privitra.tools.Id;
import com.privitra.tools.file.TaskInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements HttpHandlerInterface for the upgrade request, Dropable for teardown and TaskInterface
 * for the periodic execute call; each instance holds the state of one upgraded connection.
 */
public class ReverseHandler
    implements HttpHandlerInterface, Dropable, TaskInterface
{
    /**
     * Reads the payload of the tunnelled session, hiding frame headers and acting on control
     * commands that arrive between data frames; available counts the payload bytes left in the
     * current frame.
     */
    final class ReverseInputStream extends InputStream
    {

        /**
         * Loops over incoming frames until a data frame with a nonzero length is current or the
         * stream is closed. A data frame of length 0 leaves available at 0, so the loop continues.
         * Control frames go through handleCommand, and command 6 closes the stream. A channel byte
         * other than 0 or 1 is skipped and the next byte is read.
         */
        private final void fillBuffer()
            throws IOException
        {
            do
            {
                if(available != 0 || closed)
                    return;
                int type = outer.controlReader.readByte();
                if(type == 1)
                    available = outer.readLength();
                else
                if(type == 0 && outer.handleCommand() == 6)
                {
                    closed = true;
                    ReverseHandler.logger.fine("FilterInputStream closed");
                    return;
                }
            } while(true);
        }

        public final synchronized int read()
            throws IOException
        {
            fillBuffer();
            if(closed)
                return -1;
            // Reads straight from the raw control stream; this is a payload byte only because
            // fillBuffer made available greater than 0.
            int b = outer.controlReader.in.read();
            if(b != -1)
                available--;
            return b;
        }

        public final synchronized int read(byte buffer[], int offset, int length)
            throws IOException
        {
            int n;
            fillBuffer();
            if(closed)
                return -1;
            // Capping at available keeps the read from consuming the next frame's header. With 10
            // bytes left and length 64, at most 10 bytes come back, and the next call reads a new
            // header.
            n = Math.min(length, available);
            n = outer.controlReader.in.read(buffer, offset, n);
            if(n != -1)
                available -= n;
            return n;
        }

        /**
         * Reports the raw stream's count, which is not limited to the current frame.
         */
        public final int available()
            throws IOException
        {
            if(closed)
                return 0;
            else
                return outer.controlReader.in.available();
        }

        /**
         * Blocks until the peer's command 6 closes this stream; waitForCommand discards data
         * frames meanwhile, and any IOException, including a read timeout, ends the wait.
         */
        public final synchronized void waitForClose()
        {
            while(!closed) 
                try
                {
                    outer.waitForCommand(6);
                }
                catch(IOException e)
                {
                    return;
                }
        }

        /**
         * Only marks this stream closed; the shared control stream stays open for the handler.
         */
        public final void close()
            throws IOException
        {
            closed = true;
            available = 0;
        }

        /**
         * Payload bytes left in the current data frame.
         */
        private int available;
        private volatile boolean closed;
        private ReverseHandler outer;

        ReverseInputStream()
        {
            super();
            available = 0;
            closed = false;
            outer = ReverseHandler.this;
        }
    }


    /**
     * Writes data frames onto the control channel: channel byte 1, an int length, then the bytes.
     */
    final class ReverseOutputStream extends OutputStream
    {

        public final void write(int b)
            throws IOException
        {
            // After close, writes are dropped silently instead of failing.
            if(closed)
                return;
            outer.controlWriter.writeByte(1);
            // A single byte still goes out as a full frame of length 1.
            outer.controlWriter.writeInt(1);
            outer.controlWriter.writeByte(b);
        }

        public final void write(byte buffer[], int offset, int length)
            throws IOException
        {
            if(closed)
            {
                return;
            } else
            {
                outer.controlWriter.writeByte(1);
                outer.controlWriter.writeInt(length);
                outer.controlWriter.out.write(buffer, offset, length);
                return;
            }
        }

        public final void flush()
            throws IOException
        {
            outer.controlWriter.out.flush();
        }

        public final void close()
            throws IOException
        {
            closed = true;
        }

        private volatile boolean closed;
        private ReverseHandler outer;

        ReverseOutputStream()
        {
            super();
            closed = false;
            outer = ReverseHandler.this;
        }
    }


    /**
     * Socket facade over the tunnel: it never opens a real connection, but sends control commands
     * and hands out the handler's reverse streams.
     */
    final class ReverseSocket extends Socket
    {

        ReverseSocket()
        {
            super();
            outer = ReverseHandler.this;
        }

        /**
         * Binding has no meaning for the tunnel, so it is ignored.
         */
        public final void bind(SocketAddress addr)
            throws IOException
        {
        }

        public final void connect(SocketAddress addr, int timeout)
            throws IOException
        {
            // Clears the real socket's read timeout so the wait for the peer's reply cannot time
            // out; close later sets it to 100.
            outer.source.getSocket().setSoTimeout(0);
            // Command 5 carries the target host length, the host, the port as a short and the
            // timeout.
            outer.sendCommand(5);
            InetSocketAddress target = (InetSocketAddress)addr;
            String targetName = target.getHostString();
            outer.controlWriter.writeInt(targetName.length());
            outer.controlWriter.writeString(targetName);
            int port = target.getPort();
            outer.controlWriter.writeShort(port);
            outer.controlWriter.writeInt(timeout);
            outer.controlWriter.out.flush();
            // Blocks until command 8. handleCommand throws with the peer's reason when the status
            // is nonzero, so a failed connect leaves the streams null and connected false.
            outer.waitForCommand(8);
            outer.dataIn = new ReverseInputStream();
            outer.dataOut = new ReverseOutputStream();
            outer.connected = true;
        }

        public final InputStream getInputStream()
            throws IOException
        {
            // Before a successful connect, or after close, there is no stream; the message reports
            // the connected flag.
            if(outer.dataIn == null)
                throw new IOException("Connected:" + outer.connected);
            else
                return outer.dataIn;
        }

        public final OutputStream getOutputStream()
            throws IOException
        {
            if(outer.dataOut == null)
                throw new IOException("Connected:" + outer.connected);
            else
                return outer.dataOut;
        }

        /**
         * Address and port queries describe the real upgraded socket, not the tunnelled target.
         */
        public final InetAddress getInetAddress()
        {
            return outer.source.getSocket().getInetAddress();
        }

        public final void close()
            throws IOException
        {
            // Closing a socket that is not connected does nothing.
            if(!outer.connected)
                return;
            // Output is closed first so no data frames follow command 6.
            if(outer.dataOut != null)
            {
                outer.dataOut.close();
                outer.dataOut = null;
            }
            // A 100 ms read timeout bounds waitForClose: if the peer never answers with command 6,
            // a timed-out read ends the wait instead of blocking.
            outer.source.getSocket().setSoTimeout(100);
            // After drop the writer is null; then only the local flag is reset.
            if(outer.controlWriter != null)
            {
                outer.sendCommand(6);
                outer.controlWriter.out.flush();
                ReverseHandler.logger.info("Closing reverse session");
                if(outer.dataIn != null)
                {
                    outer.dataIn.waitForClose();
                    outer.dataIn.close();
                    outer.dataIn = null;
                }
            }
            ReverseHandler.logger.info("Closed reverse session");
            outer.connected = false;
        }

        public final int getPort()
        {
            return outer.source.getSocket().getPort();
        }

        public final InetAddress getLocalAddress()
        {
            return outer.source.getSocket().getLocalAddress();
        }

        /**
         * isClosed is the inverse of connected, so a socket that was never connected reports
         * closed.
         */
        public final boolean isClosed()
        {
            return !outer.connected;
        }

        public final boolean isConnected()
        {
            return outer.connected;
        }

        /**
         * The shutdown methods only send command 9 or 10 to the peer; the local streams and the
         * connected flag are unchanged.
         */
        public final void shutdownInput()
            throws IOException
        {
            outer.sendCommand(9);
            outer.controlWriter.out.flush();
        }

        public final void shutdownOutput()
            throws IOException
        {
            outer.sendCommand(10);
            outer.controlWriter.out.flush();
        }

        /**
         * Socket options travel as command 7 with a short option code and its value: 1 no-delay, 2
         * keep-alive, 3 linger, 4 timeout. The header is written inline here, and IOException is
         * rewrapped because the Socket signature allows only SocketException.
         */
        public final void setTcpNoDelay(boolean enabled)
            throws SocketException
        {
            try
            {
                outer.controlWriter.writeByte(0);
                outer.controlWriter.writeShort(7);
                outer.controlWriter.writeShort(1);
                outer.controlWriter.writeByte(enabled ? 1 : 0);
                outer.controlWriter.out.flush();
            }
            catch(IOException e)
            {
                throw new SocketException(e.toString());
            }
        }

        public final void setKeepAlive(boolean on)
            throws SocketException
        {
            try
            {
                outer.controlWriter.writeByte(0);
                outer.controlWriter.writeShort(7);
                outer.controlWriter.writeShort(2);
                outer.controlWriter.writeByte(on ? 1 : 0);
                outer.controlWriter.out.flush();
            }
            catch(IOException e)
            {
                throw new SocketException(e.toString());
            }
        }

        public final void setSoLinger(boolean on, int value)
            throws SocketException
        {
            try
            {
                outer.controlWriter.writeByte(0);
                outer.controlWriter.writeShort(7);
                outer.controlWriter.writeShort(3);
                outer.controlWriter.writeByte(on ? 1 : 0);
                outer.controlWriter.writeInt(value);
                outer.controlWriter.out.flush();
            }
            catch(IOException e)
            {
                throw new SocketException(e.toString());
            }
        }

        /**
         * Sends the timeout to the peer only; the real socket's timeout is set directly by connect
         * and close.
         */
        public final void setSoTimeout(int timeout)
            throws SocketException
        {
            try
            {
                outer.controlWriter.writeByte(0);
                outer.controlWriter.writeShort(7);
                outer.controlWriter.writeShort(4);
                outer.controlWriter.writeInt(timeout);
                outer.controlWriter.out.flush();
            }
            catch(IOException e)
            {
                throw new SocketException(e.toString());
            }
        }

        private ReverseHandler outer;

    }


    public ReverseHandler()
    {
        header = null;
        connectionId = null;
        port = 0;
        connected = false;
        socket = null;
    }

    /**
     * Registry of handlers by connection id, filled when the capability command succeeds and
     * cleared by drop.
     */
    public static ConcurrentLookup<String, ReverseHandler> getReverseHandlers()
    {
        return reverseHandlers;
    }

    /**
     * Lengths arrive as unsigned ints read into a long. Anything above Integer.MAX_VALUE, such as
     * 2147483648, is rejected so the cast to int cannot turn negative.
     */
    private int readLength()
        throws IOException
    {
        long len = controlReader.readUInt();
        if(len < 0L || len > Integer.MAX_VALUE)
            throw new IOException("Invalid length: " + len);
        return (int)len;
    }

    /**
     * Reads one command code and its payload, acts on it and returns the code so callers can wait
     * for a specific command. Unknown codes are logged and returned without reading any payload.
     */
    private int handleCommand()
        throws IOException
    {
        int cmd = controlReader.readShort();
        switch(cmd)
        {
        // Handshake: the server name, kept for the record built by command 1, and a build number
        // that is only logged.
        case 0: // '\0'
            int serverNameLen = readLength();
            serverName = controlReader.readString(serverNameLen);
            long version = controlReader.readUInt();
            logger.info((new StringBuilder("Reverse connection, ver: ")).append(serverName).append(" build: ").append(version).toString());
            break;

        // Capability: exactly one entry giving the forward type, the forwarded port and an
        // optional id.
        case 1: // '\001'
            if(controlReader.readShort() != 1)
                throw new IOException("Only one capability allowed");
            int forwardType = controlReader.readShort();
            // two values that are read and not used
            controlReader.readUInt();
            controlReader.readUInt();
            port = controlReader.readShort();
            int idLength = readLength();
            String idStr;
            // An empty id keeps the id generated in process, so a new record is made. A nonempty
            // id replaces it, so an id already in the server list updates that record instead of
            // adding one.
            if(idLength > 0)
            {
                idStr = controlReader.readString(idLength);
                connectionId = idStr;
            } else
            {
                idStr = connectionId;
            }
            boolean autoCreated = false;
            // insecure starts true, so a failed registration reports the flag as set.
            boolean insecure = true;
            try
            {
                String alias = serverName + "(reverse)";
                int forwardPort = port;
                AbstractServerList servers = (AbstractServerList)UserDataManager.getServerList();
                Connection conn = servers.getConnectionById(idStr);
                boolean isNewRecord = conn == null;
                if(isNewRecord)
                {
                    conn = new Connection();
                    // New records start disabled when the configuration asks for reverse review;
                    // existing records keep their disabled flag.
                    conn.disabled = Config.getInstance().isReverseReview();
                }
                conn.id = idStr;
                conn.displayName = alias;
                conn.server = serverName;
                conn.cached = true;
                // Type 1 sets the VNC port, 2 SSH, 3 Telnet and any other value RDP; options
                // already on the record are kept and only their port changes.
                switch(forwardType)
                {
                case 1: // '\001'
                    if(conn.vnc == null)
                        conn.vnc = new VncOption();
                    conn.vnc.port = forwardPort;
                    break;

                case 2: // '\002'
                    if(conn.ssh == null)
                        conn.ssh = new SshOption();
                    conn.ssh.port = forwardPort;
                    break;

                case 3: // '\003'
                    if(conn.telnet == null)
                        conn.telnet = new TelnetOption();
                    conn.telnet.port = forwardPort;
                    break;

                default:
                    if(conn.rdp == null)
                        conn.rdp = new RdpOption();
                    conn.rdp.port = forwardPort;
                    break;
                }
                if(isNewRecord)
                    servers.add(conn);
                // The handler is registered under the same id as the record.
                reverseHandlers.map.put(idStr, this);
                autoCreated = true;
                insecure = conn.disabled;
            }
            catch(IOException e)
            {
                logger.log(Level.SEVERE, "processCap", e);
            }
            // The reply is command 2: status 0 with the id on success, or 1 with no id on failure,
            // then the insecure byte taken from the record's disabled flag.
            String createdId = autoCreated ? idStr : null;
            int createdIdLength = createdId != null ? createdId.length() : 0;
            controlWriter.writeByte(0);
            controlWriter.writeShort(2);
            controlWriter.writeInt(autoCreated ? 0 : 1);
            controlWriter.writeInt(createdIdLength);
            if(createdIdLength > 0)
                controlWriter.writeString(createdId);
            controlWriter.writeByte(insecure ? 1 : 0);
            controlWriter.out.flush();
            break;

        // Command 3 has no payload; execute sends it while idle.
        case 3: // '\003'
            break;

        // Closes both reverse streams, which makes reads return -1 and lets waitForClose return.
        case 6: // '\006'
            if(cmd == 6)
            {
                if(dataIn != null)
                    dataIn.close();
                if(dataOut != null)
                    dataOut.close();
                logger.fine("CMD_SOCKET_CLOSE received");
            }
            break;

        // Result of a connect request: a nonzero status becomes an IOException carrying the peer's
        // reason.
        case 8: // '\b'
            int resultStatus = (int)controlReader.readUInt();
            int reasonLength = readLength();
            String reasonStr = controlReader.readString(reasonLength);
            if(resultStatus != 0)
                throw new IOException(reasonStr);
            break;

        default:
            logger.warning((new StringBuilder("Invalid ctrl cmd: ")).append(cmd).toString());
            break;
        }
        return cmd;
    }

    public void setRootDir(Path path)
    {
    }

    public void setSource(SocketSource src)
    {
        source = src;
    }

    public void setProtocolListener(ProtocolListener listener)
    {
    }

    public void setHeader(HttpHeader header)
    {
        this.header = header;
    }

    /**
     * Accepts only requests with Connection: upgrade and Upgrade: socket, both matched
     * case-sensitively; all others get a 406 reply.
     */
    public boolean process(InputStream in, OutputStream out)
        throws IOException
    {
        String connection = header.getHeader("Connection");
        boolean upgrade = false;
        String upgradeType = connection;
        if("upgrade".equals(upgradeType))
        {
            upgradeType = header.getHeader("Upgrade");
            upgrade = "socket".equals(upgradeType);
        }
        if(!upgrade)
        {
            HttpResponse response = new HttpResponse(new HttpOutStream(out));
            response.sendText("Invalid connection", 406);
            return true;
        }
        // From here the HTTP streams carry frames. A fresh id is assigned before the handshake so
        // command 1 can fall back to it.
        controlReader = new ChannelReader(in);
        controlWriter = new ChannelWriter(out);
        connectionId = Id.getId();
        // Every frame before the capability command must be on the control channel; a data frame
        // at this stage fails the request.
        do
        {
            int channel = controlReader.readByte();
            if(channel != 0)
                throw new IOException((new StringBuilder("Control Channel expected, actual:")).append(channel).toString());
            if(handleCommand() == 1)
                break;
        } while(true);
        // Handing the handler to the scheduler pairs with removeTask in drop.
        TaskScheduler.getInstance().addTask(this, 300000);
        logger.info((new StringBuilder("Task added ")).append(toString()).toString());
        return false;
    }

    public void setSSL(boolean ssl)
    {
    }

    /**
     * Writes only the control header; callers append the payload and flush.
     */
    private final void sendCommand(int cmd)
        throws IOException
    {
        controlWriter.writeByte(0);
        controlWriter.writeShort(cmd);
    }

    /**
     * Consumes frames until the given command arrives. Other commands are still acted on by
     * handleCommand, and data frames are read fully and discarded with a hex log so the stream
     * stays aligned on frame boundaries.
     */
    private final void waitForCommand(int mustCode)
        throws IOException
    {
        int cmd;
        do
        {
            int type = controlReader.readByte();
            if(type == 0)
            {
                cmd = handleCommand();
                if(cmd == mustCode)
                    return;
                logger.warning((new StringBuilder("Unhandled CMD: ")).append(cmd).toString());
            } else
            if(type == 1)
            {
                int forwardLength = readLength();
                if(forwardLength < 0)
                    throw new IOException("Invalid length: " + forwardLength);
                byte forwardData[] = new byte[forwardLength];
                controlReader.readFully(forwardData, 0, forwardLength);
                logger.warning((new StringBuilder("Unhandled forward : ")).append(Hex.toHex(forwardData)).toString());
            } else
            {
                logger.warning((new StringBuilder("Invalid channel:")).append(type).toString());
            }
        } while(true);
    }

    /**
     * All sockets share this handler's streams and flags, so a new one first closes the previous
     * session.
     */
    public final Socket createSocket()
    {
        if(socket != null)
        {
            try
            {
                socket.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            socket = null;
        }
        socket = new ReverseSocket();
        return socket;
    }

    /**
     * While no tunnelled session is open, each run sends command 3; any failure, such as a broken
     * channel, drops the handler.
     */
    public void execute()
    {
        try
        {
            if(!connected)
            {
                sendCommand(3);
                controlWriter.out.flush();
            }
        }
        catch(Throwable e)
        {
            drop();
        }
    }

    /**
     * The registry entry is removed only if it still points to this handler, so a newer handler
     * registered under the same id keeps its entry. Reader and writer are set to null after
     * closing.
     */
    public void drop()
    {
        logger.info("Drop everying for reverse handler");
        if(TaskScheduler.getInstance().removeTask(this) != null)
            logger.info("Task remove " + toString());
        ReverseHandler handler = reverseHandlers.get(connectionId);
        if(handler != this)
            logger.warning("Not the same, ignored");
        else
            reverseHandlers.map.remove(connectionId);
        try
        {
            if(socket != null)
                socket.close();
            if(controlReader != null)
            {
                controlReader.in.close();
                controlReader = null;
            }
            if(controlWriter != null)
            {
                controlWriter.out.close();
                controlWriter = null;
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    private String serverName;
    private static Logger logger = Logger.getLogger(ReverseHandler.class.getName());
    private static ConcurrentLookup<String, ReverseHandler> reverseHandlers = new ConcurrentLookup<>();
    private HttpHeader header;
    /**
     * Generated in process and replaced by a peer-supplied id in command 1; it is the registry
     * key.
     */
    private String connectionId;
    private int port;
    private ChannelReader controlReader;
    private ChannelWriter controlWriter;
    private ReverseInputStream dataIn;
    private ReverseOutputStream dataOut;
    private SocketSource source;
    /**
     * True between a successful connect and close; execute sends command 3 only while it is false.
     */
    private boolean connected;
    private ReverseSocket socket;




}
