/*
 * Copies RDP connection settings from a string-keyed map into the fields of an RdpConfig, using
 * the public constants as the map keys. toConfig reads each key in turn, parses numbers and
 * booleans, and writes the matching config field; most fields are left unchanged when their key is
 * absent. An optional Config supplies defaults and overrides: the client host name format, the
 * temp directory for the mapped disk, RemoteFX, CredSSP, recording and shadowing. The fromGW flag
 * stops several of those local defaults from being applied. Booleans are accepted only through
 * isTrue, and the method ends by calling config.parseDomain().
 */
package com.privitra.websocket.handler;

import com.privitra.Device;
import com.privitra.PerformanceFlags;
import com.privitra.gateway.Config;
import com.privitra.tools.Variable;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.mcs.DeviceInfo;
import net.renvatec.rdp.interfaces.RdpConfig;

public class RdpParameter {
	public static final String invitation = "invitation";
	/** gateway host */
	public static final String gateway = "gateway";
	
	public static final String server = "server";
	public static final String port = "port";
	public static final String user = "user";
	public static final String pwd = "pwd";
	public static final String domain = "domain";
	public static final String keyboard = "keyboard";
	public static final String useConsole = "useConsole";
	public static final String legacyMode = "legacyMode";
	
	public static final String width = "width";
	public static final String height = "height";
	public static final String server_bpp = "server_bpp";
	public static final String playSound = "playSound";
	
	public static final String startProgram = "startProgram";
	public static final String command = "command";
	public static final String directory = "directory";
	public static final String exe = "exe";
	public static final String args = "args";
	
	public static final String background = "background";
	public static final String smoothfont = "smoothfont";
	public static final String contents = "contents";
	public static final String animation = "animation";
	public static final String composition = "composition";
	public static final String styles = "styles";
	
	public static final String mapClipboard = "mapClipboard";
	public static final String mapPrinter = "mapPrinter";
	public static final String mapDisk = "mapDisk";
	
	/** support touch pad */
	public static final String touchpad = "touchpad";
	
	public static final String waWidth = "waWidth";
	public static final String waHeight = "waHeight";
	
	public static final String printer = "printer";
	
	public static final String sessionRecord = "sessionRecord";

	/** touch remoting flag */
	public static final String isTouch = "isTouch";
	
	public static final String vmid = "vmid";
	
	public static final String binary = "binary";
	
	/** name of the directory mapped as disk */
	public static final String disks = "disks";
	public static final String remotefx = "remotefx";
	
	/** client ip address */
	public final static String ARG_CLIENT_IP = "__ip";
	/** resolved host name of server */
	public final static String ARG_HOST = "__host";
	/** recording file name */
	public final static String RECRODING_FILE_NAME = "__record_name";
	
	public static final String account = "account";
	public static final String connectType = "connectType";
	
	public static final String pasteCap = "pasteCap";
	public static final String audio = "audio";
	
	/** ID of this clipboard share */
	public static final String shareClipboardId = "shareClipboardId";
	/** keys of bitmap persistent cache */
	public static final String CACHEID = "CACHEID";
	public static final String CACHETIMEOUT = "CACHETIMEOUT";
	public static final String CACHEPOLICY = "CACHEPOLICY";
	public static final String CACHE_DUPLICATE = "DUPLICATE";
	
	public static final String credSSP = "credSSP";
	public static final String gatewayAddr = "gatewayAddr";
	
	public static final String channelName = "channelName";
	public static final String channelFlags = "channelFlags";
	
	/** the string contains dynamic virtual channel options */
	public static final String dvcChannels = "dvcChannels";
	public static final String audioRecord = "audioRecord";
	public static final String clientHost = "clientHost";
	
	public static final String smartCard = "smartCard";
	
	private static final Logger logger = Logger.getLogger(RdpParameter.class.getName());
	
	/**
	 * Copies the rdp parameters found in the map to the corresponding properties of RdpConfig.
	 */
	public static void toConfig(Map<String, String> map, RdpConfig config, Config hmgr)
	{
		// Passes fromGW as false, so every local default below is applied to keys missing from the
		// map.
		toConfig(map, config, hmgr, false);
	}

	/**
	 * When fromGW is true, a missing contents, animation, styles or background key leaves that
	 * feature enabled, and a missing remotefx or credSSP key takes no default from hmgr.
	 */
	public static void toConfig(Map<String, String> map, RdpConfig config, Config hmgr, boolean fromGW)
	{
		String value = map.get(server);
		if (value != null) config.server = value;
		
		String sip = map.get(ARG_CLIENT_IP);
		if (sip != null) config.hostaddress = sip; // send client ip to server
		
		// The host name from hmgr's format wins; if it is null or empty, the clientHost key is
		// used, then the client IP. It stays null when all three are missing.
		if (hmgr != null) {
			config.hostname = getClientHostName(new Variable(map), hmgr);
		}
		if (config.hostname == null || config.hostname.length() == 0) {
			value = map.get(clientHost);
			if (value == null) value = sip;
			config.hostname = value;
		}

		value = map.get(port);
		// A non-numeric port throws NumberFormatException out of toConfig, unlike keyboard and
		// connectType, which catch it.
		if (value != null) config.port = Integer.parseInt(value);
	
		value = map.get(user);
		if (value != null) config.username = value;
		value = map.get(pwd);
		if (value != null) config.password = value;
		value = map.get(domain);
		if (value != null) config.domain = value;
		
		value = map.get(keyboard);
		if (value != null) 
		{
			try {
				long l = Long.parseLong(value);
				// Values 99997 to 99999 go to subKeylayout and reset keylayout to 0. For example,
				// "99998" gives subKeylayout 99998 and keylayout 0, while "1033" gives keylayout
				// 1033.
				if (l >= 99997 && l <= 99999) {
					config.subKeylayout = (int)l;
					l = 0;
				}
				config.keylayout = l;
			} catch (NumberFormatException e) {
				logger.log(Level.WARNING, e.getMessage(), e);
			}
		}
		
		value = map.get(useConsole);
		if (value != null) config.useConsole = isTrue(value);
		
		// The "leagacyMode" key is checked first; the legacyMode key is read only when it is
		// absent and fromGW is false.
		value = map.get("leagacyMode");
		if (value == null && !fromGW)
			value = map.get(legacyMode);
		if (value != null) config.legacyMode = isTrue(value);
		
		value = map.get(width);
		if (value != null) config.width = Integer.parseInt(value);
		value = map.get(height);
		if (value != null) config.height = Integer.parseInt(value);
		value = map.get(server_bpp);
		if (value != null) config.server_bpp = Integer.parseInt(value);
		value = map.get(connectType);
		if (value != null) {
			try {
				config.connectType = Integer.parseInt(value);
			} catch(NumberFormatException ne) {}
		}
		
		value = map.get(playSound);
		if (value != null) config.playSound = Integer.parseInt(value);
		value = map.get(audio);
		// A present audio value other than "on" or "true" turns a playSound of 0 into 1. An
		// explicit nonzero playSound from above is kept.
		if (value != null && !isTrue(value) && config.playSound == 0)
			config.playSound = 1;
		value = map.get("soundPref");
		if (value != null)
			config.soundPref = Integer.parseInt(value);
		
		value = map.get(directory);
		if (value != null) config.directory = config.remoteWorkDir = value;
		value = map.get(startProgram);
		
		if (value != null) {
            // "on", "true" or "shell" starts a shell that uses only command. "app" starts a remote
            // application with exe, args and the work-area size. Any other value changes nothing.
            if (isTrue(value) || "shell".equals(value))/* start shell */
            {
                value = map.get(command);
                if (value != null)
                    config.command = value;
                logger.info("Starting shell, command=" + config.command + " dir=" + config.directory);
            } else if ("app".equals(value)) {/* start application */
                value = map.get(exe);
                if (value != null)
                    config.remoteProgram = value;
                value = map.get(args);
                if (value != null)
                    config.remoteArgs = value;
                config.isRail = true;

                // isRail has just been set, so this branch always runs for "app". waWidth and
                // waHeight must then be numeric, because parseInt throws on a missing or bad
                // value.
                if (config.isRail) {
                    value = map.get(waWidth);
                    config.waWidth = Integer.parseInt(value);
                    value = map.get(waHeight);
                    config.waHeight = Integer.parseInt(value);

                    // The session is enlarged to hold the work area. For example, width 1024 with
                    // waWidth 1280 becomes width 1280, while width 1920 stays as it is.
                    if (config.width < config.waWidth)
                        config.width = config.waWidth;
                    if (config.height < config.waHeight)
                        config.height = config.waHeight;
                }

                value = map.get(command);
                if (value != null) config.command = value;
            }
        }

		// Cursor shadow is always disabled. The next four features are disabled when their key is
		// absent (unless fromGW), or when it is present with any value other than "on" or "true".
		int perflag = PerformanceFlags.PERF_DISABLE_CURSOR_SHADOW;
		value = map.get(contents);
		if (value == null && !fromGW || value != null && !isTrue(value))
			perflag |= PerformanceFlags.PERF_DISABLE_FULLWINDOWDRAG;
		
		value = map.get(animation);
		if (value == null && !fromGW || value != null && !isTrue(value))
			perflag |= PerformanceFlags.PERF_DISABLE_MENUANIMATIONS;
		value = map.get(styles);
		if (value == null && !fromGW || value != null && !isTrue(value))
			perflag |= PerformanceFlags.PERF_DISABLE_THEMING;
		value = map.get(background);
		if (value == null && !fromGW || value != null && !isTrue(value))
			perflag |= PerformanceFlags.PERF_DISABLE_WALLPAPER;
		value = map.get(smoothfont);
		// Font smoothing and desktop composition are opt-in, so a missing key never sets these
		// bits.
		if (value != null && isTrue(value)) // by default, this is disabled
			perflag |= PerformanceFlags.PERF_ENABLE_FONT_SMOOTHING;
		value = map.get(composition);
		if (value != null && isTrue(value)) // by default, this is disabled
			perflag |= PerformanceFlags.PERF_ENABLE_DESKTOP_COMPOSITION;
		// set the perfomance flag
		config.performanceflags = perflag;

		value = map.get(mapClipboard);
		if (value != null) config.mapClipboard = isTrue(value);
		value = map.get(shareClipboardId);
		if (value != null) 
			config.shareClipboardId = value;

		value = map.get(mapPrinter);
		if (value != null) config.mapPrinter = isTrue(value);
		value = map.get(mapDisk);
		if (value != null) {
			config.mapDisk = isTrue(value);
			if (config.mapDisk) {
				// only one disk is mapped
				value = map.get(disks);
				// The folder name is resolved under hmgr's temp directory, or under the working
				// directory when there is none. A value such as "../x" fails the containment check
				// and is not mapped.
				if (value != null && value.length() > 0) {
					String tmppath = hmgr == null ? null : hmgr.getTmpDir();
					File tmp = tmppath == null ? new File(value) : new File(tmppath, value);
					File base = tmppath == null ? new File(".") : new File(tmppath, ".");
					boolean success = isWithinDirectory(base, tmp);
					if (!success)
						logger.severe("Invalid disk directory:" + value);
					if (success && !tmp.exists()) {
						success = tmp.mkdirs();
						if (!success)
							logger.severe("Create directory failed:"+tmp.getAbsolutePath());
					}
					// config.devices is replaced only after the check and any needed mkdirs
					// succeed; otherwise the earlier devices are kept.
					if (success) 
					{
						// The array always holds exactly one entry, with device id 0.
						config.devices = new Device[1];
						DeviceInfo d = new DeviceInfo(tmp.getAbsolutePath());
						d.setDeviceId(0);
						d.dosName = "Storage";
						d.setLongName("Claud Storage");
						d.setSerial(1233);
						config.devices[0] =  d;
					}
				}
			}
		}

		value = map.get("disk");
		if (value != null && value.length() > 0)
			config.diskName = value;
		
		// timezone for rdp
		value = map.get("tzOffset");
		if (value != null) {
			// The offset in minutes is divided by 60 with truncation toward zero, and the sign is
			// inverted. For example, "-120" becomes "GMT+02", "300" becomes "GMT-05", and "-330"
			// becomes "GMT+05", dropping the half hour.
			int tzos = Integer.parseInt(value)/60;
			config.timZone = (tzos < 0) ? "GMT+" : "GMT-";
			tzos = Math.abs(tzos);		
			if (tzos < 10) config.timZone += "0";
			config.timZone += tzos;
			value = map.get("timezone");
			if (value != null)
				config.timeZoneName = value;
			// time is read only when tzOffset is present. Long.parseLong throws
			// NumberFormatException for a missing value too, so that case is logged here as well.
			value = map.get("time");
			try {
				config.time = Long.parseLong(value);
			} catch (NumberFormatException ne) {
				logger.warning("invalid time:"+value);
			}
		}
		
		// printer for this connection
		value = map.get(printer);
		if (value != null) config.printer = value;
		
		value = map.get("loadBalanceInfo");
		if (value != null && value.length() > 0)
			config.routingToken = value.getBytes();
		
		value = map.get("shadowing");
		if (value != null) // enable/disable session shadowing
			config.shadowing = isTrue(value);
		
		value = map.get(isTouch);
		if (value != null) config.touchRemoting = isTrue(value);
		
		value = map.get(pasteCap);
		if (value != null) {
			// the value is only parsed, not applied
			Integer.parseInt(value);
		}
		
		value = map.get(vmid);
		if (value != null) {
			// Values of 10 characters or fewer are rejected and the previous vmid is kept.
			if (value.length() > 10)
				config.vmid = value;
			else 
				logger.severe("Invalid vmid " + value + " is ignored");
		}
		
		value = map.get(remotefx);
		// An explicit value maps true to 3 and anything else to 0. A missing value falls back to
		// hmgr only when fromGW is false and hmgr is present; otherwise bitmapCodecs is unchanged.
		if (value == null) {
			if (!fromGW && hmgr != null)
				config.bitmapCodecs = hmgr.isRemoteFX() ? 3 : 0;
		} else {
			config.bitmapCodecs = isTrue(value) ? 3 : 0;
		}
		
		value = map.get(credSSP);
		if (value == null && !fromGW && hmgr != null)
			value = hmgr.getCredSSP();
		// parseCredSSPValue is called even when value is still null, so that case is handled by
		// RdpConfig.
		config.useCredSSP = RdpConfig.parseCredSSPValue(value);
		
		// This runs after the map's shadowing key was applied. Whenever hmgr is present, hmgr's
		// settings overwrite shadowing and set sessionRecord regardless of the map.
		if (hmgr != null) {
			config.sessionRecord = hmgr.getRecording();
			
			config.shadowing = hmgr.isShadowing();
		}
		value = map.get(audioRecord);
		if (value != null) config.audioRecord = isTrue(value);
		value = map.get(smartCard);
		if (value != null) config.mapSmartCard = isTrue(value);
		// Runs last, after username and domain have been assigned from the map.
		config.parseDomain();
	}
	public static final boolean isTrue(String value) {
		// The match is exact and case-sensitive, so "TRUE", "1" and "yes" count as false, and so
		// does null.
		return value != null && (value.equals("on") || value.equals("true"));
	}
	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. Appending the separator
	 * stops a sibling such as /tmp/abc from matching the base /tmp/ab. An IOException yields
	 * false, so the disk is not mapped.
	 */
	private static boolean isWithinDirectory(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.equals(basePath) || filePath.startsWith(prefix);
		} catch (IOException e) {
			logger.log(Level.WARNING, e.getMessage(), e);
			return false;
		}
	}
	/**
	 * Expands the configured client host format with the map's values through Variable.replace. It
	 * returns null when no format is set, which lets toConfig fall back to clientHost or the
	 * client IP.
	 */
	private static String getClientHostName(Variable variable, Config config) {
		String fmt;
		fmt = config.getClientHost();
		if (fmt != null && fmt.length() > 0) {
			return variable.replace(fmt);
		}
		return null;
	}
}
