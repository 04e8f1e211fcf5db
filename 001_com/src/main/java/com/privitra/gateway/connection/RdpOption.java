/*
 * Holds per-connection RDP overrides in nullable boxed fields, where null means "not set", and
 * moves them to and from an RdpConfig. assign reads a config into the option and skips
 * out-of-range sizes and depths, so those fields keep their earlier values. assignConfig does the
 * reverse: it writes only the set fields onto a config, then recomputes isRail and calls
 * parseDomain. clone builds a fresh option and gives it its own copy of each disk entry, so the
 * two option objects never share DeviceInfo instances.
 */
package com.privitra.gateway.connection;

import com.privitra.tools.StringUtil;

import java.util.Arrays;

import net.renvatec.mcs.DeviceInfo;
import net.renvatec.rdp.interfaces.RdpConfig;

public class RdpOption implements Cloneable {

	public Integer port;

	public String username;

	public String domain;

	public String password;

	public Boolean console;

	public Integer width;

	public Integer height;

	public Integer color;

	public String command;

	public String directory;

	public Boolean mapClipboard;

	public Boolean mapDisk;

	/**
	 * Only assignConfig reads this, and only when mapDisk is TRUE; assign never fills it, so disks
	 * come from elsewhere.
	 */
	public DeviceInfo[] disks;

	public Integer playSound;

	public Boolean audioRecord;

	public Boolean decompressingRDP61;

	public Integer performanceflags;

	public Boolean legacyMode;

	public String remoteProgram;

	public String remoteWorkDir;

	public String remoteArgs;

	public Boolean mapPrinter;

	public Integer credSSP;

	public Integer sessionRecord;

	public Long keyboard;

	public String loadBalanceInfo;

	public Boolean shadowing;

	public String vmid;

	public Integer minWidth;

	public Integer minHeight;

	public Boolean remotefx;

	public Integer connectType;

	public String shareClipboardId;

	public Boolean smartCard;

	public Integer soundPref;

	public Boolean passwordIsPin;

	public Boolean randomIP;

	public String mac;

	public String macIP;

	public String gatewayAddr;

	/**
	 * Derived in assign from whether the config's cipher suites match RdpConfig.RDP_TLS_V1 element
	 * by element.
	 */
	public Boolean enableTLSV1;

	public Boolean copyToLocal;

	public Boolean copyToRemote;

	public Integer portCheckTimes;

	public Integer portCheckInterval;

	public Boolean trustCertOnly;

	public Boolean mapCamera;

	public Boolean mapUSB;

	public String[] cipherSuites;

	@Override
	public Object clone() {
		RdpOption clone = new RdpOption();
		clone.audioRecord = audioRecord;
		clone.decompressingRDP61 = decompressingRDP61;
		clone.color = color;
		clone.command = command;
		clone.console = console;
		clone.directory = directory;
		// A null disks array stays null in the clone; otherwise each DeviceInfo is cloned so edits
		// to one option's disks do not reach the other.
		if (disks != null) {
			int len = disks.length;
			clone.disks = new DeviceInfo[len];
			for (int i = 0; i < len; ++i) {
				clone.disks[i] = (DeviceInfo) disks[i].clone();
			}
		}

		clone.domain = domain;
		clone.height = height;
		clone.legacyMode = legacyMode;
		clone.mapClipboard = mapClipboard;
		clone.mapDisk = mapDisk;
		clone.password = password;
		clone.performanceflags = performanceflags;
		clone.playSound = playSound;
		clone.port = port;
		clone.remoteArgs = remoteArgs;
		clone.remoteProgram = remoteProgram;
		clone.remoteWorkDir = remoteWorkDir;
		clone.username = username;
		clone.width = width;
		clone.mapPrinter = mapPrinter;
		clone.credSSP = credSSP;
		clone.sessionRecord = sessionRecord;
		clone.keyboard = keyboard;
		clone.loadBalanceInfo = loadBalanceInfo;
		clone.shadowing = shadowing;
		clone.vmid = vmid;
		clone.minWidth = minWidth;
		clone.minHeight = minHeight;
		clone.remotefx = remotefx;
		clone.connectType = connectType;
		clone.shareClipboardId = shareClipboardId;
		clone.smartCard = smartCard;
		clone.soundPref = soundPref;
		clone.passwordIsPin = passwordIsPin;
		clone.randomIP = randomIP;
		clone.mac = mac;
		clone.macIP = macIP;
		clone.gatewayAddr = gatewayAddr;
	
		clone.enableTLSV1 = enableTLSV1;
		clone.copyToLocal = copyToLocal;
		clone.copyToRemote = copyToRemote;
		clone.portCheckInterval = portCheckInterval;
		clone.portCheckTimes = portCheckTimes;
		clone.trustCertOnly = trustCertOnly;
		clone.mapCamera = mapCamera;
		clone.mapUSB = mapUSB;
		clone.cipherSuites = cipherSuites;
		return clone;
	}

	/**
	 * Overwrites most fields unconditionally from config, so null or default values on the config
	 * replace whatever the option held.
	 */
	public void assign(RdpConfig config) {
		audioRecord = config.audioRecord;
		decompressingRDP61 = config.decompressingRDP61;
		// Depths below 8 are ignored and color keeps its previous value. For example, server_bpp 0
		// leaves color null on a fresh option, so assignConfig will not touch the config's depth.
		if (config.server_bpp >= 8)
			color = config.server_bpp;
		command = config.command;
		console = config.useConsole;
		directory = config.directory;
		domain = config.domain;
		// Heights and widths under 200 are treated as unset. For example, 0 keeps the old value
		// rather than storing a size the config would later receive.
		if (config.height >= 200)
			height = config.height;
		legacyMode = config.legacyMode;
		mapClipboard = config.mapClipboard;

		mapDisk = config.mapDisk;
		password = config.password;
		performanceflags = config.performanceflags;
		playSound = config.playSound;
		port = config.port;
		remoteArgs = config.remoteArgs;
		remoteProgram = config.remoteProgram;
		remoteWorkDir = config.remoteWorkDir;
		// Falls back to the working directory when no remote working directory was given, whether
		// it is null or empty.
		if (remoteWorkDir == null || remoteWorkDir.length() <= 0)
			remoteWorkDir = config.directory;
		
		username = config.username;
		if (config.width >= 200)
			width = config.width;
		mapPrinter = config.mapPrinter;
		credSSP = config.useCredSSP;
		sessionRecord = config.sessionRecord;
		keyboard = config.keylayout;
		// The byte token is decoded with the platform default charset; assignConfig turns it back
		// into bytes with StringUtil.toAsciiBytes.
		if (config.routingToken != null && config.routingToken.length > 0)
			loadBalanceInfo = new String(config.routingToken);
		shadowing = config.shadowing;
		vmid = config.vmid;
		// Any positive codec value counts as RemoteFX on. Because assignConfig writes back a fixed
		// 3, a value of 1 comes back as 3 after a round trip.
		remotefx = (config.bitmapCodecs > 0);
		connectType = config.connectType;
		shareClipboardId = config.shareClipboardId;
		smartCard = config.mapSmartCard;
		// A negative preference keeps the earlier value, so assignConfig does not pass it on.
		if (config.soundPref >= 0)
			soundPref = config.soundPref;
		passwordIsPin = config.passwordIsPin;
		randomIP = config.randomIP;
		if (config.minWidth > 0)
			minWidth = config.minWidth;
		if (config.minHeight > 0)
			minHeight = config.minHeight;
		mac = config.mac;
		macIP = config.macIP;
		gatewayAddr = config.gatewayAddr;

		enableTLSV1 = Arrays.equals(config.cipherSuites,RdpConfig.RDP_TLS_V1);
		copyToLocal = config.copyToLocal;
		copyToRemote = config.copyToRemote;
		portCheckInterval = config.portCheckInterval;
		portCheckTimes = config.portCheckTimes;
		trustCertOnly = config.trustCertOnly;
		mapCamera = config.mapCamera;
		mapUSB = config.mapUSB;
		cipherSuites = config.cipherSuites;
	}

	/**
	 * When keepSize is true, depth, height and width are left as the config has them, even if the
	 * option sets them.
	 */
	public void assignConfig(RdpConfig config, boolean keepSize) {
		if (audioRecord != null)
			config.audioRecord = audioRecord;
		if (decompressingRDP61 != null)
			config.decompressingRDP61 = decompressingRDP61;
		if (command != null) {
			config.command = command;
		}
		if (console != null) {
			config.useConsole = console;
		}
		if (directory != null) {
			config.directory = directory;
		}
		// A fresh device array replaces config.devices only when mapDisk is TRUE; each entry is
		// cloned so the config cannot alter this option's disks.
		if (disks != null && mapDisk != null && mapDisk) {
			int len = disks.length;
			config.devices = new DeviceInfo[len];
			for (int i = 0; i < len; ++i) {
				config.devices[i] = (DeviceInfo) disks[i].clone();
			}
		}
		if (domain != null)
			config.domain = domain;
		if (legacyMode != null)
			config.legacyMode = legacyMode;
		if (mapClipboard != null)
			config.mapClipboard = mapClipboard;
		if (mapDisk != null)
			config.mapDisk = mapDisk;
		if (password != null)
			config.password = password;
		if (performanceflags != null)
			config.performanceflags = performanceflags;
		if (playSound != null)
			config.playSound = playSound;
		if (port != null)
			config.port = port;
		if (remoteArgs != null)
			config.remoteArgs = remoteArgs;
		if (remoteProgram != null)
			config.remoteProgram = remoteProgram;
		// Falls back to directory as assign does, but this also stores the fallback in this
		// option's own field as a side effect.
		if (remoteWorkDir == null || remoteWorkDir.length() <= 0) {
			remoteWorkDir = directory;
		}
		if (remoteWorkDir != null)
			config.remoteWorkDir = remoteWorkDir;
		// Computed from the config after the override, so a remote program already on the config
		// also turns isRail on.
		config.isRail = (config.remoteProgram != null) && (config.remoteProgram.length() > 0);
		if (username != null)
			config.username = username;
		if (!keepSize) {
			if (color != null)
				config.server_bpp = color;
			if (height != null)
				config.height = height;
			if (width != null)
				config.width = width;
		}
		if (mapPrinter != null)
			config.mapPrinter = mapPrinter;
		if (credSSP != null)
			config.useCredSSP = credSSP;
		if (sessionRecord != null)
			config.sessionRecord = sessionRecord;
		if (keyboard != null)
			config.keylayout = keyboard;
		if (loadBalanceInfo != null)
			config.routingToken = StringUtil.toAsciiBytes(loadBalanceInfo);
		if (shadowing != null)
			config.shadowing = shadowing;
		if (vmid != null)
			config.vmid = vmid;
		// false never clears bitmapCodecs; only true writes the value 3.
		if (remotefx != null && remotefx)
			config.bitmapCodecs = 3;
		if (connectType != null)
			config.connectType = connectType;
		if (shareClipboardId != null)
			config.shareClipboardId = shareClipboardId;
		if (smartCard != null)
			config.mapSmartCard = smartCard;
		if (soundPref != null)
			config.soundPref = soundPref;
		if (passwordIsPin != null)
			config.passwordIsPin = passwordIsPin;
		if (randomIP != null)
			config.randomIP = randomIP;

		if (minWidth != null)
			config.minWidth = minWidth;
		if (minHeight != null)
			config.minHeight = minHeight;
		// This runs before the cipherSuites step below, so an explicit cipherSuites array replaces
		// the TLS v1 suites.
		if (enableTLSV1!=null && enableTLSV1)
			config.cipherSuites = RdpConfig.RDP_TLS_V1;
		if (copyToLocal != null)
			config.copyToLocal = copyToLocal;
		if (copyToRemote != null)
			config.copyToRemote = copyToRemote;
		if (portCheckInterval != null)
			config.portCheckInterval = portCheckInterval;
		if (portCheckTimes != null)
			config.portCheckTimes = portCheckTimes;
		if (trustCertOnly != null)
			config.trustCertOnly = trustCertOnly;
		if (mapCamera != null)
			config.mapCamera = mapCamera;
		if (mapUSB != null)
			config.mapUSB = mapUSB;
		if (cipherSuites != null)
			config.cipherSuites = cipherSuites;
		// These three are written even when null, so they clear any value the config had.
		config.mac = mac;
		config.macIP = macIP;
		config.gatewayAddr = gatewayAddr;
		// Runs last, after domain and username have been written.
		config.parseDomain();
	}

}
