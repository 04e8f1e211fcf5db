/*
 * Keeps the list of devices registered for a session and gives each one a unique id, counting up
 * from 1. On registration it attaches the device's operation object to this registry and renames
 * every printer. Lookups split devices into smart cards (type 32) and all others, or find one
 * device by id.
 */
package com.privitra;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.renvatec.mcs.AbstractDevice;

public final class DeviceRegistry {
   ArrayList<AbstractDevice> devices = new ArrayList<>();
   String hostName;
   public Path rootPath;
   private int nextDeviceId = 1;
   public ClipboardHandler clipboardHandler;
   public LogonListener sessionState;

   /**
    * A null host name falls back to localhost.
    */
   public DeviceRegistry(String hostName, Path rootPath) {
      this.hostName = hostName;
      if (this.hostName == null) {
         this.hostName = "localhost";
      }

      this.rootPath = rootPath;
   }

   /**
    * When an equal device is already listed, this returns null and changes nothing, not even the
    * id counter. Otherwise it returns the same device it was given.
    */
   final AbstractDevice addDevice(AbstractDevice device) {
      if (this.devices.indexOf(device) == -1) {
         device.deviceId = this.nextDeviceId++;
         DeviceOperation operation;
         if ((operation = device.getOperationInstance()) != null) {
            operation.attach(this);
         }

         this.devices.add(device);
         // printers are renumbered PRN2, PRN3, ... in registration order
         int printerNumber = 2;

         for(AbstractDevice existing : this.devices) {
            if (existing.deviceType == 4) {
               existing.dosName = new StringBuilder("PRN").append(printerNumber++).toString();
            }
         }

         return device;
      } else {
         return null;
      }
   }

   final AbstractDevice[] getSmartCards() {
      List<AbstractDevice> result = new ArrayList<>();

      for(AbstractDevice device : this.devices) {
         if (device.deviceType == 32) {
            result.add(device);
         }
      }

      return (AbstractDevice[])result.toArray(new AbstractDevice[result.size()]);
   }

   final AbstractDevice[] getOtherDevices() {
      List<AbstractDevice> result = new ArrayList<>();

      for(AbstractDevice device : this.devices) {
         if (device.deviceType != 32) {
            result.add(device);
         }
      }

      return (AbstractDevice[])result.toArray(new AbstractDevice[result.size()]);
   }

   /**
    * Scans the list in order and returns the first device with the given id, or null when there is
    * none.
    */
   public final AbstractDevice findDevice(int deviceId) {
      int size = this.devices.size();

      for(int i = 0; i < size; ++i) {
         if (((AbstractDevice)this.devices.get(i)).deviceId == deviceId) {
            return (AbstractDevice)this.devices.get(i);
         }
      }

      return null;
   }
}
