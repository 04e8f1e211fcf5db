/*
 * Runs a remote desktop connection: each pass of run builds the virtual channels from the session
 * config and the global Config, connects an RdpSession, then reads packets until the server
 * disconnects, the connection drops or reconnect asks for a new connection, in which case it loops
 * and rebuilds. Input arrives through sendScancode, sendMouse, sendUnicode and
 * handleClipboardMessage, which act only while ready is set and rdpSession exists. Left Ctrl, Alt
 * and Shift presses are held in shared flags and sent later, so an AltGr pattern can become a
 * single right Alt press. exit tears down once, while reconnect only sets flags and drops the
 * connection for run to notice.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.SessionConfig;
import com.privitra.gateway.client.ClientException;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.plugin.ManagerInterface;
import com.privitra.websocket.Message;
import com.privitra.websocket.OutputInterface;
import com.privitra.websocket.general.DataProcessor;
import com.privitra.websocket.general.Runner;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.mcs.DeviceInfo;
import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public class RdpRunner extends Runner {

	/**
	 * Volatile so changes written by exit and reconnect are visible to the loop in run, even when
	 * made from another thread; running ends the packet loop, and reconnecting makes a failed read
	 * loop back instead of exiting.
	 */
	private volatile boolean running;
	private volatile boolean reconnecting;
	
	public static Logger logger = Logger.getLogger(RdpRunner.class.getName());
	
	public RdpConfig config;
	public RdpSession rdpSession;
	/**
	 * Set only after connect succeeds and any reconnect reset is sent; exit and reconnect clear
	 * it, and the input methods drop events while it is false.
	 */
	public boolean ready;
	
	public CliprdrChannel clipboardChannel;
	
	public RemoteAppSession railChannel;
	
	/**
	 * Set from KeyboardLayouts2.isZeroLayout; when true, AltGr combinations are dropped in
	 * sendScancode and Unicode input is allowed during AltGr.
	 */
	public boolean keyLayoutFlag = false;

	/**
	 * Outlives reconnect passes of run: it is only created while null, and exit shuts it down and
	 * clears it.
	 */
	public RemoteFileManager diskChannel;
	
	public AudioRedirector audioChannel;
	
	public ChannelTable echoChannelTable;
	
	public ChannelSet channelRegistry;
	
	public RemdeskChannel assistanceChannel;
	
	private ChannelQueue channelList;
	
	/**
	 * Time of the latest connect attempt in run, read by getReconnectDelay.
	 */
	private long lastConnectTime;
	
	/**
	 * The Down flags record held left modifier presses; the Sent flags mark that a press has
	 * already been forwarded, so flush sends it at most once.
	 */
	private boolean leftCtrlDown;
	private boolean leftAltDown;
	/**
	 * Recomputed on each non-modifier key press and cleared when a non-extended key is released;
	 * while set, the held Ctrl and Alt stay unsent.
	 */
	private boolean altGrPending;
	private boolean leftCtrlSent;
	private boolean leftAltSent;
	private boolean numLockOn = false;
	private boolean leftShiftDown;
	private boolean leftShiftSent;
	
	/**
	 * Starts at the negated minimum resolution change from Config; reconnect flips its sign each
	 * time it uses it.
	 */
	private int resizeStep;
	
	/**
	 * The last two scancodes recorded, used to detect a left Ctrl press directly followed by a
	 * left Alt press.
	 */
	private int previousScancode;
	private int lastScancode;

	public RdpRunner(RdpConfig conf, OutputInterface outProcessor) {
		super((DataProcessor) conf.dataProcessor, outProcessor);
		setName("RdpRunner");
		
		this.config = conf;
		this.resizeStep = -Config.getInstance().getMinResChange();
		keyLayoutFlag = KeyboardLayouts2.isZeroLayout(this.config.keylayout);
	}
	
	@Override
	public void setDataProcessor(DataProcessor processor) {
		super.setDataProcessor(processor);
		if(config != null) {
			config.dataProcessor = (RelayProcessor) processor;
		}
		if(rdpSession != null) {
			rdpSession.setProcessor((RelayProcessor) processor);
		}
		if(diskChannel != null) {
			diskChannel.dataProcessor = processor;
		}
	}
	
	@Override
	public String toString() {
		return new StringBuilder().append("server:")
		.append(config.server).append(" port:")
		.append(config.port).append(" user:")
		.append(config.username).append(" domain:")
		.append(config.domain).append(" vmid:")
		.append(config.vmid).append(" hash:")
		.append(this.hashCode()).toString();
	}

	@Override
	public void run() {

		// Each pass is one connection; the loop repeats only after a lost connection or while
		// reconnecting is set, and every error path returns after exit.
		while (true) {
			
			ready = false;
			
			running = true;
			
			lastConnectTime = System.currentTimeMillis();
			
			try {
				
				// Rebuilt on every pass, so channels such as clipboard, audio and RAIL are
				// recreated on reconnect, while the disk channel and the registry and echo tables
				// are reused.
				ChannelQueue channelQueue = new ChannelQueue();
		        
		        if(config.mapClipboard || config.shareClipboardId != null) {
		        	int format[] = {
		        		13, 49338,
		        		8, 49318,
		        		49630
		        	};
		        	clipboardChannel = new CliprdrChannel((RelayProcessor)processor, format);
		        	clipboardChannel.shareClipboardId = config.shareClipboardId;

		        	channelQueue.add(clipboardChannel);
		        }
		        
		        // Audio is redirected when playSound is 0, and also whenever disk or printer
		        // mapping is on.
		        boolean mapAudio = (config.playSound == 0 || config.mapDisk || config.mapPrinter);
		        
		        if(mapAudio) {
		        	audioChannel = new AudioRedirector((RelayProcessor)processor, config.soundPref);
		        	channelQueue.add(audioChannel);
		        }
		        else {
		        	logger.info("Audio redirection: false");
		        }
		        
				// Drive setup runs whenever the audio channel was created, not only when mapDisk
				// is set.
				boolean mapDrive = mapAudio || config.mapDisk;
				
				String host = config.hostname;
				String wwwRoot = Config.getInstance().getWWWDisposable().getAbsolutePath();
				
				DeviceRedirect deviceRedirect = new DeviceRedirect(host, wwwRoot);
				
				String tempDir = Config.getInstance().getTmpDir();
				
				if (mapDrive) {
					
					// With neither a temp directory nor configured devices, the else branch
					// installs an empty device list.
					if(tempDir != null || config.devices != null) {
						
						if(diskChannel == null) {
							
							String devicePath = null;
							
							File rootDir = null;
							
							boolean isTempDir = false;

							// A do/while(false) serves as a breakable block that picks the root:
							// the first configured device if its path is set and bit 2 of its
							// actions is set, otherwise a new temp directory registered as the
							// only device. A configured device that fails the check gives no root
							// and no temp fallback.
							do {
								if(config.devices != null && config.devices.length > 0) {
									
									DeviceInfo deviceInfo = (DeviceInfo) config.devices[0];
									
									devicePath = deviceInfo.getDevicePath();
									
									if (devicePath != null
											&& (deviceInfo.getActions() & 2) != 0) {
										rootDir = new File(devicePath);
										isTempDir = false;
										break;
									}
									
									logger.severe("No directory found for disk mapping");
									rootDir = null;
									
									break;
								}
								
								rootDir = RemoteFileManager.createTempDirectory(tempDir);
								
								isTempDir = true;
								
								if(rootDir == null) {
									logger.severe("failed to create temp directory");
									break;
								}
								
								// Stores the temp directory as the single device so it is
								// redirected below and the disk-name override can rename it.
								config.devices = new RedirectDevice[1];
								DeviceInfo deviceInfo = new DeviceInfo(rootDir.getAbsolutePath());
								
								deviceInfo.setDeviceId(0);
								deviceInfo.dosName = "Storage";
								deviceInfo.setLongName("Claud Storage");
								deviceInfo.setSerial(0x4d1);
								
								config.devices[0] = deviceInfo;
								
								break;
							
							} while(false);
							
							// The disk channel is only created for a directory that exists;
							// otherwise diskChannel stays null but the device list is still
							// redirected.
							if(rootDir != null) {
								
								if(rootDir.exists()) {
									diskChannel = new RemoteFileManager(rootDir, processor, isTempDir);
								}
								else {
									logger.severe("Directory does not exist:" + rootDir.getAbsolutePath());
								}	
							}
						}
						
						if(diskChannel != null) {
							
							String disk = config.diskName;
							
							if(disk == null) {
								disk = Config.getInstance().getDiskName();
							}
							
							// A non-empty disk name from the config, else from Config, replaces
							// both the short and long name of device 0.
							if(disk != null && disk.length() > 0) {
								DeviceInfo deviceInfo = (DeviceInfo) config.devices[0];
								deviceInfo.dosName = disk;
								deviceInfo.setLongName(disk);
							}
						}
					}
					else {
						config.devices = new DeviceInfo[0];
					}
					
					if(config.devices != null) {
						deviceRedirect.addDevices(config.devices);
					}
					else {
						logger.warning("Device info: null");
					}
				}
				else {
					logger.info("Drive redirection: false");
				}
				
				boolean mapPrinter = config.mapPrinter;
				
				if (mapPrinter) {
					
					String printer = this.config.printer;

					// The printer name falls back from the config to Config and then to a fixed
					// label; an empty string counts as unset at each step.
					if(printer == null || printer.length() == 0) {
						printer = Config.getInstance().getPrinterName();
					}

					if(printer == null || printer.length() == 0) {
						printer = "Remote Printer from Client";
					}
					
					String printDriverName = Config.getInstance().getPrinterDriver();
					
					// Only a null driver from Config triggers the built-in choice, which depends
					// on legacyMode.
					if(printDriverName == null) {
						printDriverName = config.legacyMode ? "HP Color LaserJet 8500 PS" : "MS Publisher Imagesetter";
					}
					
					// Several printers can be given, separated by ';'; only the first gets true as
					// the third constructor argument. For example, "A;B" adds A with true and B
					// with false.
					String printers[] = printer.split(";");
					
					for(int index = 0, count = printers.length; index < count; ++index) {
						PrinterDeviceInfo printerDeviceInfo = new PrinterDeviceInfo(printDriverName, printers[index], index == 0);
						deviceRedirect.addPrinter(printerDeviceInfo);
					}
					
					deviceRedirect.fileCallback = config.fileCallback;
				}
				else {
					logger.info("Printer redirection: false");
				}
				
				// Added on every pass, even when neither drives nor printers were set up.
				channelQueue.add(new DeviceRedirectChannel(deviceRedirect));

				boolean mapRail = config.isRail;
				
				if (mapRail) {
					
					String remoteProgram = null;
					
					// The remote program is only passed on the first connect; on a reconnect pass
					// it is null.
					if(!reconnecting) {
						remoteProgram = config.remoteProgram;
					}
					
					railChannel = new RemoteAppSession(remoteProgram, config.remoteWorkDir, config.remoteArgs, this.sessionId);
					railChannel.setWorkArea(config.waWidth, config.waHeight);
					railChannel.output = (RelayProcessor) processor;
					channelQueue.add(railChannel);
				}

				if (echoChannelTable != null) {
					int count = echoChannelTable.channelMap.size();
					boolean hasEcho = true;
					
					// The echo table is skipped when it is empty or when its only entry is keyed
					// "ECHO"; any other content adds it.
					if(count == 0) {
						hasEcho = false;
					}
					else if((count == 1) && echoChannelTable.channelMap.get("ECHO") != null) {
						hasEcho = false;
					}
					
					if(hasEcho) {
						channelQueue.add(echoChannelTable);
					}
				}
				
				ManagerInterface pluginManager = Config.getInstance().getPluginManager();
				
				if(pluginManager != null) {
					
					AbstractChannel[] channels = pluginManager.getChannels(this.sessionId);
					
					if(channels != null) {
						
						for(AbstractChannel channel : channels) {
							channelQueue.add(channel);
						}
					}
				}
				
				boolean tagChannel = false;

				do {
					
					// Breakable block: a TagChannel is added only when the global tag equals this
					// literal.
					String tag = Config.getInstance().getTag();
					
					if("cellsell".equals(tag)) {
						tagChannel = true;
						break;
					}
					
				} while(false);
				
				if(tagChannel) {
					channelQueue.add(new TagChannel());
				}
				
				if(channelRegistry != null) {
					
					for (Iterator<AbstractChannel> iterator = channelRegistry.channels.values().iterator(); iterator.hasNext();) {
						AbstractChannel channel = iterator.next();
						channelQueue.add(channel);
					}
				}
				
				if(config.assistance != null) {
					// The encomsp channel is queued before the remdesk channel and handed to it;
					// CredSSP is turned off in the config whenever assistance is configured.
					EncomspChannel encomspChannel = new EncomspChannel(config.assistance.invitation);
					channelQueue.add(encomspChannel);
					assistanceChannel = new RemdeskChannel(config.assistance, (RelayProcessor)processor, config.assistance.invitation, encomspChannel);
					channelQueue.add(assistanceChannel);
					config.useCredSSP = 0;
				}
				
				channelList = channelQueue;
			}
			catch(ClientException e) {
				
				// Setup failures report the error, close the output with code 0 and tear down;
				// running was set true above, so exit does the full shutdown.
				try {
					processor.showMessge(Information.ERROR_GENERAL, getErrMsg(e));
				} catch (IOException e1) {
				}
				
				logger.log(Level.SEVERE, e.getMessage(), e);
				
				outInterface.close(0, null);
				
				exit();
				
				return;
			}

			rdpSession = new RdpSession(channelList, config);
			
			try {

				rdpSession.connect(config.username, config.server, config.domain, config.password, config.command,
						config.directory);
				
			} catch (NtlmException e) {

				// An NTLM failure is sent to the relay as domain info (detail, reason, source)
				// instead of a general error message, and the session ends.
				logger.log(Level.INFO, e.getMessage(), e);
				
				RelayProcessor relayProcessor = (RelayProcessor)processor;
				relayProcessor.sendDomainInfo(e.detail, e.reason, e.source);
				
				outInterface.close(0, null);
				
				exit();

				return;

			} catch (Throwable e) {

				// Other connect failures map to a code: an unknown host sends the server name as
				// the message, a refused connection sends no message, and anything else sends the
				// text from getErrMsg.
				int code = Information.ERROR_GENERAL;
				String message = getErrMsg(e);
				
				if(e instanceof UnknownHostException) {
					code = Information.ERROR_UNKNOW_HOST;
					message = config.server;
				}
				else if(e instanceof ConnectException) {
					code = Information.ERROR_CONNECTION_REFUSED;
					message = null;
				}
				
				try {
					processor.showMessge(code, message);
				} catch (IOException e1) {

					logger.log(Level.SEVERE, e1.getMessage(), e1);
				}

				logger.log(Level.SEVERE, e.getMessage(), e);
				
				outInterface.close(0, null);

				exit();

				return;
			}

			int value = 0;
			boolean[] earlyOut = new boolean[1];

			// After a reconnect the client is told the new width, height and colour depth, then
			// the processor is reset to them; a send failure is only printed and the session
			// continues.
			if (reconnecting) {
				try {
					
					String message = new StringBuilder().append("3E0{\"width\":")
					.append(config.width).append(",\"height\":")
					.append(config.height).append(",\"color\":")
					.append(config.server_bpp).append("}").toString();
					
					outInterface.send(message);

					processor.onReset(config.width, config.height, config.server_bpp, 0);

				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Cleared before ready is set, so a later read failure ends the session unless
			// reconnect is called again.
			reconnecting = false;

			ready = true;
			while (running) {
				try {
					// A result of 0 keeps reading; a positive result is treated as a disconnect
					// reason code, logged with its text, shown to the client, and the session
					// ends.
					if (!((value = rdpSession.readPacket(earlyOut)) == 0))
						if(value > 0) {
							String msg = new StringBuilder().append(value).append(": ")
									.append(RdpConnection.getDisconnectReason(value)).toString();
							logger.warning(msg);
							processor.showMessge(Information.INFO_DISCONNCT, msg);
							exit();
							return;
						}
				} catch (ConnectionLostException e) {
					
					// A lost connection leaves the loop with value -1, which makes the outer loop
					// connect again.
					value = -1;
					break;
				} catch (NtlmFormatException e) {
					
					// NTLM format errors are shown to the client, but the loop keeps reading.
					try {
						processor.showMessge(Information.ERROR_GENERAL, e.getMessage());
					} catch (IOException e1) {
					}
				}
				catch (Throwable e) {
					// With reconnecting set, any other read failure just breaks to the outer loop,
					// which reconnects; otherwise the session is disconnected here and exit runs
					// unless running is already false.
					if (!reconnecting) {
						if(e instanceof NtlmMessageException) {
							try {
								processor.showMessge(Information.ERROR_GENERAL, e.getMessage());
							} catch (IOException e1) {
							}
						}
						
						String msg = new StringBuilder(String.valueOf(e.getMessage())).append(" RDP session:")
								.append(this.sessionId).toString();
						
						logger.log(Level.INFO, msg, e);
						
						if(rdpSession != null) {
							rdpSession.disconnect();
							rdpSession = null;
						}
						
						if(!running) {
							return;
						}
						
						exit();
						return;
					}

					break;
				}
			}

			// Loop again after a lost connection or a pending reconnect; otherwise, for example
			// after exit cleared running, stop.
			if ((value == -1) || (reconnecting)) {
				logger.info(new StringBuilder().append("Redirecting/reconnecting to session on ")
						.append(config.server).toString());
			} else {
				break;
			}

		}

		logger.info(new StringBuilder().append("Loop stopped, keepRunning:").append(running)
		.append(" reconnecting:").append(reconnecting)
		.toString());
		
		ready = false;
		
		logger.info(new StringBuilder().append("Diconnected from ").append(config.server).toString());
		
	}

	@Override
	public void exit() {
		
		if(diskChannel != null) {
			diskChannel.shutdown();
			diskChannel = null;
		}
		
		if(!running) {
			return;
		}
		
		running = false;
		
		ready = false;
		
		if(processor != null) {
			processor.close();
		}
		
		if(rdpSession != null) {
			rdpSession.disconnect();
			rdpSession = null;
		}
	}
	
	@Override
	public void sendMouse(int state, int x, int y) {
		
		sendMouseEvent(state, x, y);
	}

	public final void sendMouseEvent(int state, int x, int y) {
		
		// Held modifiers are flushed first, so a click with Ctrl, Alt or Shift held reaches the
		// server after their presses.
		if(!ready || rdpSession == null) {
			return;
		}
		
		flush();
		
		rdpSession.sendMouse(32769, state, x, y);
	}

	private void flush() {
		//发送Ctrl Alt 以初始化服务器状态
		if (leftCtrlDown && !leftCtrlSent) {
			rdpSession.sendScancode(0, 29);
			leftCtrlSent = true;
		}
		if (leftAltDown && !leftAltSent) {
			rdpSession.sendScancode(0, 56);
			leftAltSent = true;
		}
		if (leftShiftDown && !leftShiftSent) {
			rdpSession.sendScancode(0, 42);
			leftShiftSent = true;
		}
	}
	
	@Override
	public void sendScancode(int isUp, int scancode) {

		if(!ready || rdpSession == null) {
			return;
		}
		
		boolean isDown = (isUp == 0);

		boolean isExtended = KeyboardLayouts2.isExtendedScancode(scancode);

		boolean isAltGr = false;

		if (isDown) {
			
			// Presses of 29, 56 and 42 (left Ctrl, Alt, Shift here) are only recorded, not sent;
			// Ctrl and Alt also enter the two-key history, Shift does not.
			if (scancode == 29) {
				leftCtrlDown = true;
				leftCtrlSent = false;
				previousScancode = lastScancode;
				lastScancode = scancode;
				return;
			}
			
			if (scancode == 56) {
				leftAltDown = true;
				leftAltSent = false;
				previousScancode = lastScancode;
				lastScancode = scancode;
				return;
			}
			
			if (scancode == 42) {
				leftShiftDown = true;
				leftShiftSent = false;
				return;
			}

			// AltGr pattern: an extended key pressed while left Ctrl and Alt are held and the last
			// two recorded keys were Ctrl then Alt. Example: Ctrl down, Alt down, then an extended
			// key down sends right Alt (184) down and then the key, never the held Ctrl and Alt;
			// with keyLayoutFlag nothing is sent.
			altGrPending = (isExtended) && (this.leftCtrlDown) && (this.leftAltDown)
					&& (this.previousScancode == 29)
					&& (this.lastScancode == 56);
			
			if (altGrPending) {
				if (this.keyLayoutFlag) {
					return;
				}
				// 184: right Alt (AltGr)
				rdpSession.sendScancode(0, 184);
			} else {

				// Any other press first forwards each held modifier and marks it sent.
				if (leftCtrlDown) {
					rdpSession.sendScancode(0, 29);
					leftCtrlSent = true;
				}
				if (leftAltDown) {
					rdpSession.sendScancode(0, 56);
					leftAltSent = true;
				}
				if (leftShiftDown) {
					rdpSession.sendScancode(0, 42);
					leftShiftSent = true;
				}
			}

		} else {

			// Releases with AltGr pending, of non-extended keys, or of extended keys without both
			// Ctrl and Alt held take this branch; an extended release with both held and no AltGr
			// pending goes straight to the normal send.
			if ((altGrPending) || ((!isExtended) || (!this.leftCtrlDown) || (!this.leftAltDown))) {

				if (altGrPending) {
					isAltGr = true;
					// An extended key release during AltGr is sent as a release (0xC000) and the
					// normal send below is skipped.
					if (isExtended) {
						if (this.keyLayoutFlag) {
						        return;
						    }
						rdpSession.sendScancode(0xC000, scancode);
					} else {
						// A non-extended release ends AltGr: both modifiers are cleared, right Alt
						// is released, and Ctrl or Alt releases are only sent for presses that
						// reached the server; the released key itself is not forwarded.
						altGrPending = false;
						leftCtrlDown = (leftAltDown = false);
						rdpSession.sendScancode(0xC000, 184);
						if (leftCtrlSent) {
							rdpSession.sendScancode(0xC000, 29);
						}
						if (leftAltSent) {
							rdpSession.sendScancode(0xC000, 56);
						}
					}
				} else {

					// Outside AltGr, held presses are flushed first so each modifier release below
					// follows a press the server has seen; releasing a modifier not marked down
					// sends nothing.
					flush();
					if (scancode == 29) {
						if (leftCtrlDown) {
							rdpSession.sendScancode(0xC000, 29);
							leftCtrlDown = false;
						}
						return;
					}
					if (scancode == 56) {
						if (leftAltDown) {
							rdpSession.sendScancode(0xC000, 56);
							leftAltDown = false;
						}
						return;
					}
					if (scancode == 42) {
						if (leftShiftDown) {
							rdpSession.sendScancode(0xC000, 42);
							leftShiftDown = false;
						}
						return;
					}
				}

			}
			if (isAltGr) {
				return;
			}

		}

		// Scancode 69 flips the tracked NumLock state; a press of 71 to 82 while it is off first
		// sends a keyboard sync with NumLock on. Example: after reconnect numLockOn is false, so
		// pressing 75 syncs NumLock on, then sends 75.
		if (isDown) {
			if (scancode == 69) {
				numLockOn = !numLockOn;
			} else {
				int scancodeMin = 70;
				int scancodeMax = 83;

				if ((scancode > scancodeMin) && (scancode < scancodeMax) && (!numLockOn)) {
					sendKeyboardSynchronize(true, false, false);
					numLockOn = true;
				}
			}
		}

		rdpSession.sendScancode(isUp, scancode);

		// Forwarded keys and held-back left Ctrl and Alt presses enter this two-key history,
		// which the AltGr check above reads.
		previousScancode = lastScancode;
		lastScancode = scancode;
	}
	
	@Override
	public void sendUnicode(int code) {
		
		// Cleared even when input is not accepted, so a held Shift press is not flushed ahead of
		// later keys.
		leftShiftDown = false;
		
		if(!ready || rdpSession == null) {
			return;
		}
		
		// Unicode input is dropped while an AltGr press is pending, unless keyLayoutFlag is set.
		if (!altGrPending || this.keyLayoutFlag) {
			
			try {
				rdpSession.sendUnicode(code);
			} catch (Exception e) {

				try {
					// On failure the client gets a general error message and the session is torn
					// down.
					Message rm = new Message(2, Information.ERROR_GENERAL, e.getMessage());
					outInterface.sendMessage(rm);
				} catch (IOException e1) {
				}

				logger.log(Level.SEVERE, e.getMessage(), e);

				exit();
			}

		}
	}

	@Override
	public final void sendKeyboardSynchronize(boolean numLock, boolean capsLock, boolean scrollLock) {
		
		if(!ready || rdpSession == null) {
			return;
		}
		
		rdpSession.sendKeyboardSynchronize(numLock, capsLock, scrollLock);
	}

	@Override
	public int getWidth() {
		return config.width;
	}

	@Override
	public int getHeight() {
		return config.height;
	}

	@Override
	public void refresh() {
		
		if(!ready || rdpSession == null) {
			return;
		}
		
		rdpSession.refreshScreen();
	}

	@Override
	public synchronized void reconnect(int width, int height) {

		if(rdpSession == null) {
			logger.warning("reconenct failed becuase connection had been disconnected");
			return;
		}
		
		config.width = width;
		
		int delta = Math.abs(height - config.height);
		
		if(delta < Math.abs(resizeStep)) {
			config.height += resizeStep;
			resizeStep = -resizeStep;
		}
		else {
			config.height = height;
		}
		
		ready = false;
		reconnecting = true;

		rdpSession.disconnect();
		
		//重新开始数字状态
		numLockOn = false;
	}

	@Override
	public int getReconnectDelay() {
		
		// Returns 0 when more than 6000 ms have passed since the last connect attempt in run, else
		// a flat 6000 regardless of how much time remains. Example: 2000 ms after connecting it
		// returns 6000.
		long minTime = 6000;
		if(System.currentTimeMillis() - lastConnectTime > minTime) {
			return 0;
		}
		
		return (int)minTime;
	}

	public final void handleClipboardMessage(String message) {
		
		// Does nothing before the session is ready or when there is no clipboard channel; the
		// first character of the message selects the case below, and unknown kinds are ignored.
		if (!ready || clipboardChannel == null) {
			return;
		}
		
		CliprdrChannel channel = clipboardChannel;
		
		processor.isShadowing();
		
        String clip = message;
        
        switch (clip.charAt(0)) {
        	
        //rdp client formats
        case '0': {
            if (clip.length() < 2) {	
            	CliprdrChannel.logger.severe("No format!");
            } else {
            	
                // Format names are the text after '0' up to the first tab, split on commas; for
                // example, "0a,b<tab>c" yields a and b.
                String formatNames[] = clip.substring(1).split("\t");
                formatNames = formatNames[0].split(",");
                
                // When checkFormats accepts the names, the channel is marked synced and no list is
                // built from them; the only thing that may be sent is the data of another channel
                // sharing the same shareClipboardId.
                if (channel.checkFormats(formatNames)) {
                	
                	channel.syncState = 1;
                	
                	List<ClipboardData> dataList = null;
                	
                    CliprdrChannel localChannel = channel;
                    
                    do {
                    	
                    	if(localChannel.shareClipboardId == null) {
                    		break;
                    	}
                    	
                    	CliprdrChannel tmpClipboardSharing = ClipboardSharing.find(localChannel.shareClipboardId);
                    	
                    	if(tmpClipboardSharing == null) {
                    		break;
                    	}
                    	
                    	if(tmpClipboardSharing == localChannel) {
                    		break;
                    	}
                    	
                        int dataSize = tmpClipboardSharing.sharedData.size();
                        
                        if((dataSize > 0)) {
                        	
                            // Shared data is reused only if it is under 180000 ms (three minutes)
                            // old; a failed send removes the sharing entry.
                            long delta = System.currentTimeMillis() - tmpClipboardSharing.sharedTime;
                            
                            if(delta < 180000L) {
                            	dataList = tmpClipboardSharing.sharedData;
                            }
                        }
                    }
                    while(false);
                    
                    if (dataList != null) {
                        try {
                            channel.sendFormatList(dataList);
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            ClipboardSharing.remove(channel.shareClipboardId);
                        }
                    }
                    
                	return;
                }
                
                ClipboardFormats clipboard = channel.formats;
                
                String[] formatsLocal = formatNames;
                List<ClipboardData> dataList;
                int tmp_limit = formatsLocal.length;
                dataList = new ArrayList();

                for (int tmp_index = 0; tmp_index < tmp_limit; tmp_index++) {
                    
                    // image/png maps to the handler for format id 8; other names go through
                    // getFormatId, and names without a handler are skipped.
                    if("image/png".equals(formatsLocal[tmp_index])) {
                    	ClipboardData dataItem = clipboard.getHandler(8, null);
                        dataList.add(dataItem);
                    } else {
                    	ClipboardData dataItem;
                        if ((dataItem = clipboard.getHandler(ClipboardFormats.getFormatId(formatsLocal[tmp_index]), null)) != null) {
                            dataList.add(dataItem);
                        }
                    }
                    
                }
                
                // An empty list means no name was recognised, so nothing is sent.
                if (dataList.size() <= 0) {
                    CliprdrChannel.logger.severe(new StringBuilder().append("Invalid format:").append(clip).toString());
                    return;
                }
                
                try {
                    channel.sendFormatList(dataList);
                } catch (Exception e) {
                    CliprdrChannel.logger.log(Level.SEVERE, e.getMessage(), e);
                    try {
                        channel.processor.showMessge(Information.ERROR_GENERAL, e.getMessage());
                    } catch (IOException e1) {
                    }
                }
            }
            break;
        }
        //client paste
        case '1': {
            // The format id defaults to 13 when the text between '1' and the first tab is not a
            // known name, and then the whole text after '1' is the payload. Example: "1abc" with
            // no tab gives formatIdStr "abc" and, if unknown, payload "abc" under id 13.
            int i, formatId = 13;
            String formatIdData = null;
            if ((i = clip.indexOf("\t")) == -1) i = clip.length();
            
            String formatIdStr = clip.substring(1, i);
            
            // An "ERROR" reply returns early only when checkFormats(null) is true; otherwise it
            // goes on as a format name.
            if ("ERROR".equals(formatIdStr)) {
                if (channel.checkFormats(null)) return;
            }
            
            int id;
            
            if ((id = ClipboardFormats.getFormatId(formatIdStr)) >= 0) {
                formatId = id;
                formatIdData = clip.substring(i + 1);
            }
            
            if (formatIdData == null) formatIdData = clip.substring(1);
            
            ClipboardData data;
            if ((data = channel.formats.getHandler(formatId, null)) != null) {

            	// Starts empty, so an IOException during conversion sends a zero-length payload.
            	byte clipDataArr[] = {};
            	
            	try {
					clipDataArr = data.toBytes(formatIdData);
				} catch (IOException e) {
					e.printStackTrace();
				}
            	
                int dataLength = clipDataArr.length;
                
                CliprdrChannel owner = channel;
                
                // The buffer is 12 bytes plus the data: two 16-bit fields (5 and 1), a 32-bit
                // length covering the data plus the 4-byte zero trailer, the data, then that
                // trailer. Example: 10 data bytes give a length field of 14 and a 22-byte buffer.
                DataView dv = new DataView(dataLength + 12);
            	
                dv.setLittleEndian16(5);
                dv.setLittleEndian16(1);
                dv.setLittleEndian32(dataLength + 4);
            	dv.copyFromByteArray(clipDataArr, 0, dv.getPosition(), dataLength);
            	dv.skipPosition(dataLength);
            	dv.setLittleEndian32(0);
            	
            	dv.markEnd();
            	
            	try {
					owner.sendData(dv);
				} catch (IOException e) {
					System.err.println(e.getMessage());
					e.printStackTrace();
				} catch (CryptoException e) {
					System.err.println(e.getMessage());
					e.printStackTrace();
				}
            	
                CliprdrChannel clipboardSharing;
                
                // Once a paste is delivered, the sharing entry is removed if this channel is the
                // one registered under its id.
                if ((owner.shareClipboardId != null) && (clipboardSharing = ClipboardSharing.find(owner.shareClipboardId)) == owner) {
                    ClipboardSharing.remove(owner.shareClipboardId);
                }
                return;
            } else	if (!channel.checkFormats(null)) {
                channel.sendErrorResponse();
            }
            
            CliprdrChannel.logger.warning(new StringBuilder().append("No clip handler for format:").append(formatId).toString());
            break;
        }
        
        //server format ack
        case '3': {
        	
            // Clears the data held by the pending format request.
            channel.formatRequest.data = null;
        	
        	break;
        }
        
        default: {
        	break;
        }
        
        }
        
	}
	
	@Override
	public void syncKeyboard(int value) {
		
		if(!ready || rdpSession == null) {
			return;
		}
		
		rdpSession.syncKeyboard(value);
	}

	@Override
	public void keepAlive() {
		
		// Sends a release of scancode 29 (tracked as left Ctrl) while connected; unlike other
		// input it does not check ready.
		if (rdpSession != null && rdpSession.connected) {
			
			rdpSession.sendScancode(0xC000, 29);
		}
	}

	@Override
	public SessionConfig getConfig() {
		return config;
	}
}
