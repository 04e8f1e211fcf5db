/*
 * Runs one remote desktop session on its own thread, keeping the connection alive and passing
 * client input to it. The constructor fills the shared connection settings from the gateway
 * configuration. run() then checks the port, optionally sends wake-on-LAN, builds the channel
 * factory and connects. It pumps incoming PDUs until exit() or a fatal error, and goes around
 * again when reconnect() or a redirect asks for a new connection. Input methods keep keyboard and
 * mouse state under the connected flag. Clipboard, RemoteApp, drive and monitor-layout requests
 * are turned into channel packets. Joining shadow handlers either wait for a forced reconnect or
 * receive the main session's history through processHistory().
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.SessionConfig;
import com.privitra.gateway.client.ClientException;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.client.OutputSource;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.plugin.ManagerInterface;
import com.privitra.gateway.plugin.RemoteAppInterface;
import com.privitra.gateway.tool.PortCheker;
import com.privitra.tools.DataUtil;
import com.privitra.tools.NumberUtil;
import com.privitra.tools.TimeoutCallbackInterface;
import com.privitra.tools.TimeoutTimer;
import com.privitra.tools.Variable;
import com.privitra.tools.file.PathTool;
import com.privitra.websocket.Message;
import com.privitra.websocket.OutputInterface;
import com.privitra.websocket.general.DataProcessor;
import com.privitra.websocket.general.Runner;
import com.privitra.websocket.handler.AbstractSessionHandler;
import com.privitra.websocket.rdp.smartcard.SmarCardStub;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.mcs.ChannelFactory;
import net.renvatec.mcs.DeviceInfo;
import net.renvatec.mcs.printer.Print2FileDevice;
import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.utils.DataView;

/**
 * This class runs RDP in a separate thread.
 */
public final class RdpRunner extends Runner implements PortHandler, TimeoutCallbackInterface {
	/**
	 * Channel handlers are assigned before or during createChannelFactory(); the public ones are
	 * set from outside before run() and only registered if non-null.
	 */
	public ClipboardChannel clipboardChannel;
	private RailChannel2 remoteAppChannel;
	private FileTransferHandler driveRedirector;
	public AudioChannelHandler audioChannel;
	public SmartCardChannelHandler smartCardHandler;
	public MessageChannelHandler messageHandler;
	public SecureChannel assistanceChannel;
	public ForwardDvcChannel monitorLayoutChannel;
	/**
	 * Each channel in this map's values is registered on every new connection, after the plugin
	 * channels.
	 */
	public VirtualChannelMap ExtraChannelRegistry;
	private ChannelFactory channelFactory;
	public RdpConfig rdpConfig;
	public RdpConnection rdpConnection;
	/**
	 * Cleared by exit(); run() sets it again at the top of each connection attempt, and exit()
	 * uses it to run its teardown only once.
	 */
	private volatile boolean keepRunning;
	/**
	 * Shadow handlers waiting to be added; the list object is also the lock for all join and
	 * history state.
	 */
	private List<AbstractSessionHandler> pendingJoinHandlers = new ArrayList<>();
	public ServerAssignListener serverAssignListener;

	/**
	 * History packets from the main session, kept until the final packet arrives and then replayed
	 * to every pending handler.
	 */
	private List<byte[]> historyPackets = new ArrayList<>();
	/**
	 * Set once a history request has been sent, so later joins only queue and do not ask again
	 * until processHistory() finishes.
	 */
	private volatile boolean historyRequested;
	/**
	 * True after reconnection request from console is sent to this client,
	 * false after connected
	 */
	private volatile boolean reconnecting;
	/**
	 * True while the RDP session is connected.
	 */
	public volatile boolean connected;
	/**
	 * Set only when the file clipboard format was offered in createChannelFactory();
	 * handleChannelData() serves console file requests only while this is true.
	 */
	private boolean canCopyFile;
	private boolean loggedIn;
	public Path driveDirectory;
	/**
	 * A one-pixel rectangle that ping() refreshes, placed at the first monitor's corner relative
	 * to the whole desktop's origin.
	 */
	private final int refreshLeft, refreshTop, refreshRight, refreshBottom;
	private boolean capsLockOn;
	private boolean numLockOn;
	private boolean scrollLockOn;
	/**
	 * Loaded from the configuration once per process, on the first construction; -1 means not yet
	 * read.
	 */
	private static int keyDelay = -1;
	/**
	 * Zero means not yet read; like keyDelay it is shared by all runners.
	 */
	private static int historyTimeout;
	private int lastScancode;
	/**
	 * A key press that was already injected by sendCutOrCopy(); the next press of that same
	 * scancode is dropped once.
	 */
	private int pendingScancode;
	private boolean keyPressed;
	/**
	 * Set when sendCutOrCopy() injected its own Ctrl press, so the client's next Ctrl press is
	 * swallowed.
	 */
	private boolean suppressCtrl;
	/**
	 * True when the mapped drive lives in a fresh temporary directory, which exit() then deletes.
	 */
	private boolean tempDrive;
	private TimeoutTimer resetTimer;
	private boolean resetOnJoin;
	/**
	 * Starts as the negated minimum resolution change; reconnect() flips its sign each time it
	 * nudges the height.
	 */
	private int resChangeStep;
	public AtomicBoolean mouseDown = new AtomicBoolean();
	/**
	 * Last mouse flags that had bit 0x8000 set, replayed with that bit cleared by releaseMouse().
	 */
	private int mouseFlags;
	private int mouseX;
	private int mouseY;
	/**
	 * Scancode of the Shift key currently held (42 or 54), or 0; sendNumpadUnicode() lifts it
	 * before typing a numpad digit.
	 */
	private int shiftScancode;

	public RdpRunner(RdpConfig request) {
		super((DataProcessor) request.dataProcessor);
		setName("RdpRunner");
		rdpConfig = request;
		Config config = Config.getInstance();
		// Example: a configured minimum change of 2 gives -2 here, the first step reconnect() may
		// apply.
		resChangeStep = -config.getMinResChange();

		// Without monitor data the ping rectangle is (0,0)-(1,1); otherwise it sits at the first
		// monitor's top-left. For example, with the first rect at x 100 and minX -1920, left is
		// 2020 and right 2021.
		if (request.monitors == null) {
			refreshLeft = 0;
			refreshTop = 0;
			refreshRight = 1;
			refreshBottom = 1;
		} else {
			int table[][] = request.monitors.rects;
			refreshLeft = table[0][0] - request.monitors.minX;
			refreshTop = table[0][1] - request.monitors.minY;
			refreshRight = refreshLeft + 1;
			refreshBottom = refreshTop + 1;
		}

		// The static sentinels make the first runner fix these values for every later runner in
		// the process.
		if (keyDelay == -1) {
			keyDelay = config.getKeyDelay();
		}

		if (historyTimeout == 0) {
			historyTimeout = config.getHistoryTimeout();
		}

		// Certificate-only trust is forced off unless both trust store and password are set; it is
		// switched on only when the configuration asks for it and is otherwise left as requested.
		if (config.getTrustStore() == null || config.getTrustStorePassword() == null) {
			request.trustCertOnly = false;
		} else if (config.isTrustCertOnly()) {
			request.trustCertOnly = true;
		}

		resetOnJoin = config.resetOnJoin();
		String[] cipherSuites = config.getCipherSuitesClient();
		if (cipherSuites != null && cipherSuites.length > 0) {
			request.cipherSuites = cipherSuites;
		}

		// A routing token already present in the request wins; the configured load-balance string
		// is used only as a fallback and is sent as the platform default encoding's bytes.
		if (request.routingToken == null) {
			String loadBalanceInfo = config.getLoadBalanceInfo();
			if (loadBalanceInfo != null) {
				request.routingToken = loadBalanceInfo.getBytes();
				logger.fine("Set loadBalanceInfo from gateway.conf:" + loadBalanceInfo);
			}
		}
	}

	/**
	 * Propagates a replaced processor to the config, the live connection and the drive redirector,
	 * so later output from any of them reaches the new processor.
	 */
	@Override
	public void setDataProcessor(DataProcessor processor) {
		super.setDataProcessor(processor);
		if (this.rdpConfig != null) {
			this.rdpConfig.dataProcessor = (ChannelProcessor) processor;
		}

		if (this.rdpConnection != null) {
			this.rdpConnection.setDataProcessor((ChannelProcessor) processor);
		}

		if (this.driveRedirector != null) {
			this.driveRedirector.setFileReader(processor);
		}
	}

	@Override
	public String toString() {
		return "server:" + rdpConfig.server
				+ (" port:" + rdpConfig.port)
				+ (" user:" + rdpConfig.username)
				+ (" domain:" + rdpConfig.domain)
				+ (" vmid:" + rdpConfig.vmid)
				+ (" hash:" + hashCode());
	}

	/**
	 * Each pass of the outer loop is one connection; the inner loop reads PDUs. Leaving the inner
	 * loop with a redirect marker (-1) or with reconnecting set starts a new pass. Any other exit
	 * stops the thread.
	 */
	@Override
	public void run() {
		// A failed pre-check shows an error to the client and returns without calling exit(),
		// since nothing has been connected yet.
		if (rdpConfig.portCheckTimes > 0) {
			PortCheker checker = new PortCheker(rdpConfig.server, rdpConfig.port,
					rdpConfig.portCheckTimes, rdpConfig.portCheckInterval);

			checker.run();
			if (checker.isUnknownHost) {
				logger.severe("Checker: Unknown host: " + rdpConfig.server);
				try {
					processor.showMessge(Information.ERROR_UNKNOW_HOST, null);
				} catch (IOException e) {
				}

				return;
			}

			if (!checker.connected) {
				logger.severe("Checker: Port: " + rdpConfig.port + " is not open");
				try {
					processor.showMessge(Information.ERROR_CONNECTION_REFUSED, null);
				} catch (IOException e) {
				}

				return;
			}
		}

		long start = 0;
		int timeout = 0;

		// Wake-on-LAN mode measures a deadline from here across all retries of the outer loop.
		if (rdpConfig.mac != null) {
			timeout = Config.getInstance().wakeOnLanTimeout();
			start = System.currentTimeMillis();
		}

		while (true) {
			connected = false;
			keepRunning = true;

			// Each retry resends the magic packet and waits before connecting. Example: a 60000 ms
			// timeout waits 10000 ms per round; a short timeout still waits at least 2222 ms.
			if (rdpConfig.mac != null) {
				long now = System.currentTimeMillis();
				if (now - start > timeout) {
					logger.severe("Failed to wake mac:" + rdpConfig.mac + " ip:" + rdpConfig.macIP + " in " + timeout + "ms");
					exit();
					return;
				}

				try {
					TpktHeader.sendWakeOnLan(rdpConfig.macIP, rdpConfig.mac);
					logger.info("Sent WoL, ip:" + rdpConfig.macIP + ", mac:" + rdpConfig.mac);
				} catch (IOException e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
				}

				int sleep = (int) Math.max(2222, timeout / 6);
				try {
					sleep(sleep);
				} catch (InterruptedException e) {
				}

				// Marking the attempt as a reconnect makes a failed connect below sleep and loop
				// instead of ending the session, until the deadline above runs out.
				reconnecting = true;
			}

			try {
				// The factory is rebuilt on every pass, so a reconnect gets fresh channel objects.
				channelFactory = createChannelFactory();
			} catch (ClientException e) {
				try {
					processor.showMessge(Information.ERROR_GENERAL, getErrMsg(e));
				} catch (IOException ex) {
				}

				logger.log(Level.SEVERE, e.getMessage(), e);
				exit();
				return;
			}

			rdpConnection = new RdpConnection(channelFactory, rdpConfig);
			try {
				rdpConnection.connect(rdpConfig.username, rdpConfig.server,
						rdpConfig.domain, rdpConfig.password,
						rdpConfig.command, rdpConfig.directory);
				if (serverAssignListener != null) {
					serverAssignListener.serverAssigned();
				}
			} catch (CredentialsRejectedException e) {
				logger.log(Level.INFO, e.getMessage(), e);
				((ChannelProcessor) processor).requireCredential(e.username, e.domain, e.reason);
				exit();
				return;
			} catch (Throwable e) {
				// During a reconnect, connection failures are retried about once a second without
				// telling the client.
				if (reconnecting) {
					if (logger.isLoggable(Level.FINER)) {
						logger.log(Level.FINER, "Reconnecting:" + sessionId, e);
					}

					try {
						sleep(999);
					} catch (InterruptedException e1) {
					}

					continue;
				}

				// Only unknown-host and refused-connection failures get their own message codes;
				// everything else reports the general error with the exception text.
				int reason = Information.ERROR_GENERAL;
				String extra = getErrMsg(e);
				if (e instanceof UnknownHostException) {
					reason = Information.ERROR_UNKNOW_HOST;
					extra = rdpConfig.server;
				} else if (e instanceof ConnectException) {
					reason = Information.ERROR_CONNECTION_REFUSED;
					extra = null;
				}

				try {
					processor.showMessge(reason, extra);
				} catch (IOException e1) {
					logger.log(Level.SEVERE, e1.getMessage(), e1);
				}

				logger.log(Level.SEVERE, "Session:" + sessionId, e);
				exit();
				return;
			}

			// isCorrupted is a one-element array so processNextPdu() can report back through it.
			int reconnectionPdu = 0;
			boolean isCorrupted[] = new boolean[1];
			try {
				// The client is told the new screen geometry before the connected flag opens the
				// input methods. The reconnecting flag tells it whether this is a fresh start or a
				// resumed session.
				processor.onReset(rdpConfig.width, rdpConfig.height,
						rdpConfig.server_bpp, 0, reconnecting);
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			reconnecting = false;
			connected = true;

			while (keepRunning) {
				if (Thread.interrupted()) {
					System.out.println("xxxx");
					break;
				}

				try {
					// Normal path: each PDU is handled and the loop continues; only the catches
					// below fall through to the break.
					reconnectionPdu = rdpConnection.processNextPdu(isCorrupted);
					continue;
				} catch (ReconnectException re) {
					// A redirect ends this connection and the outer loop connects again with the
					// updated settings.
					reconnectionPdu = -1;
				} catch (RailException re) {
					try {
						processor.showMessge(Information.ERROR_GENERAL, re.getMessage());
					} catch (IOException ee) {
					}
					continue;
				} catch (Throwable e) {
					// An error while not reconnecting is fatal. It is logged by kind, the
					// connection is dropped, and exit() runs unless keepRunning shows it already
					// did.
					if (!reconnecting) {
						if (e instanceof ProtocolException2) {
							try {
								processor.showMessge(Information.ERROR_GENERAL, e.getMessage());
							} catch (IOException ee) {
							}
						}

						if (e instanceof EOFException || e instanceof SocketException) {
							logger.info("RDP runner closed:" + sessionId);
							if (logger.isLoggable(Level.FINER)) {
								logger.log(Level.FINER, "RDP runner closed:" + sessionId, e);
							}
						} else if (connected) {
							logger.log(Level.SEVERE, "RDP runner closed:" + sessionId, e);
						} else {
							logger.info("RDP runner closed:" + sessionId);
						}

						if (rdpConnection != null) {
							rdpConnection.disconnect();
							rdpConnection = null;
						}

						if (!keepRunning) {
							return;
						}

						this.exit();
						return;
					}

					// While reconnecting, the error is expected because reconnect() closed the
					// socket; the break below and the reconnecting check restart the outer loop.
					if (logger.isLoggable(Level.FINER)) {
						logger.log(Level.FINER, "Reconnecting:" + sessionId, e);
					}
				}

				break;
			}

			if (reconnectionPdu == -1 || reconnecting) {
				logger.info("Redirecting/reconnecting to session on " + rdpConfig.server);
				continue;
			}

			logger.info("Loop stopped, keepRunning:" + keepRunning + " reconnecting:" + reconnecting);
			break;
		}

		connected = false;
	}

	@Override
	public void exit() {
		if (driveRedirector != null) {
			driveRedirector.exit();
			driveRedirector = null;
		}
		if (driveDirectory != null && tempDrive && Files.exists(driveDirectory)) {
			try {
				PathTool.deleteDirectory(driveDirectory);
			} catch (IOException e) {
				logger.log(Level.WARNING, e.getMessage(), e);
			}
		}

		if (!keepRunning) {
			return;
		}

		// Mouse release must come before connected is cleared, because pushMouse() drops input
		// once the session is no longer connected.
		releaseMouse(false);
		keepRunning = false;
		connected = false;
		super.exit();
		if (rdpConnection != null) {
			rdpConnection.disconnect();
			rdpConnection = null;
		}

		historyPackets.clear();
		pendingJoinHandlers.clear();
	}

	/**
	 * Builds the substitution variables used to expand drive paths. The user and domain of an
	 * attached session override the request's own values; a missing session domain keeps the
	 * request domain.
	 */
	private static Variable buildVariable(RdpConfig config, String tag) {
		HashMap<String, String> map = new HashMap<>();
		map.put("server", config.server);
		map.put("user", config.username);
		map.put("domain", config.domain);
		if (tag != null) {
			// A tag that starts with a slash or backslash, or contains a dot, is rejected with a
			// RuntimeException before it can reach a path.
			if (tag.startsWith("/") || tag.startsWith("\\") || tag.indexOf(".") != -1) {
				throw new RuntimeException("Invalid value for tag:" + tag);
			}
			map.put("__tag", tag);
		}

		if (config.session != null && config.session.userName != null) {
			map.put("user", config.session.userName);
			if (config.session.domain != null) {
				map.put("domain", config.session.domain);
			}
		}

		return new Variable(map);
	}

	/**
	 * Creates the channel factory with all virtual channels of this session.
	 */
	private ChannelFactory createChannelFactory() throws ClientException {
		ChannelFactory f = new ChannelFactory();
		// Clipboard is set up when mapping is on or when a shared clipboard id is given; with only
		// a shared id the channel gets an empty format list.
		boolean usingClipboard = rdpConfig.mapClipboard || rdpConfig.shareClipboardId != null;
		boolean usingAudio = false;
		boolean usingDrive;
		Config config = Config.getInstance();

		if (usingClipboard) {
			// Format 13 is always offered when mapping is on; the others only without text-only
			// mode, and 49270 only when file copy is allowed, which also enables console file
			// requests in handleChannelData().
			ArrayList<Integer> ids = new ArrayList<>();
			if (rdpConfig.mapClipboard) {
				ids.add(13);
				if (!rdpConfig.copyTextOnly) {
					ids.add(49338);
					ids.add(8);
					ids.add(49386);
					ids.add(49630);
					ids.add(3);
					if (config.canCopyFile()) {
						ids.add(49270);
						canCopyFile = true;
					}
				}
			}

			int ar[] = new int[ids.size()];
			for (int i = 0; i < ar.length; i++) {
				ar[i] = ids.get(i);
			}

			clipboardChannel = new ClipboardChannel((ChannelProcessor) processor, ar,
					rdpConfig.gatewayAddr, rdpConfig.copyToLocal, rdpConfig.copyToRemote);
			clipboardChannel.shareClipboardId = rdpConfig.shareClipboardId;
			f.register(clipboardChannel);
		}

		// Audio is also forced on by disk or printer mapping, and any of those or a smart card
		// makes the drive flag true.
		usingAudio = rdpConfig.playSound == 0 || rdpConfig.mapDisk || rdpConfig.mapPrinter;
		usingDrive = usingAudio || rdpConfig.mapDisk || rdpConfig.mapSmartCard;

		if (rdpConfig.passwordIsPin) {
			rdpConfig.useCredSSP = 2;
		}

		if (usingAudio) {
			String sessionId = null;
			if (rdpConfig.audioStream) {
				// With an audio stream, the output is bound to the session id of the first child;
				// the call needs a first child to exist.
				sessionId = processor.getFirstChild().getSessionId();
			}
			DeviceAudioOutput output = new DeviceAudioOutput((ChannelProcessor) processor, sessionId);
			audioChannel = new AudioChannelHandler(output, rdpConfig.soundPref);
			f.register(audioChannel);
		}

		DeviceManager deviceManager = new DeviceManager(rdpConfig.hostname, config.getWWWDisposable());
		deviceManager.portHandler = this;
		RdpdrChannel rdpdrChannel = new RdpdrChannel(deviceManager);
		// The printer name falls back from the request to the configuration and then to a fixed
		// default; the driver falls back from the request to the configuration.
		if (rdpConfig.mapPrinter) {
			String printer = rdpConfig.printer;

			if (printer == null || printer.length() == 0) {
				printer = config.getPrinterName();
			}

			if (printer == null || printer.length() == 0) {
				printer = "Remote Printer from Client";
			}

			String printerDriver = rdpConfig.printerDriver;
			if (printerDriver == null || printerDriver.length() == 0) {
				printerDriver = config.getPrinterDriver();
			}

			// Without a driver, the drive channel is only marked ready and given the printer name,
			// and no device is queued.
			if (printerDriver == null) {
				rdpdrChannel.ready = true;
				if (printer != null) {
					rdpdrChannel.printerName = printer;
				}
			} else {
				// Names and drivers pair by index, and only the first printer is passed true as
				// its last-but-one flag. Example: printers "A;B;C" with drivers "d1;d2" give A
				// with d1, B with d2, and C with the whole string "d1;d2".
				String[] printers = printer.split(";");
				String[] driver = printerDriver.split(";");
				for (int i = 0; i < printers.length; i++) {
					String dr = i < driver.length ? driver[i] : printerDriver;
					rdpdrChannel.queueDevice(new Print2FileDevice(dr.trim(), printers[i].trim(), i == 0, deviceManager.dataPath));
				}
			}

			deviceManager.channelHandler = rdpConfig.fileCallback;
		}

		// The smart card stub is wired both ways: the drive channel owns the stub, and the handler
		// sends through the drive channel.
		if (usingDrive || smartCardHandler != null) {
			if (smartCardHandler != null) {
				SmarCardStub smartCard = new SmarCardStub(smartCardHandler);
				rdpdrChannel.smartCard = smartCard;
				smartCardHandler.dataSender = rdpdrChannel;
			}
		}
		// the message channel hands what the client sends on it to rdpdr as well
		if (messageHandler != null) {
			messageHandler.setListener(rdpdrChannel::sendData);
		}

		// When recording, a "tools" device backed by the configured tools directory is attached to
		// the drive channel, and the directory is created if missing.
		if (shouldRecordSession()) {
			String path = config.getToolsDir();

			Path dirPath = null;
			try {
				dirPath = TpktHeader.resolvePath(path);
				if (!Files.exists(dirPath)) {
					Files.createDirectories(dirPath);
				}
			} catch (IOException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}

			// A directory that cannot be resolved or created aborts the factory with a
			// ClientException, which run() reports to the client before calling exit().
			if (dirPath == null) {
				logger.severe("failed to create tools dir:" + path);
				throw new ClientException("Failed to create tools dir:" + path);
			} else {
				DeviceInfo dev = new DeviceInfo(dirPath);
				dev.setDeviceId(0);
				dev.dosName = "tools";
				dev.setLongName("tools");
				dev.setActions(3);
				dev.writeDelay = config.getDriveWriteDelay();

				try {
					rdpdrChannel.attachDevice(dev);
				} catch (Exception e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
				}
			}
		}

		f.register(rdpdrChannel);
		if (rdpConfig.isRail) {
			// On a reconnect no program is passed, so the RemoteApp channel does not receive the
			// program for a session that is being resumed.
			String program = reconnecting ? null : rdpConfig.remoteProgram;
			remoteAppChannel = new RailChannel2(program, rdpConfig.remoteWorkDir, rdpConfig.remoteArgs, sessionId);
			remoteAppChannel.setSize(rdpConfig.waWidth, rdpConfig.waHeight);
			remoteAppChannel.desktopWidth = rdpConfig.dpWidth;
			remoteAppChannel.desktopHeight = rdpConfig.dpHeight;
			remoteAppChannel.channelHost = (ChannelProcessor) processor;
			f.register(remoteAppChannel);
		}

		// The monitor-layout channel is registered only when it has at least one channel id.
		if (monitorLayoutChannel != null && monitorLayoutChannel.channelIds.size() > 0) {
			f.register(monitorLayoutChannel);
		}

		ManagerInterface plugin = config.getPluginManager();
		if (plugin != null) {
			AbstractChannel[] channels = plugin.getChannels(sessionId);
			if (channels != null) {
				for (AbstractChannel channel : channels) {
					f.register(channel);
				}
			}
		}

		if ("cellsell".equals(Config.getInstance().getTag())) {
			f.register(new CsdroidChannel());
		}

		if (ExtraChannelRegistry != null) {
			for (AbstractChannel ch : ExtraChannelRegistry.channels.values()) {
				f.register(ch);
			}
		}

		// Remote assistance registers its ticket channel first and then the secure channel that
		// wraps it.
		if (rdpConfig.assistance != null) {
			EncomspChannel encomspChannel = new EncomspChannel(rdpConfig.assistance.ticket);
			f.register(encomspChannel);
			assistanceChannel = new SecureChannel(rdpConfig.assistance, (ChannelProcessor) processor, rdpConfig.assistance.ticket, encomspChannel);
			f.register(assistanceChannel);
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Redirection" + ", audio:" + usingAudio + " clipboard:" + usingClipboard
					+ " drive:" + usingDrive + " printer:" + rdpConfig.mapPrinter
					+ " mic:" + rdpConfig.audioRecord);
		}
		return f;
	}

	@Override
	public void sendMouse(final int flags, final int x, final int y) {
		pushMouse(flags, x, y);
	}

	/**
	 * Input is dropped while not connected. The last position is always stored, but flags only
	 * when bit 0x8000 is set, so releaseMouse() can replay the last such event.
	 */
	public void pushMouse(final int flags, final int x, final int y) {
		if (!connected || rdpConnection == null) {
			return;
		}
		rdpConnection.sendInputEvent(32769, flags, x, y);
		if ((flags & 0x8000) != 0) {
			mouseFlags = flags;
		}
		mouseX = x;
		mouseY = y;
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("--input flags:" + flags + " x:" + x + " y:" + y + " downFlag:" + mouseDown);
		}
	}

	@Override
	public void sendScancode(int flags, int scancode, int keyState) {
		pushScancode(flags, scancode, keyState, null);
	}

	/**
	 * Sends a scancode to the server and tracks the lock and shift key state.
	 */
	public synchronized void pushScancode(int flags, int scancode, int keyStatus, final String keyValue) {
		// All key paths below share this lock with sendUnicode() and syncKeyboard(), so the lock
		// flags and pending-key markers change one event at a time.
		if (!connected || rdpConnection == null) {
			return;
		}

		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("client scancode:" + scancode + " flags:" + flags + " key:" + keyValue);
		}

		boolean sendStatus = false;
		// Flags 0 is treated as a key press; lock keys toggle the local state only on press, and
		// the new state is sent to the client after the key goes out.
		if (flags == 0) {
			switch (scancode) {
				case 58: // 0x3A
					capsLockOn = !capsLockOn;
					sendStatus = true;
					break;
				case 69: // 0x45
					numLockOn = !numLockOn;
					sendStatus = true;
					break;
				case 0x46: // 70
					scrollLockOn = !scrollLockOn;
					sendStatus = true;
					break;
				case 0x1D:
				case 0x9D:// Ctrl
					// Swallows the client's own Ctrl press once after sendCutOrCopy() injected
					// one.
					if (suppressCtrl) {
						suppressCtrl = false;
						return;
					}
					break;
				case 42:
				case 54:
					shiftScancode = scancode;
					break;
				default:
					// A press of the key sendCutOrCopy() already sent is dropped once. Any other
					// key clears the marker so it cannot swallow a later press.
					if (pendingScancode > 0) {
						if (scancode == pendingScancode) {
							pendingScancode = 0;
							return;
						}

						pendingScancode = 0;
					}
					break;
			}
		} else {
			// Any non-press event for a Shift key clears the remembered Shift.
			if (scancode == 42 || scancode == 54) {
				shiftScancode = 0;
			}
		}

		rdpConnection.sendScancode(flags, scancode);
		lastScancode = scancode;
		// lastScancode and keyPressed let sendCutOrCopy() see whether Ctrl is currently held.
		keyPressed = flags == 0;

		if (processor != null) {
			processor.recordScancode(flags, scancode);
			processor.recordKeyboardEventKey(flags, keyValue);
		}

		if (sendStatus) {
			sendKeyboardState(keyStatus);
		}

		// The delay runs while the lock is held, so it also spaces out keys sent from other
		// threads.
		if (keyDelay > 0) {
			try {
				sleep(keyDelay);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Packs the lock states as caps 4, num 2 and scroll 1; for example caps and num on give 6.
	 */
	private synchronized int getKeyboardFlags() {
		int flags = 0;
		if (capsLockOn) {
			flags |= 4;
		}

		if (numLockOn) {
			flags |= 2;
		}

		if (scrollLockOn) {
			flags |= 1;
		}

		return flags;
	}

	private void sendKeyboardState(int keyStatus) {
		try {
			processor.sendKeyboardStatus(getKeyboardFlags(), keyStatus);
		} catch (IOException e) {
			logger.warning(e.getMessage());
		}
	}

	/**
	 * Sends digits, space, minus and slash as numpad keys.
	 */
	private final boolean sendNumpadUnicode(final int uch) {
		// Each character maps to a numpad scancode; any other character leaves value 0 and returns
		// false, so sendUnicode() sends it as Unicode.
		int value = 0;
		switch (uch) {
			case 32:
				value = 0x39;
				break;
			case 45:
				value = 0x4A;
				break;
			case 47:
				value = 181;
				break;
			case 48:
				value = 0x52;
				break;
			case 49:
				value = 79;
				break;
			case '2':
				value = 80;
				break;
			case '3':
				value = 0x51;
				break;
			case '4':
				value = 75;
				break;
			case '5':
				value = 0x4C;
				break;
			case '6':
				value = 77;
				break;
			case '7':
				value = 71;
				break;
			case '8':
				value = 72;
				break;
			case '9':
				value = 73;
				break;
		}

		if (value != 0) {
			int numlock = 0x45;
			// A held Shift is lifted with flags 49152, the value used after each flags-0 press in
			// this method, so the digit is not shifted.
			if (shiftScancode != 0) {
				rdpConnection.sendScancode(49152, shiftScancode);
			}

			// If NumLock is off it is tapped before and after the key, which leaves the lock in
			// its original state; the short sleeps give the server time to apply each change.
			if (!numLockOn) {
				rdpConnection.sendScancode(0, numlock);
				rdpConnection.sendScancode(49152, numlock);
				try {
					sleep(35);
				} catch (InterruptedException e2) {
				}
			}

			rdpConnection.sendScancode(0, value);
			rdpConnection.sendScancode(49152, value);
			try {
				sleep(35);
			} catch (InterruptedException e2) {
			}

			if (!numLockOn) {
				rdpConnection.sendScancode(0, numlock);
				rdpConnection.sendScancode(49152, numlock);
				try {
					sleep(15);
				} catch (InterruptedException e2) {
				}
			}

			return true;
		}

		return false;
	}

	@Override
	public synchronized void sendUnicode(final int uch) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("uuu:" + uch);
		}

		if (!connected || rdpConnection == null) {
			return;
		}
		try {
			// A failure while sending ends the whole session after the error is reported to the
			// client.
			if (!sendNumpadUnicode(uch)) {
				rdpConnection.sendUnicode(uch);
			}

			if (processor != null) {
				processor.recordUnicode(uch);
			}

			if (keyDelay > 0) {
				try {
					sleep(keyDelay);
				} catch (InterruptedException e) {
				}
			}
		} catch (Exception e) {
			processor.sendMessage(new Message(2, Information.ERROR_GENERAL, e.getMessage()));
			logger.log(Level.SEVERE, e.getMessage(), e);
			exit();
		}
	}

	@Override
	public void sendKeyboardSynchronize(final boolean scrollLock, final boolean numLock, final boolean capsLock, int keyStatus) {
		if (!connected || rdpConnection == null) {
			return;
		}
		// Uses the same bit layout as getKeyboardFlags(); syncKeyboard() then adopts these flags
		// as the local state.
		int flags = 0;
		if (capsLock) {
			flags |= 4;
		}
		if (numLock) {
			flags |= 2;
		}
		if (scrollLock) {
			flags |= 1;
		}

		syncKeyboard(flags, keyStatus);
	}

	@Override
	public int getWidth() {
		return rdpConfig.width;
	}

	@Override
	public int getHeight() {
		return rdpConfig.height;
	}

	@Override
	public void refresh(int left, int top, int right, int bottom) {
		if (!connected || rdpConnection == null) {
			return;
		}

		// The refresh PDU carries a one-byte flag of 1, three padding bytes and the rectangle as
		// four 16-bit little-endian values, 12 bytes in all.
		if (rdpConnection.connected) {
			DataView view = null;
			try {
				view = rdpConnection.newPacket(12);
			} catch (ProtocolException2 e) {
			}
			view.setByte(1);
			view.skipPosition(3);
			view.setLittleEndian16(left);
			view.setLittleEndian16(top);
			view.setLittleEndian16(right);
			view.setLittleEndian16(bottom);
			view.markEnd();
			try {
				rdpConnection.sendPacket(view, 33);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (logger.isLoggable(Level.FINE) && right > 5) {
			logger.fine("Refreshing l:" + left + " t:" + top + " r:" + right + " b:" + bottom + " for session "
					+ sessionId);
		}
	}

	/**
	 * Handles a RemoteApp command; the first character selects the command,
	 * the rest holds tab separated arguments.
	 */
	public void handleRemoteAppCommand(String action) {
		if (!connected || remoteAppChannel == null) {
			return;
		}

		try {
			RailChannel2 channel = remoteAppChannel;
			// Example: "1" followed by "5\t0\t0\t800\t600" sends a move order for window 5 with
			// the rectangle 0,0,800,600. An empty action string fails at charAt and lands in the
			// catch below.
			char command = action.charAt(0);
			String args = action.substring(1);
			switch (command) {
				case '0': {
					int windowId = NumberUtil.parseInt(args);
					DataView view = RailChannel2.newOrder(14, 8);
					view.setLittleEndian32(windowId);
					view.markEnd();
					channel.sendData(view);
					return;
				}
				case '1': {
					String[] values = args.split("\t");
					int windowId = NumberUtil.parseInt(values[0]);
					int left = NumberUtil.parseInt(values[1]);
					int top = NumberUtil.parseInt(values[2]);
					int right = NumberUtil.parseInt(values[3]);
					int bottom = NumberUtil.parseInt(values[4]);
					DataView view = RailChannel2.newOrder(8, 16);
					view.setLittleEndian32(windowId);
					view.setLittleEndian16(left);
					view.setLittleEndian16(top);
					view.setLittleEndian16(right);
					view.setLittleEndian16(bottom);
					view.markEnd();
					channel.sendData(view);
					return;
				}
				case '2': {
					String[] values = args.split("\t");
					int count = values.length;
					// For an execute command the fields are program, then optional working
					// directory, then optional arguments; the plugin may rewrite all three before
					// sending.
					String workDir = count > 1 ? values[1] : null;
					String arguments = count > 2 ? values[2] : null;
					String[] program = channel.applyRailPlugin(values[0], arguments, workDir);
					channel.sendExecute(program[0], program[1], program[2]);
					RailChannel2.LOGGER.info("Execute RemoteApp, exe:" + program[0]);
					return;
				}
				case '3': {
					String[] values = args.split("\t");
					// The flag is treated as on when absent and off only when it is exactly "0".
					boolean enabled = values.length == 1 || !"0".equals(values[1]);
					int windowId = NumberUtil.parseInt(values[0]);
					DataView view = RailChannel2.newOrder(2, 9);
					view.setLittleEndian32(windowId);
					view.setByte(enabled ? 1 : 0);
					view.markEnd();
					channel.sendData(view);
					return;
				}
				case '4': {
					String[] values = args.split("\t");
					int windowId = NumberUtil.parseInt(values[0]);
					int value = NumberUtil.parseInt(values[1]);
					DataView view = RailChannel2.newOrder(4, 10);
					view.setLittleEndian32(windowId);
					view.setLittleEndian16(value);
					view.markEnd();
					channel.sendData(view);
					return;
				}
				case '5': {
					RemoteAppInterface remoteAppPlugin = Config.getInstance().getRemoteAppPlugin();
					String[] values = args.split("\t");
					RailChannel2.LOGGER.info("Close RemoteApp:" + values[0]);
					// A close is handled only through the RemoteApp plugin and only when the
					// channel has an alternate shell; otherwise nothing is sent.
					if (remoteAppPlugin != null && channel.alternateShell != null) {
						String extra = values.length > 1 ? values[1] : null;
						remoteAppPlugin.onClose(values[0], extra, channel.alternateShell);
						return;
					}
					break;
				}
				case '6':
					channel.processSysParam(args);
					break;
				default:
					break;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			try {
				processor.showMessge(Information.ERROR_GENERAL, e.getMessage());
			} catch (IOException e1) {
			}
		}
	}

	/**
	 * Data with bit 0x80 of byte 1 set is handled as a console file request when file copy is
	 * allowed. Everything else goes to the drive redirector, and the first such call also
	 * completes the login setup.
	 */
	public void handleChannelData(byte[] data, int length) {
		if (!connected) {
			return;
		}

		try {
			// Bit 0x80 of the second byte marks a file request from the console,
			// the low bits hold the request type.
			boolean fromDownload = (data[1] & 0x80) != 0;

			if (fromDownload && canCopyFile && clipboardChannel != null
					&& (clipboardChannel.capabilityFlags & 4) != 0) {
				ClipboardChannel fh = clipboardChannel;
				int type = data[1] & 0x7F;

				switch (type) {
					// Sends a file list format announcement, then walks the descriptors from
					// offset 2. Descriptors that are not allowed are recorded as skipped entries;
					// the others are opened and closed under the fixed id 9999.
					case 0: {// file list
						ClipboardFormat fixedFormat = fh.formats.findFormat(49270, null);
						List<ClipboardFormat> formats = new ArrayList<>(1);
						formats.add(fixedFormat);
						formats.add(fh.formats.findFormat(49276, null));
						fh.sendFormatList(formats, true, length);
						if (fh.fileDownloader == null) {
							fh.fileDownloader = new EntryWriter();
						} else {
							fh.fileDownloader.reset();
						}

						int size = data.length;
						boolean clipData = (fh.capabilityFlags & 4) == 0;
						int i = 2;
						while (i < size) {
							FileDescriptor desc = new FileDescriptor();
							i = desc.parse(data, i);

							if (!ClipboardChannel.isAllowedFile(desc) && !clipData) {
								fh.fileDownloader.addEntry(desc, true);
								continue;
							}

							fh.client.openFile(9999, desc.rawName, 0L);
							fh.client.closeFile(9999);
						}
						return;
					}
					case 3: {// file contents request
						// Request layout: index as 32-bit at byte 2, offset as 64-bit at byte 6,
						// size as 64-bit at byte 14, file data from byte 22. Example: 100 data
						// bytes give total 104 and a 116-byte buffer, 8 header bytes plus 4 id,
						// 100 data and 4 trailing.
						int index = (int) DataUtil.getLittleEndian32(data, 2);
						long offset = DataUtil.getLittleEndian64(data, 6);
						long size = DataUtil.getLittleEndian64(data, 14);
						FileDescriptor fd = fh.fileDownloader.getEntry(index);

						if (fd.bytesWritten != offset || fd.reserved != size) {
							ClipboardChannel.logger.severe("xxx not matched data");
						}

						int fileIndex = fd.itemId;

						int start = 22;
						int dataSize = data.length - start;
						int total = 4 + dataSize;
						DataView view = new DataView(total + 12);
						view.setLittleEndian16(9);
						view.setLittleEndian16(1);
						view.setLittleEndian32(total);

						view.setLittleEndian32(fileIndex);
						view.copyFromByteArray(data, start, view.getPosition(), dataSize);
						view.skipPosition(dataSize);
						view.setLittleEndian32(0);
						view.markEnd();

						try {
							fh.sendData(view);
						} catch (Exception e) {
							ClipboardChannel.logger.log(Level.SEVERE, e.getMessage(), e);
						}

						// Once the chunk reaches the file's size the file is closed, and after the
						// last entry the downloader is reset for the next list.
						if (offset + size >= fd.size) {
							fh.client.closeFile(index);
							if (index == fh.fileDownloader.size() - 1) {
								fh.fileDownloader.reset();
							}
						}
						return;
					}
					case 6: {// delete file
						// The name is UTF-16LE from byte 2. It is resolved against the normalized
						// web root and refused with an IOException if the result falls outside
						// that root.
						String filename = new String(data, 2, data.length - 2, "UTF-16LE");
						Path root = Config.getInstance().getWWWRoot().toAbsolutePath().normalize();
						Path path = root.resolve(PathTool.toRelative(filename)).toAbsolutePath().normalize();
						if (!path.startsWith(root)) {
							throw new IOException("Invalid file name:" + filename);
						}
						Files.delete(path);
						break;
					}
					case 8:
						// the download is cancelled: its stream is closed and the entries dropped
						if (fh.fileDownloader != null) {
							fh.fileDownloader.reset();
						}
						return;
					default:
						break;
				}

				return;
			}

			if (!loggedIn) {
				onLoggedIn();
			}

			// The redirector is built lazily from the first device's name and upload setting, so
			// onLoggedIn() must have set driveDirectory and devices first.
			if (driveDirectory != null) {
				if (driveRedirector == null) {
					if (driveRedirector == null) {
						driveRedirector = new SMBFileManager(driveDirectory, processor, tempDrive, processor.getFirstChild());
						driveRedirector.setDisplayName(((DeviceInfo) rdpConfig.devices[0]).getLongName());
						driveRedirector.setUpload(((DeviceInfo) rdpConfig.devices[0]).uploadable());
					}

				}
				driveRedirector.add(data);
			}
		} catch (Throwable e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			try {
				processor.showMessge(Information.ERROR_GENERAL, e.getMessage());
			} catch (IOException ee) {
			}
		}
	}

	@Override
	public synchronized void reconnect(int width, int height) {
		if (reconnecting) {
			return;
		}

		if (rdpConnection == null) {
			logger.warning("reconenct failed, null");
			return;
		}

		if (width >= 200) {
			rdpConfig.width = width;
		}

		if (height >= 200) {
			// A height change smaller than the step nudges the height by the step and flips its
			// sign. Example with step -2 and height 600: asking for 601 gives 598 and step 2; then
			// asking for 599 gives 600 and step -2.
			if (Math.abs(height - rdpConfig.height) < Math.abs(resChangeStep)) {
				rdpConfig.height += resChangeStep;
				resChangeStep = -resChangeStep;
			} else {
				rdpConfig.height = height;
			}
		}

		// The mouse is released and the flags are set before disconnecting, so the PDU loop in
		// run() sees reconnecting when the read fails and starts a new connection.
		releaseMouse(false);
		connected = false;
		loggedIn = false;
		reconnecting = true;

		rdpConnection.disconnect();
		logger.info("reconnceting...");
	}

	/**
	 * Replays the last flags-set mouse event with bit 0x8000 cleared, unless bit 0x200 is set or
	 * no flags were stored; true schedules the replay 333 ms later on a new timer.
	 */
	public void releaseMouse(boolean flag) {
		if (mouseDown.getAndSet(false)) {
			if (mouseFlags != 0 && (mouseFlags & 0x200) == 0) {
				if ((mouseFlags & 0x8000) != 0) {
					mouseFlags ^= 0x8000;
				}

				if (logger.isLoggable(Level.FINE)) {
					logger.fine("--releace mouse, x:" + mouseX + " y:" + mouseY + " flags:" + mouseFlags + " delay:" + flag);
				}

				if (flag) {
					final int f = mouseFlags;
					final int x = mouseX;
					final int y = mouseY;
					Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							pushMouse(f, x, y);
						}
					}, 333);
				} else {
					pushMouse(mouseFlags, mouseX, mouseY);
				}
			}
		}
	}

	@Override
	public int getReconnectDelay() {
		return 0;
	}

	public void handleClipboardData(String data, int from) {
		if (!connected || clipboardChannel == null) {
			return;
		}

		ClipboardChannel channel = clipboardChannel;
		processor.isShadowing();
		if (ClipboardChannel.logger.isLoggable(Level.FINER)) {
			ClipboardChannel.logger.finer("** process clip data=" + data + " l=" + data.length()
					+ " hash:" + channel.hashCode());
		}

		// The first character selects the command: 0 announces formats, 1 delivers data, 3 resets
		// the clipboard state, and 4 re-sends the shared clipboard's formats.
		switch (data.charAt(0)) {
			case '0':
				if (channel.sendFormatList) {
					if (data.length() < 2) {
						ClipboardChannel.logger.severe("No format!");
						return;
					}

					// Format names are comma-separated in the first tab field. With a valid shared
					// source only the paste status is set and nothing is announced.
					String[] names = data.substring(1).split("\t")[0].split(",");
					boolean shared = channel.isSharedSourceValid();
					if (ClipboardChannel.logger.isLoggable(Level.FINER)) {
						ClipboardChannel.logger.finer("Share clipboard:" + shared);
					}

					if (shared) {
						channel.sharedPasteStatus = 1;
						return;
					}

					List<ClipboardFormat> formats = channel.formats.getFormatsFor(names);
					if (formats.size() <= 0) {
						ClipboardChannel.logger.severe("Invalid format:" + data);
						return;
					}

					try {
						channel.sendFormatList(formats, true, from);
						return;
					} catch (Exception e) {
						ClipboardChannel.logger.log(Level.SEVERE, e.getMessage(), e);
						try {
							channel.client.showMessge(Information.ERROR_GENERAL, e.getMessage());
						} catch (IOException e1) {
						}
						return;
					}
				}
				break;
			case '1':
				if (channel.sendFormatList) {
					// An optional prefix before the first tab selects the format. Example:
					// "1hello" has no tab, so "hello" is tried as a format; if it maps to nothing,
					// the text "hello" goes out as format 13.
					int tab = data.indexOf("\t");
					int formatId = 13;
					String text = null;
					if (tab == -1) {
						tab = data.length();
					}

					int parsed = FormatRegistry.formatIdForMime(data.substring(1, tab));
					if (parsed > 0) {
						formatId = parsed;
						text = data.substring(tab + 1);
					}

					if (text == null) {
						text = data.substring(1);
					}

					// Empty text is ignored while a shared source is valid.
					if (text.length() == 0 && channel.isSharedSourceValid()) {
						break;
					}

					ClipboardFormat format = channel.formats.findFormat(formatId, null);
					if (format != null) {
						byte[] bytes;
						try {
							bytes = format.toClipboardBytes(text);
						} catch (IOException e) {
							e.printStackTrace();
							bytes = new byte[0];
						}
						// The encoded bytes are cached with their time before being sent, so the
						// channel keeps the last data it delivered.
						channel.lastUpdateTime = System.currentTimeMillis();
						channel.cachedData = bytes;
						channel.sendRawData(bytes, bytes.length);
						return;
					}

					// An unknown format gets a failure reply only when no shared source is valid.
					if (!channel.isSharedSourceValid()) {
						channel.sendFormatFailure();
					}
					ClipboardChannel.logger.warning("No clip handler for format:" + formatId);
					return;
				}
				break;
			case '3':
				if (channel.sendFormatList) {
					channel.resetClipState();
					return;
				}
				break;
			case '4':
				if (channel.isSharedSourceValid()) {
					List<ClipboardFormat> formats = channel.getSharedFormatList();
					if (formats != null) {
						try {
							channel.sendFormatList(formats, false, from);
							if (ClipboardChannel.logger.isLoggable(Level.FINER)) {
								ClipboardChannel.logger.finer("sending format from shared clipbard");
							}
							return;
						} catch (Exception e) {
							e.printStackTrace();
							// A send failure on the shared list unregisters this channel as the
							// primary for its share id.
							if (channel.shareClipboardId != null) {
								ClipboardChannelRegistry.unregisterPrimary(channel.shareClipboardId);
							}
						}
					}
				}
				break;
			default:
				break;
		}
	}

	public void sendMonitorLayout(ContactData[] contacts) {
		if (monitorLayoutChannel == null) {
			return;
		}

		try {
			ForwardDvcChannel channel = monitorLayoutChannel;
			int count = contacts.length;
			DataView view = new DataView(236);
			// The header holds a 16-bit value of 3 and a 4-byte length field at offset 2, which is
			// filled in after the contacts are written.
			view.setLittleEndian16(3);
			view.skipPosition(4);
			view.skipPosition(1);
			view.setByte(1);
			TpktHeader.writeTwoByteUnsigned(view, count);
			view.setByte(0);
			for (int i = 0; i < count; i++) {
				ContactData contact = contacts[i];
				view.setByte(contact.id);
				TpktHeader.writeTwoByteUnsigned(view, 0);
				TpktHeader.writeFourByteSigned(view, contact.x);
				TpktHeader.writeFourByteSigned(view, contact.y);
				// variable length unsigned value, the top two bits give the byte count
				int value = contact.flags;
				if (value < 64) {
					view.setByte(value);
				} else if (value < 16384) {
					view.setByte(value >> 8 | 0x40);
					view.setByte(value & 0xff);
				} else if (value < 4194304) {
					view.setByte(value >> 16 | 0x80);
					view.setByte(value >> 8 & 0xff);
					view.setByte(value & 0xff);
				} else if (value < 1073741824) {
					view.setByte(value >> 24 | 0xc0);
					view.setByte(value >> 16 & 0xff);
					view.setByte(value >> 8 & 0xff);
					view.setByte(value & 0xff);
				}
			}
			view.markEnd();
			// The length field at offset 2 is written with the position reached after the last
			// contact.
			int position = view.getPosition();
			view.setPosition(2);
			view.setLittleEndian32(position);
			channel.sendData(channel.inputChannelId, view);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	@Override
	public synchronized void syncKeyboard(int flags, int keyStatus) {
		if (!connected || rdpConnection == null) {
			return;
		}

		rdpConnection.sendSynchronizeEvent(flags);
		// Local lock state follows the server sync, so the next toggle in pushScancode() starts
		// from these values.
		this.capsLockOn = (flags & 4) != 0;
		this.numLockOn = (flags & 2) != 0;
		this.scrollLockOn = (flags & 1) != 0;

		sendKeyboardState(keyStatus);
	}

	@Override
	public void keepAlive() {
		if (rdpConnection != null && rdpConnection.connected) {
			// Sends a Ctrl scancode with flags 49152, the flags value used after each flags-0
			// press elsewhere in this class; nothing is sent while the connection is down.
			rdpConnection.sendScancode(49152, 0x1D);
		}
	}

	/**
	 * Brings a new viewer up to date with the current capabilities, screen size and audio format;
	 * I/O errors are ignored.
	 */
	private final void initJoinedHandler(AbstractSessionHandler sh) {
		try {
			((ChannelProcessor) processor).isReadyToSend(rdpConfig.serverCapability, sh);
			((ChannelProcessor) processor).onReset(rdpConfig.width, rdpConfig.height, rdpConfig.server_bpp, 0, true, sh);
			((ChannelProcessor) processor).initAudiFormat(sh);

			logger.info("initJoinedDataProcessor:" + sh.getNumericId());
		} catch (IOException e) {
		}
	}

	private static final void sendInitialSync(AbstractSessionHandler sh) {
		// Only the first four bytes of this array are sent.
		byte[] pdu = {(byte) 0x1d, 0, 1, 0, 0};
		try {
			sh.getOutput().send(pdu, 0, pdu.length - 1);
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	@Override
	public void tiemeoutFired() {
		synchronized (pendingJoinHandlers) {
			if (pendingJoinHandlers.size() > 0) {
				reconnect(getWidth(), getHeight());
				for (AbstractSessionHandler sh : pendingJoinHandlers) {
					if (sh != null) {
						processor.addChild(sh);
						sendInitialSync(sh);
					}
				}

				pendingJoinHandlers.clear();
			}
		}
	}

	@Override
	public void addShadowProcessor(AbstractSessionHandler shadowHandler) {
		// Joining needs a live first session. Its output is switched to a separate thread if it is
		// not using one already.
		final int shadowSessionId = shadowHandler.getNumericId();
		SessionInformation first = processor.getFirstChild();
		if (first == null) {
			String msg = "The session you are joining is not responding, please try again.";
			logger.warning("No output, size:" + processor.getChildren().size());
			throw new RuntimeException(msg);
		} else {
			OutputInterface out = ((OutputSource) first).getOutput();
			if (out != null && !out.isUsingThread()) {
				out.useThread();
			}
		}

		// Without a connection there is no screen to copy, so the handler is added at once with
		// the initial state.
		if (!connected) {
			super.addShadowProcessor(shadowHandler);
			initJoinedHandler(shadowHandler);
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("Join without histroty transfer, from:" + shadowSessionId);
			}
			sendInitialSync(shadowHandler);
			return;
		}

		// In reset-on-join mode joins are batched. The first starts a 2800 ms timer, and each
		// later one pushes a running timer out to 1800 ms; tiemeoutFired() then reconnects once
		// for all of them.
		if (Config.getInstance().resetOnJoin()) {
			synchronized (pendingJoinHandlers) {
				pendingJoinHandlers.add(shadowHandler);

				if (resetTimer != null && resetTimer.isRunning()) {
					resetTimer.reset(1800);
				} else {
					resetTimer = new TimeoutTimer(2800, this);
					resetTimer.start();
				}
			}
			return;
		}

		initJoinedHandler(shadowHandler);
		synchronized (pendingJoinHandlers) {
			pendingJoinHandlers.add(shadowHandler);
			if (logger.isLoggable(Level.INFO)) {
				logger.info("Join add, history size:" + pendingJoinHandlers.size() + ", for:" + shadowSessionId);
			}

			// Only the first join in a batch sends the history request. Output is paused so no new
			// frames pass between the snapshot and the viewers joining.
			if (!historyRequested) {
				if (!processor.isPaused()) {
					processor.pause();
				}

				byte[] keyboard = new byte[3];
				keyboard[0] = 0x1D;
				keyboard[2] = 0;
				while (true) {
					OutputSource os = (OutputSource) processor.getFirstChild();
					if (os == null) {
						pendingJoinHandlers.clear();
						processor.resume();
						throw new RuntimeException("The session you are joining is not alive");
					}

					// Waits up to three 90 ms rounds for the main output to drain before sending
					// the request. A failure retries every 10 ms until the first session
					// disappears, which ends the join with an error.
					try {
						OutputInterface oi = os.getOutput();
						for (int i = 0; i < 3; i++) {
							try {
								sleep(90);
							} catch (InterruptedException e) {
							}
							if (oi.isEmpty()) {
								break;
							}
						}

						os.getOutput().send(keyboard, 0, keyboard.length);
						if (logger.isLoggable(Level.FINE)) {
							logger.fine("Request history from " + ((SessionInformation) os).getNumericId() + " for "
									+ shadowSessionId);
						}
						break;
					} catch (Throwable e) {
						logger.warning("Get main session failed, try again..");
						try {
							sleep(10);
						} catch (InterruptedException e2) {
						}
					}
				}

				historyRequested = true;
			}
		}
	}

	/**
	 * Collects history packets from the main session and forwards them to the
	 * joining handlers once the last packet (type 0) has arrived.
	 *
	 * @param historyData
	 */
	public void processHistory(byte[] historyData) {
		synchronized (pendingJoinHandlers) {
			// Byte 3 is the packet type: 1 marks the start and 0 the last packet; packets of every
			// type are buffered.
			boolean isJoined = historyData[3] == 0;
			boolean isStart = historyData[3] == 0x01;

			if (isStart) {
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("Join: processHistory start");
				}
			} else {
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("Join: processHistory, type:" + historyData[3]);
				}
			}
			historyPackets.add(historyData);

			if (isJoined) {
				// On the last packet each pending handler becomes a real child. Every buffered
				// packet then goes to every handler in arrival order, and output resumes.
				int size = pendingJoinHandlers.size();
				logger.info("Join: History all arrived. size:" + pendingJoinHandlers.size());
				for (int i = 0; i < size; i++) {
					AbstractSessionHandler msh = pendingJoinHandlers.get(i);
					super.addShadowProcessor(msh);
				}

				// send history
				int packetCount = historyPackets.size();
				for (int i = 0; i < packetCount; i++) {
					for (int j = 0; j < size; j++) {
						try {
							pendingJoinHandlers.get(j).getOutput().send(historyPackets.get(i), 0, historyPackets.get(i).length);
						} catch (IOException e) {
							logger.log(Level.SEVERE, e.getMessage(), e);
						}
					}
				}

				processor.resume();

				pendingJoinHandlers.clear();
				historyPackets.clear();
				historyRequested = false;

				// Lock states are resent only when one is on, since new viewers start from all
				// off.
				int flags = getKeyboardFlags();
				if (flags != 0) {
					try {
						processor.sendKeyboardStatus(flags, processor.getFirstChild().getNumericId());
					} catch (IOException e) {
						logger.log(Level.WARNING, e.getMessage(), e);
					}
				}

				if (logger.isLoggable(Level.FINER)) {
					logger.finer("Join Histrory done, main session id:" + processor.getFirstChild().getNumericId());
				}

				// Wakes threads waiting on the join lock now that the history transfer is
				// finished.
				pendingJoinHandlers.notifyAll();
			}
		}
	}

	/*
	 * The handler may still be pending for a join, so it is removed from the
	 * pending joins as well.
	 */
	@Override
	public void removeShadowProcessor(AbstractSessionHandler sessionHandler) {
		synchronized (pendingJoinHandlers) {
			pendingJoinHandlers.remove(sessionHandler);
		}
		super.removeShadowProcessor(sessionHandler);
		// If the processor reports no more handlers after this removal, the session is ended.
		if (!processor.hasMore(sessionHandler)) {
			logger.severe("Joining a session which is closing");
			exit();
		}
	}

	@Override
	public boolean hasShadowProcessor(AbstractSessionHandler sessionHandler) {
		// Counts a handler as present even while it is still waiting for history.
		return processor.hasMore(sessionHandler) || (pendingJoinHandlers.indexOf(sessionHandler) != -1);
	}

	@Override
	public void suppressOutput(boolean suppress, int left,
			int top, int right, int bottom) {
		if (!connected || rdpConnection == null) {
			return;
		}

		// A zero right or bottom means the full screen width or height.
		if (right == 0) {
			right = rdpConfig.width;
		}

		if (bottom == 0) {
			bottom = rdpConfig.height;
		}

		// Suppressing sends only the 4-byte flag header; allowing output adds the 8-byte
		// rectangle.
		int size = 4;
		if (!suppress) {
			size += 8;
		}

		DataView view = null;
		try {
			view = rdpConnection.newPacket(size);
		} catch (ProtocolException2 e) {
		}
		view.setByte(suppress ? 0 : 1);
		view.skipPosition(3);
		if (!suppress) {
			view.setLittleEndian16(left);
			view.setLittleEndian16(top);
			view.setLittleEndian16(right);
			view.setLittleEndian16(bottom);
		}
		view.markEnd();
		try {
			rdpConnection.sendPacket(view, 35);
		} catch (Exception e) {
		}

		if (logger.isLoggable(Level.FINE) && right > 5) {
			logger.fine("Supress output l:" + left + " t:" + top + " r:" + right + " b:" + bottom + " for session "
					+ sessionId);
		}
	}

	@Override
	public boolean ping() {
		// Refreshing the one-pixel rectangle from the constructor makes the server send a small
		// update without repainting the screen.
		refresh(refreshLeft, refreshTop, refreshRight, refreshBottom);
		return true;
	}

	/**
	 * Called only once when logged in
	 */
	public synchronized void onLoggedIn() {
		// Runs the drive setup once per connection; reconnect() clears loggedIn so it runs again
		// after reconnecting.
		if (loggedIn) {
			return;
		}
		loggedIn = true;
		AbstractChannel rdpdrChannel = channelFactory.getChannelByName("rdpdr");
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("onLoggedin drive channel:" + (rdpdrChannel != null));
		}

		if (rdpdrChannel != null && rdpConfig.mapDisk) {
			Config config = Config.getInstance();
			String path = config.getTmpDir();
			tempDrive = false;

			// A configured device keeps its path unless variable expansion changes it; in that
			// case the expanded directory is created and becomes the device's path. Devices
			// without action bit 2 are refused.
			if (rdpConfig.devices != null && rdpConfig.devices.length > 0) {
				DeviceInfo dev = (DeviceInfo) rdpConfig.devices[0];
				dev.writeDelay = config.getDriveWriteDelay();

				Path devPath = dev.getDevicePath();
				if (devPath == null || (dev.getActions() & 2) == 0) {
					logger.severe("No directory found for disk mapping");
					return;
				}

				String resolved = buildVariable(rdpConfig, tag).replace(devPath.toString());
				try {
					driveDirectory = TpktHeader.resolvePath(resolved);
				} catch (Exception e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
				}
				if (!devPath.toString().equals(resolved)) {
					dev.setDevicePath(driveDirectory);
					if (!Files.exists(driveDirectory)) {
						try {
							Files.createDirectories(driveDirectory);
						} catch (IOException e) {
							logger.log(Level.SEVERE, e.getMessage(), e);
						}
					}
				}

				try {
					((RdpdrChannel) rdpdrChannel).attachDevice(dev);
				} catch (Exception e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
				}
			} else {
				// Without a configured device the tmp-dir template is expanded. If the variables
				// changed it, a per-user directory is used and kept after exit; otherwise a fresh
				// temp directory is created under it and removed by exit().
				tempDrive = true;
				Variable var;
				if (path != null) {
					var = buildVariable(rdpConfig, tag);
					String resolved = var.replace(path);
					if (var.isChanged()) {
						try {
							driveDirectory = TpktHeader.resolvePath(resolved);
						} catch (Exception e) {
							logger.log(Level.SEVERE, e.getMessage(), e);
						}
						tempDrive = false;
						if (!Files.exists(driveDirectory)) {
							try {
								Files.createDirectories(driveDirectory);
							} catch (IOException e) {
								logger.log(Level.SEVERE, e.getMessage(), e);
							}
						}
					} else {
						try {
							driveDirectory = FileTransferHandler.createTempDir(TpktHeader.resolvePath(resolved));
						} catch (Exception e) {
							logger.log(Level.SEVERE, e.getMessage(), e);
						}
					}
				}

				if (driveDirectory == null) {
					logger.severe("failed to create temp dir:" + path);
					return;
				}

				String driveName = rdpConfig.diskName;
				if (driveName == null) {
					driveName = config.getDiskName();
				}

				// A configured name is used as both short and long name; with none, "Storage" and
				// "Cloud Storage" are used.
				String label = driveName;
				if (driveName == null) {
					driveName = "Storage";
					label = "Cloud Storage";
				}

				DeviceInfo netDisk = new DeviceInfo(driveDirectory);
				netDisk.setDeviceId(0);
				netDisk.dosName = driveName;
				netDisk.setLongName(label);
				netDisk.setActions(rdpConfig.diskAction);
				netDisk.writeDelay = config.getDriveWriteDelay();
				// The created disk becomes the only device, which handleChannelData() later reads
				// for the redirector's name and upload setting.
				rdpConfig.devices = new DeviceInfo[1];
				rdpConfig.devices[0] = netDisk;

				try {
					((RdpdrChannel) rdpdrChannel).attachDevice(netDisk);
				} catch (Exception e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
				}
			}

			if (!Files.exists(driveDirectory)) {
				logger.severe("Directory does not exist:" + driveDirectory.toString());
				driveDirectory = null;
				return;
			}

			try {
				// The real path resolves symbolic links, so the redirector and the link below work
				// on the actual directory.
				driveDirectory = driveDirectory.toRealPath();
				if (logger.isLoggable(Level.FINER)) {
					logger.finer("Loading drive rediretion:" + driveDirectory.toString());
				}

				config = Config.getInstance();
				String driveSource = config.getDiskSymbolicTarget();
				// An optional symbolic link to a configured target is placed inside the drive; an
				// existing entry of that name is left alone.
				if (driveSource != null) {
					String driveTarget = config.getDiskSymbolicName();
					Path sl = driveDirectory.resolve(driveTarget);
					if (Files.exists(sl)) {
						logger.warning("Symbolic link exists already:"
								+ sl.toString());
						return;
					}

					Path source = Paths.get(driveSource);
					if (Files.exists(source)) {
						try {
							Files.createSymbolicLink(sl, source);
						} catch (IOException e) {
							logger.log(Level.SEVERE, "CreateSmbolicLink", e);
						}
					} else {
						logger.severe("Symbolic link target does not exist: "
								+ source.toString());
					}
				}
			} catch (IOException e1) {
				logger.warning(e1.getMessage());
			}
		}
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	/**
	 *
	 * @param cmd
	 * "copy" or "cut"
	 * @param sequence
	 * @return result of cut/copy operation.
	 */
	public ResultHolder sendCutOrCopy(String cmd, final int sequence) {
		if (clipboardChannel == null) {
			return null;
		}

		clipboardChannel.pendingCopyFlags = sequence;
		// Cut uses scancode 45 with key "x", copy uses 46 with "c". Example: with Ctrl already
		// held only the letter is sent; otherwise a Ctrl press and the letter are injected. Either
		// way the client's own repeat of those keys is swallowed once in pushScancode().
		int scancode = "cut".equals(cmd) ? 0x2d : 46;
		String value = scancode == 45 ? "x" : "c";
		if (keyPressed) {
			if (lastScancode == 0x1D || lastScancode == 0x9D) {
				pushScancode(0, scancode, 0, value);
				pendingScancode = scancode;
			} else if (lastScancode != scancode) {
				logger.warning("Unexpected scancode:" + lastScancode);
			}
		} else {
			pushScancode(0, 0x1D, 0, "Control");
			pushScancode(0, scancode, 0, value);
			suppressCtrl = true;
			pendingScancode = scancode;
		}

		// Clearing the last scancode stops a second call from assuming Ctrl is still held.
		lastScancode = 0;

		// Waits 333 ms after injecting keys so the server has time to answer before the clipboard
		// state is returned.
		if (suppressCtrl || pendingScancode > 0) {
			try {
				Thread.sleep(333);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		return clipboardChannel.clipState;
	}

	@Override
	public void disableClipboard() {
		// Stops file copy and format announcements and clears any clipboard state in progress.
		if (clipboardChannel != null) {
			clipboardChannel.fileCopyEnabled = false;
			clipboardChannel.sendFormatList = false;
			clipboardChannel.resetClipState();
		}
	}

	/**
	 * Called by the drive channel once the user has logged on: tells the client about the login.
	 */
	@Override
	public void release() {
		// Tells the client about the login only before onLoggedIn() has run for this connection.
		if (loggedIn) {
			return;
		}

		try {
			((ChannelProcessor) processor).sendCommandExt("login", null);
		} catch (IOException e) {
			logger.warning(e.getMessage());
		}
	}

	/**
	 * Recording needs all three: a recording level in the request, a monitor server host in the
	 * configuration and a processor that is recording.
	 */
	public boolean shouldRecordSession() {
		Config config = Config.getInstance();
		return rdpConfig.sessionRecord > 0
				&& config.getMonitorServerHost() != null
				&& processor.isRecording();
	}

	public void startMonitorHandshakeTimer() {
		processor.startMonitorAgentHandshakeTimer();
	}

	public void stopMonitorTimer() {
		processor.stopMonitorAgentTimer();
	}

	@Override
	public SessionConfig getConfig() {
		return rdpConfig;
	}
}
