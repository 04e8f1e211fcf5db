/*
 * Holds the redirected devices in the order they were added and gives each new one an id, counting
 * up from 1. After each addition every printer is renamed PRN2, PRN3 and so on in list order. The
 * server name falls back to localhost when none is given.
 */
package com.privitra;

import java.nio.file.Path;
import java.util.ArrayList;

import net.renvatec.mcs.AbstractDevice;

/**
 * Keeps the redirected devices and assigns
 * their ids and DOS names.
 */
public final class DeviceManager {

	public ChannelHandler channelHandler;

	public PortHandler portHandler;
	
	ArrayList<AbstractDevice> devices = new ArrayList<AbstractDevice>();
	
	private int nextDeviceId = 1;
	
	String serverName;

	public Path dataPath;
	
	public DeviceManager(String serverName, Path dataPath) {

		this.serverName = serverName;
		
		if (this.serverName == null) {
			
			this.serverName = "localhost";
			
		}
		
		this.dataPath = dataPath;
	}
	
	/**
	 * Each device takes a 20-byte header plus its own data, so devices with 10 and 0 data bytes
	 * give 50.
	 */
	public static int calculateDataLength(AbstractDevice[] deviceList) {
		
		int total = 0;
		
		for(AbstractDevice device : deviceList) {
			
			total += 20 + device.getDeviceDataLength();
		}
		
		return total;
	}
	
	final void addDevice(AbstractDevice device) {
		
		// A device already in the list (by equals) is ignored, so it keeps its id and no id is
		// used up.
		if(devices.indexOf(device) == -1) {
		
			device.deviceId = nextDeviceId++;
			
			ChannelService operation = device.getOperationInstance();
			
			if (operation != null) {
				operation.setChannelHandler(this);
			}
	
			devices.add(device);
			
			// renumber the DOS names of the printers
			
			int pN = 2;
			
			// Printers (type 4) are renumbered from PRN2 in list order, so earlier printers keep
			// their names and the new one gets the next number.
			for(AbstractDevice dev : devices) {
				
				if(dev.deviceType == 4) {
	
					dev.dosName = "PRN" + pN++;
				}
			}
		}
	}
	
		
	public final AbstractDevice findDeviceById(int deviceId) {
			
		// Linear search by id; returns null when no device matches.
		for(int i = 0, len = devices.size(); i < len; i++) {
			
			if (devices.get(i).deviceId == deviceId) {
				
				return devices.get(i);
			}
		}
	
		return null;
	}
	
	public final void closeDevices() {
		
		for(AbstractDevice device : devices) {
			
			ChannelService operation = device.getOperationInstance();
			
			if (operation != null) {
				
				operation.connect();
			}
		}
	}
	
	
}
