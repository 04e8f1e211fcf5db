/*
 * Holds per-connection RDP settings as nullable wrappers, where null means not set, and moves them
 * to and from an RdpConfig. assign copies a config into the option, assignConfig lays only the set
 * fields over a config, and clone makes a copy whose disk entries are cloned one by one. Several
 * fields change name on the way: color becomes server_bpp, console becomes useConsole, keyboard
 * becomes keylayout and credSSP becomes useCredSSP.
 */
package com.privitra.gateway.connection;

import net.renvatec.mcs.DeviceInfo;
import net.renvatec.rdp.interfaces.RdpConfig;

/**
 * 
 * RDP protocol Options
 * 
 */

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
	public DeviceInfo[] disks;
	public Integer playSound;
	public Boolean audioRecord;
	public Integer performanceflags;
	public Boolean legacyMode;
	public String remoteProgram;
	public String remoteWorkDir;
	public String remoteArgs;
	public Boolean mapPrinter;
	public Integer credSSP;
	public Integer sessionRecord;
	public Long keyboard;
	/**
	 * Routing token held as text. assign builds it from the config's routingToken bytes and
	 * assignConfig turns it back into bytes, both with the platform default charset.
	 */
	public String loadBalanceInfo;
	public Boolean shadowing;
	public String vmid;

	public Integer minWidth;
	public Integer minHeight;
	/**
	 * Set by assign from the config's bitmap codec count, and read by assignConfig only when true.
	 */
	public Boolean remotefx;
	public Integer connectType;
	public String shareClipboardId;

	public Boolean mapSmartCard;

	/**
	 * Shares every field value with the copy except disks, which gets a new array of cloned
	 * DeviceInfo entries, so changing a disk in the copy leaves this option's disks alone. Each
	 * entry of disks must be non-null, or the clone call throws NullPointerException.
	 */
	public Object clone() {
		RdpOption that;
		that = new RdpOption();
		that.audioRecord = audioRecord;
		that.color = color;
		that.command = command;
		that.console = console;
		that.directory = directory;
		if (disks != null) {
			that.disks = new DeviceInfo[disks.length];
			for (int i = 0; i < that.disks.length; i++) {
				that.disks[i] = (DeviceInfo) disks[i].clone();
			}
		}
		that.domain = domain;
		that.height = height;
		that.legacyMode = legacyMode;
		that.mapClipboard = mapClipboard;
		that.mapDisk = mapDisk;
		that.password = password;
		that.performanceflags = performanceflags;
		that.playSound = playSound;
		that.port = port;
		that.remoteArgs = remoteArgs;
		that.remoteProgram = remoteProgram;
		that.remoteWorkDir = remoteWorkDir;
		that.username = username;
		that.width = width;
		that.mapPrinter = mapPrinter;
		that.credSSP = credSSP;
		that.sessionRecord = sessionRecord;
		that.keyboard = keyboard;
		that.loadBalanceInfo = loadBalanceInfo;
		that.shadowing = shadowing;
		that.vmid = vmid;

		that.minWidth = minWidth;
		that.minHeight = minHeight;
		that.remotefx = remotefx;
		that.connectType =connectType;
		that.shareClipboardId = shareClipboardId;
		that.mapSmartCard = mapSmartCard;
		return that;
	}

	/**
	 * Overwrites the option's fields from the config, so a later assignConfig to another config
	 * carries over each mapped field. disks, minWidth and minHeight are not touched here.
	 */
	public void assign(RdpConfig config) {
		audioRecord = config.audioRecord;
		color = config.server_bpp;
		command = config.command;
		console = config.useConsole;
		directory = config.directory;
		domain = config.domain;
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
		// An empty or missing remote working directory falls back to the config's directory. For
		// example, remoteWorkDir "" with directory "C:\work" yields "C:\work".
		if (remoteWorkDir == null || remoteWorkDir.length() <= 0)
			remoteWorkDir = config.directory;
		username = config.username;
		width = config.width;
		mapPrinter = config.mapPrinter;
		credSSP = config.useCredSSP;
		sessionRecord = config.sessionRecord;
		keyboard = config.keylayout;
		// loadBalanceInfo is only replaced when the token has bytes. A null or empty token keeps
		// any earlier value.
		if (config.routingToken != null && config.routingToken.length > 0)
			loadBalanceInfo = new String(config.routingToken);
		shadowing = config.shadowing;
		vmid = config.vmid;
		// Any codec count above zero turns remotefx on, so 1 and 3 both give true and 0 gives
		// false.
		remotefx = config.bitmapCodecs > 0;
		connectType = config.connectType;
		shareClipboardId = config.shareClipboardId;
		mapSmartCard = config.mapSmartCard ;
	}

	/**
	 * Each non-null field replaces the matching config field, and null fields leave the config's
	 * value in place. Passing ignoreDisplaySettings as true keeps the config's color depth, height
	 * and width.
	 */
	public void assignConfig(RdpConfig config, boolean ignoreDisplaySettings) {
		if (audioRecord != null)
			config.audioRecord = audioRecord;
		if (command != null)
			config.command = command;
		if (console != null)
			config.useConsole = console;
		if (directory != null)
			config.directory = directory;
		// Gives the config its own clones of the disks. Each entry must be non-null.
		if (disks != null) {
			config.devices = new DeviceInfo[disks.length];
			for (int i = 0; i < config.devices.length; i++) {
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

		// Same fallback as in assign, but the result is stored on this option too, so
		// remoteWorkDir holds directory after the call.
		if (remoteWorkDir == null || remoteWorkDir.length() <= 0)
			remoteWorkDir = directory;

		if (remoteWorkDir != null)
			config.remoteWorkDir = remoteWorkDir;

		// isRail is worked out from the config after the overlay. A program already in the config
		// counts even when this option has none, and an empty string gives false.
		config.isRail = config.remoteProgram != null
				&& config.remoteProgram.length() > 0;
		if (username != null)
			config.username = username;

		if (!ignoreDisplaySettings) {
			if (color != null)
				config.server_bpp = color;
			if (height != null)
				config.height = height;
			if (width != null)
				config.width = width;
		}
		// mapDisk decides the device list only when disks and mapDisk are both set. True replaces
		// the clones above with this option's own array. False sets config.mapDisk to false and
		// leaves the clones in config.devices.
		if (disks != null && mapDisk != null) {
			config.mapDisk = mapDisk;
			if (config.mapDisk)
				config.devices = disks;
		}

		if(mapPrinter != null){
			config.mapPrinter = mapPrinter;
		}

		if(credSSP != null)
			config.useCredSSP = credSSP;

		if(sessionRecord != null)
			config.sessionRecord = sessionRecord;

		if(keyboard != null)
			config.keylayout = keyboard;
		if (loadBalanceInfo != null)
			config.routingToken = loadBalanceInfo.getBytes();
		if (shadowing != null)
			config.shadowing = shadowing;
		if (vmid != null)
			config.vmid = vmid;
		// Only a true remotefx changes bitmapCodecs. False or null keep the config's value, so
		// this call cannot clear the codecs.
		if (remotefx != null && remotefx)
			config.bitmapCodecs = 3;
		if (connectType != null)
			config.connectType = connectType;
		if (shareClipboardId != null)
			config.shareClipboardId = shareClipboardId;
		if (mapSmartCard != null)
			config.mapSmartCard = mapSmartCard ;
		// parseDomain runs last, once username and domain have their final values.
		config.parseDomain();
	}
}
