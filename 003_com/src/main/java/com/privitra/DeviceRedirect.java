/*
 * Holds the client's devices, giving each an id from a running counter and renaming printers in
 * list order. getRedirectableDevices filters the list, and getDevice looks a device up by id.
 */
package com.privitra;

import java.util.ArrayList;
import java.util.Iterator;

import net.renvatec.mcs.DeviceInfo;

/* Device manager. */
public final class DeviceRedirect {
	private ArrayList<Device> devices = new ArrayList<Device>();
	private int nextDeviceId = 0;
	String host;
	String wwwRoot;
	public DocumentListener documentListener;
	
	public DeviceRedirect(String hostName, String wwwRoot) {
		this.host = hostName;
		// A null host name falls back to "localhost".
		if (this.host == null) {
			this.host = "localhost";
		}
		this.wwwRoot = wwwRoot;
	}
	
	public final Device[] getRedirectableDevices() {
		ArrayList<Device> redirectableDevice = new ArrayList<Device>();
		Device device;
		
		for (Iterator<Device> iterator = this.devices.iterator(); iterator.hasNext();) {
			device = iterator.next();
			// Devices that are DeviceInfo and report not redirectable are skipped; every other
			// device is included.
			if (device instanceof DeviceInfo && !((DeviceInfo) device).redirectable()) {
				continue;
			}
			
			redirectableDevice.add(device);
		}
		
		return redirectableDevice.toArray(new Device[redirectableDevice.size()]);
	}
	
	public final void addDevice(Device device) {
		// The counter is never reset, not even by setDevices, so ids keep rising across
		// replacements.
		device.deviceId = nextDeviceId++;
		devices.add(device);
		
		// Renumber printer DOS names starting at PRN2
		int lptPort = 2;
		// Every printer is renamed on each add, in list order: adding a second printer gives PRN2
		// and PRN3.
		for (Iterator<Device> iterator = this.devices.iterator(); iterator.hasNext(); ) {
			device = iterator.next();
			if (device.deviceType == Device.RDPDR_DTYP_PRINT) {
				device.dosName = "PRN" + (lptPort++);
			}
		}
	}
	
	public final void setDevices(Device[] devices) {
		this.devices.clear();
		for (Device device : devices) {
			addDevice(device);
		}
	}

	/**
	 * Linear search by id; returns null when no device matches.
	 */
	public final Device getDevice(int id) {
		Device device;
		
		for (int i = 0, size = devices.size(); i < size; i++) {
			device = devices.get(i);
			if (device.deviceId == id) {
				return devices.get(i);
			}
		}
		
		return null;
	}
}
