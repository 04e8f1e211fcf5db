/*
 * Implements the client end of a device-redirection channel. It answers the server announce with a
 * client id and name, replies to the capability exchange, announces the registry's devices, and
 * passes each device I/O request to that device's DeviceOperation before writing a completion.
 * Every PDU starts with a 16-bit tag and a 16-bit type, and process ignores any PDU whose tag is
 * not 0x4472. After the id confirm, every registry device is announced. After the logon message,
 * the registry's logged-in devices are announced, and devices attached from then on are announced
 * one at a time.
 */
package com.privitra;

import java.io.IOException;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.mcs.AbstractDevice;
import net.renvatec.mcs.FileOperation;
import net.renvatec.mcs.printer.Print2FileDevice;
import net.renvatec.mcs.printer.PrinterDevice;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public class RemotePrinterChannel extends AbstractChannel {

	private static final Logger logger =
        Logger.getLogger(RemotePrinterChannel.class.getName());

	/**
	 * Supplies the device list, the server name, the output path for auto-added printers and the
	 * logon listener.
	 */
	private DeviceRegistry deviceRegistry = null;

	/**
	 * Minor version from the server announce; it decides whether the client id is replaced and
	 * which printer driver name is chosen.
	 */
	private int minorVersion;
	private int clientId;
	/**
	 * Must be true before the server announce arrives for addPrinter to add a printer;
	 * printerAdded then keeps it to one printer per channel.
	 */
	public boolean autoAddPrinter;
	private boolean printerAdded;
	/**
	 * Picks which of the two default driver names is used when the minor version is exactly 0x0c.
	 */
	public boolean useHp9500Driver;
	private String printerDriver;

	/**
	 * printerName is public and may be changed after construction; addPrinter reads it when the
	 * announce arrives.
	 */
	public RemotePrinterChannel(DeviceRegistry deviceRegistry) {
		this.deviceRegistry = deviceRegistry;
		printerDriver = "MS Publisher Imagesetter";
		printerName = "Remote Printer from Client";
	}

	@Override
	public void open() {
	}

	@Override
	public String getName() {
		return "rdpdr";
	}

	@Override
	public int getFlags() {
		return 0x80800000;
	}
	
	@Override
	public void process(DataView packet) throws IOException,
			CryptoException, InterruptedException {
        int part = packet.getLittleEndian16();
        int pduType = packet.getLittleEndian16();
        if (part == 0x4472) {
	        switch (pduType) {
	        	
	        // server announce
	        case 0x496E:

	        	// The major version is read only for logging.
	        	int tempMajorVersion = packet.getLittleEndian16();
	            minorVersion = packet.getLittleEndian16();
	            clientId = (int) packet.getLittleEndian32();

	            // A negative id or a minor version below 0x0c causes a random id to be used
	            // instead of the server's.
	            if (clientId < 0 || minorVersion < 0x0c) {
	                clientId = (new Random().nextInt());
	            }

	            if (logger.isLoggable(Level.FINE))
	            	logger.fine("Version major="+tempMajorVersion+" minor="+minorVersion
	                        +" client id="+clientId);
	            {
					// 12 bytes: tag, type and two 16-bit values (2+2+2+2) followed by the 32-bit
					// client id.
					DataView response = new DataView(12);
		            response.setLittleEndian16(0x4472);
		            // client announce reply
		            response.setLittleEndian16(0x4343);
		            response.setLittleEndian16(1);
		            response.setLittleEndian16(13);
		            response.setLittleEndian32(clientId);
		            response.markEnd();
		            sendData(response);
	            }

	            {
	            	// The name is sent as UTF-16 with a trailing NUL, so "HOST" becomes 5
	            	// characters, 10 bytes, and len is 16 + 10 = 26.
	            	String serverName = deviceRegistry.serverName+'\0';
	            	int serverNameLength = serverName.length()*2;
	            	
	            	int len = 16 + serverNameLength;
	            	
					DataView response = new DataView(len);
		            response.setLittleEndian16(0x4472);
		            // client name request
		            response.setLittleEndian16(0x434E);
		            response.setLittleEndian32(1);
		            response.setLittleEndian32(0);
		            response.setLittleEndian32(serverNameLength);
		            response.setUnicodeString(serverName);
		            response.markEnd();
		            sendData(response);
	            }
	
	            // Only registers the printer in the registry; it is announced with the other
	            // devices when the id confirm arrives.
	            addPrinter();
	        	
	            break;
	            
            // server client id confirm
            case 0x4343:
            {
            	// Skips the 4 bytes before the id; if the server's id differs, the server's id is
            	// adopted.
            	packet.skipPosition(4);
            	int confirmedId = (int) packet.getLittleEndian32();
            	if (confirmedId != clientId) {
            		System.out.println(" invalid client id");
            		clientId = confirmedId;
            	}
            	// Announces every registry device, including an auto-added printer; an empty
            	// registry sends nothing.
            	attachDevices(deviceRegistry.getDevices());
            	break;
            }
	        	
            // device I/O request
            case 0x4952:
            {
	        	int deviceId = (int) packet.getLittleEndian32();
	            AbstractDevice dev = deviceRegistry.findDevice(deviceId);
	            // A request for an unknown device is logged and gets no reply.
	            if (dev == null) {
	            	logger.warning("Device id not found:"+deviceId);
	            	return;
            	}
	            
	            DeviceOperation op = dev.getOperationInstance();
	            if(op instanceof RawIoOperation){
                    // Steps back over the device id so the raw handler parses the request from
                    // that field onward and writes any reply itself.
                    packet.skipPosition(-4);
	            	
	        		((RawIoOperation)op).handle(packet);
	        		return;
	            }
	            
	            int fileId = (int) packet.getLittleEndian32();
	            int completionId = (int) packet.getLittleEndian32();

	            int majorFunction = (int) packet.getLittleEndian32();
	            int minorFunction = (int) packet.getLittleEndian32();
	            // STATUS_INVALID_DEVICE_REQUEST
	            int status = 0xC0000010;
	            switch (majorFunction) {
	            // IRP_MJ_CREATE
	            case 0: {
	                int DesiredAccess = (int) packet.getLittleEndian32();

	                // Skips the 8 bytes between the desired access and the file attributes.
	                packet.skipPosition(8);
	                int FileAttributes = (int) packet.getLittleEndian32();
	                int ShareAccess = (int) packet.getLittleEndian32();
	                int CreateDisposition = (int) packet.getLittleEndian32();

	                int CreateOptions = (int) packet.getLittleEndian32();
	                int pathLength = (int) packet.getLittleEndian32();
	                String filename = "";

	                // The path is read only for lengths from 1 to 511 bytes; for example, 512
	                // gives 512 / 2 = 256, which fails the test, so filename stays empty.
	                if (pathLength > 0 && (pathLength / 2) < 256) {
	                    filename = packet.getUnicodeString(pathLength);
	                }

	                int[] results = new int[2];
	                results[1] = fileId;
	                results = op.create(deviceId, DesiredAccess, FileAttributes,
		                    ShareAccess, CreateDisposition, CreateOptions,
		                    filename);
	
                	// 21 bytes: tag and type (2+2), device id, completion id and the two values
                	// returned by op.create (4 each), then one zero byte.
                	DataView response = new DataView(21);
	                response.setLittleEndian16(0x4472);
	                response.setLittleEndian16(0x4943);
	                response.setLittleEndian32(deviceId);
	                response.setLittleEndian32(completionId);
	                response.setLittleEndian32(results[0]);
	                response.setLittleEndian32(results[1]);
	                response.setByte(0);
	                response.markEnd();
	                sendData(response);

	            break;
	        }
	            // IRP_MJ_CLOSE
	            case 2: {

        			// Skips the 32 bytes of the close request body; the status comes from
        			// op.closeRequest.
        			packet.skipPosition(32);
        			int t = op.closeRequest(fileId);
        			
            		DataView response = new DataView(21);
	                response.setLittleEndian16(0x4472);
	                response.setLittleEndian16(0x4943);
	                response.setLittleEndian32(deviceId);
	                response.setLittleEndian32(completionId);
	                response.setLittleEndian32(t);
	
	                // Reserves 5 bytes after the status so the reply is 21 bytes, the same size as
	                // the other completions.
	                response.skipPosition(5);
	                response.markEnd();
	                sendData(response);
        			
        			break;
	            }
	            
	            // IRP_MJ_DEVICE_CONTROL
	            case 14:
	        		
	        		// Two 32-bit fields are read and discarded before the input length; queryInfo
	        		// builds the whole reply and may return null, in which case nothing is sent.
	        		packet.getLittleEndian32();
	        		packet.getLittleEndian32();
	        		int inLen = (int) packet.getLittleEndian32();
	            	packet.skipPosition(20);
	            	
	            	DataView retData;
                    if( (retData = op.queryInfo(inLen, deviceId, completionId, 
                    		packet)) != null)
                        sendData(retData);
	            	
	            	break;
	            // IRP_MJ_READ
	            case 3:
	        		{
	        			int Length = (int) packet.getLittleEndian32();
	        			long offset = (long) packet.getLittleEndian64();
	
	        			packet.skipPosition(20);
	        			
	        			// Rejects negative lengths and lengths that would overflow Length+20. Such
	        			// a request reads nothing and replies with zero bytes and the default
	        			// status.
	        			boolean validLength = Length >= 0 && Length <= Integer.MAX_VALUE - 20;
	        			int[] readLength=new int[1];
	        			readLength[0] = validLength ? Length : 0;
	        			byte[] data = new byte[readLength[0]];
	        			
	        			// op.read may lower readLength[0] to the number of bytes actually read;
	        			// the reply size and length field use that value.
	        			if (validLength)
	        				status = op.read(fileId, readLength, offset, data);
	        			
	        			Length = readLength[0];
	        			
	    				// 20 header bytes (2+2+4+4+4+4) plus the data; a 100-byte read gives a
	    				// 120-byte reply.
	    				DataView response = new DataView(Length+20);
	    				response.setLittleEndian16(0x4472);
	    				response.setLittleEndian16(0x4943);
	    				response.setLittleEndian32(deviceId);
	    				response.setLittleEndian32(completionId);
	    				response.setLittleEndian32(status);
	    				response.setLittleEndian32(Length);

	    				response.copyFromByteArray(data,0,
	    						response.getPosition(),Length);
	    				response.skipPosition(Length);
			            response.markEnd();
	    				sendData(response);
	            	
	            	// The sleep runs after the reply is sent and before process returns, which
	            	// delays handling of the next PDU; an interrupt ends the sleep early and is
	            	// ignored.
	            	if(dev.writeDelay > 0) {
	                		try{Thread.sleep( dev.writeDelay);}
	                		catch(InterruptedException exp){}
	            		}
	            	
	            	break;
	        		}
	            // IRP_MJ_WRITE
	            case 4:
	        		{
		        	    int length = (int) packet.getLittleEndian32();
		                long offset = (long) packet.getLittleEndian64();

		                packet.skipPosition(20);

		                // op.write reads its data straight from the packet buffer at the current
		                // position; the position is then moved past those bytes.
		                status = op.write(fileId, length, offset,
		                        packet.getData(), packet.getPosition());
		                packet.skipPosition(length);
	        		
		                {
				            DataView response = new DataView(21);
			                response.setLittleEndian16(0x4472);
			                response.setLittleEndian16(0x4943);
			                response.setLittleEndian32(deviceId);
			                response.setLittleEndian32(completionId);
			                response.setLittleEndian32(status);
			                // The reply reports the requested length regardless of the status.
			                response.setLittleEndian32(length);
			                response.setByte(0);
			                response.markEnd();
	
		                    sendData(response);
		                }

		                break;
	            	}
	            // IRP_MJ_QUERY_INFORMATION
	            case 5:
	                {
	                int informationClass = (int) packet.getLittleEndian32();
                    // Skips the input buffer, using the length field just read, together with the
                    // 24 padding bytes. Majors 5, 6, 10, 12 and 17 cast op to FileOperation, so
                    // only devices whose operation implements it can serve them.
                    packet.skipPosition((int) packet.getLittleEndian32() + 24);
                    
                    sendData(((FileOperation)op).queryInformation(fileId,
                    		informationClass, deviceId, completionId));
	                }

	                break;
	            // IRP_MJ_SET_INFORMATION
	            case 6: {

	                int informationClass = (int) packet.getLittleEndian32();
	                // The input length is discarded; setInformation reads its own input from the
	                // packet after the 24 padding bytes.
	                packet.getLittleEndian32();

	                packet.skipPosition(24);
		            
		            status = ((FileOperation)op).setInformation(fileId,
			            		informationClass,
			            		packet);
		            DataView response = new DataView(21);
	                response.setLittleEndian16(0x4472);
	                response.setLittleEndian16(0x4943);
	                response.setLittleEndian32(deviceId);
	                response.setLittleEndian32(completionId);
	                response.setLittleEndian32(status);
	                response.setLittleEndian32(0);
	                response.setByte(0);
	                response.markEnd();
	                sendData(response);

	                break;
	            }
	           
	            // IRP_MJ_DIRECTORY_CONTROL
	            case 12:
	            	// IRP_MN_QUERY_DIRECTORY
	            	if (minorFunction == 1) {
	            		
	            		// Only minor function 1 is handled; any other minor of this major sends no
	            		// reply.
	            		int fileInfoClass = (int) packet.getLittleEndian32();
			            boolean initialQuery = (packet.getByte() != 0);
			            int pathLength = (int) packet.getLittleEndian32();
			            packet.skipPosition(23);
			
			            String pattern = null;
			
			            // A pattern is read only on the initial query with a positive length;
			            // otherwise queryDirectory gets null.
			            if (initialQuery && pathLength > 0) {
			                pattern = packet.getUnicodeString(pathLength);
			            }
			            
	                    sendData(
	                    	((FileOperation)op).queryDirectory(
				            		fileId,
				            		fileInfoClass,
				            		pattern,
				            		deviceId,
				            		completionId));
	
	            	}
		            break;
	            // IRP_MJ_QUERY_VOLUME_INFORMATION
	            case 10:
	            {
	            	
	            	int FileInformationClass = (int) packet.getLittleEndian32();
	                int Length = (int) packet.getLittleEndian32();
	                packet.skipPosition(24);
	                
	                // queryVolumeInformation builds the complete reply, header included.
	                DataView response = ((FileOperation)op).queryVolumeInformation(fileId, 
			            		FileInformationClass, 
			            		deviceId, 
			            		completionId);
			                
		            sendData(response);
		            
		            break;
	            }
	            // IRP_MJ_LOCK_CONTROL, answered by the default completion below
	            case 17: {
	            	packet.getLittleEndian32();
	            	packet.getLittleEndian32();
	            	int numLocks = (int) packet.getLittleEndian32();
	            	packet.skipPosition(20);
	            	// Each lock's two 64-bit values are read and discarded, and status keeps the
	            	// result of the last lock() call.
	            	for (int i = 0; i < numLocks; i++) {
	            		packet.getLittleEndian64();
	            		packet.getLittleEndian64();
	            		status = ((FileOperation)op).lock();
	            	}
	            }
	            default: {
            	
		            DataView response = new DataView(21);
	                response.setLittleEndian16(0x4472);
	                response.setLittleEndian16(0x4943);
	                response.setLittleEndian32(deviceId);
	                response.setLittleEndian32(completionId);
	                response.setLittleEndian32(status);
	                response.setLittleEndian32(0);
	                response.setByte(0);
	                response.markEnd();
	                sendData(response);

	                // The warning is skipped for lock requests, which reach this branch on
	                // purpose.
	                if(majorFunction != 17)
	                    logger.warning("Device IOReq Major operatoin:"+majorFunction);
	                break;
	
	            }
	            }
	            
	            break;
            }
	        
        	// device announce response
        	case 0x6472:
	        {
	        	int deviceId  = (int) packet.getLittleEndian32();
	        	int resultCode  = (int) packet.getLittleEndian32();
	        	
	        	// The result is only logged; a failed attach is not retried.
	        	AbstractDevice dev = deviceRegistry.findDevice(deviceId);
	        	if(dev  != null)
	        		logger.warning("Attach device result"+" , name:"+dev.dosName+" type:"+dev.deviceType+" id:"+deviceId+" result:"+resultCode);
	        	else
	        		logger.warning("Attach device error "+" id:"+deviceId+" result:"+resultCode);
	            break;
	        }
	        // user logged on
	        case 0x554C:
	        	{
        			logger.fine("DriveChannel User logged in");
        			// The listener runs before userLoggedIn is set. From then on, attachDevice
        			// throws and attachDeviceWhileLoggedIn announces new devices at once.
        			LogonListener logonListener = deviceRegistry.logonListener;
        			if(logonListener != null)
        				logonListener.onLogon();
        			
        			userLoggedIn = true;
        			AbstractDevice logdInDevices[] = deviceRegistry.getLoggedInDevices();
        			// Errors while announcing the logged-in devices are logged and not passed on,
        			// so the channel keeps processing.
        			try{
    	        		attachDevices(logdInDevices);
        			}catch(Exception exp){
        				logger.log(Level.SEVERE, exp.getMessage(), exp);
        			}
	        		break;
	        	}

        	// server capability
        	case 0x5350:
	        {
	        	readCapabilities(packet);
        	
		        // 0x54 = 84 bytes: an 8-byte header, a 44-byte (0x2c) type-1 set and four 8-byte
		        // sets of types 2 to 5.
		        DataView response = new DataView(0x54);
		        response.setLittleEndian16(0x4472);
		        // client capability
		        response.setLittleEndian16(0x4350);
		        response.setLittleEndian16(5);
		        response.skipPosition(2);

		        response.setLittleEndian16(0x01);
		        response.setLittleEndian16(0x2c);
		        response.setLittleEndian32(0x00000002);
		        response.setLittleEndian32(0x00000002);
		        response.setLittleEndian32(0x000a0000);
		        response.setLittleEndian16(0x01);
		        response.setLittleEndian16(0x0d);
		        response.setLittleEndian32(0x0000ffff);
		        response.setLittleEndian32(0x00000000);
		        response.setLittleEndian32(0x00000007);
		        response.setLittleEndian32(0x00000001);
		        response.setLittleEndian32(0x00000000);
		        response.setLittleEndian32(0x00000000);

		        response.setLittleEndian16(0x02);
		        response.setLittleEndian16(0x08);
		        response.setLittleEndian32(0x00000001);

		        response.setLittleEndian16(0x03);
		        response.setLittleEndian16(0x08);
		        response.setLittleEndian32(0x00000001);

		        response.setLittleEndian16(0x04);
		        response.setLittleEndian16(0x08);
		        response.setLittleEndian32(0x00000002);		

		        response.setLittleEndian16(0x05);
		        response.setLittleEndian16(0x08);
		        response.setLittleEndian32(0x00000001);
		        
		        response.markEnd();
                sendData(response);
        	
	        	break;
	        }
        	
        	default :{
                // Unknown PDU types are logged and get no reply.
                if (logger.isLoggable(Level.INFO))
                	logger.info("XXX: unimplemented Drive PDU="+pduType);
		    break;
        	}
        
        }
        }
	}
	
	/**
	 * Sends one announce that lists all the given devices; an empty array sends nothing.
	 */
	private void attachDevices(AbstractDevice devices[]) throws IOException, CryptoException{
		int deviceDataLength = 0;
		int len = devices.length;
		if(len == 0)
			return;
		for(AbstractDevice dev : devices){
			// Each entry takes 20 fixed bytes (type 4, id 4, name 8, data length 4) plus its
			// device data; two devices with 0 and 100 data bytes give 8 + 20 + 20 + 100 = 148.
			deviceDataLength+=20 + dev.getDeviceDataLength();
		}
		
		DataView response = new DataView(8 + deviceDataLength);
		response.setLittleEndian16(0x4472);
		// device list announce
		response.setLittleEndian16(0x4441);
		response.setLittleEndian32(len);

		for(int i=0;i<len;i++){
			
			response.setLittleEndian32(devices[i].deviceType);
			response.setLittleEndian32(devices[i].deviceId);
			response.setAsciiString(devices[i].dosName, 9 - 1);
			
			int ddl = devices[i].getDeviceDataLength();
			response.setLittleEndian32(ddl);
			if(ddl > 0)
				response.setBytes(devices[i].getDeviceData());
			if (logger.isLoggable(Level.FINEST))
				logger.finest("Attaching device, "+i+", "+devices[i].toString());
		}
		
		response.markEnd();
        sendData(response);
	}
	
	/**
	 * Bit 0 of the flags in the general capability set, stored by readCapabilities.
	 */
	private boolean redirectFlag;
	
	/**
	 * Reads the set count, skips 2 padding bytes, then reads each set's type, length and version.
	 * Only the body of set type 1 is read here.
	 */
	private void readCapabilities(DataView packet){

		int capPack = packet.getLittleEndian16();
		packet.skipPosition(2);
		
		int capType;
		int capPktLen;
		int version;
		
		for(int i=0;i<capPack;i++)
		{
			capType = packet.getLittleEndian16();
			capPktLen = packet.getLittleEndian16();
			version = (int) packet.getLittleEndian32();
			
			switch(capType){
			
				// general capability set
				case 1:{
			        packet.skipPosition(10);
			        packet.getLittleEndian16();
			        packet.getLittleEndian32();
			        packet.skipPosition(4);
			        int dwFlags = (int) packet.getLittleEndian32();
			        redirectFlag = (dwFlags & 0x01)!=0;
			        packet.skipPosition(12);

			        break;
			    }
			}
		}

	}
	public String printerName;

	/**
	 * Synchronized, and printerAdded makes it run once. A minor version below 0x0c, above 0x0c and
	 * equal to 0x0c each selects its own driver name, with the equal case split by
	 * useHp9500Driver. attachDevice throws if the user has already logged on.
	 */
	private synchronized void addPrinter(){
		if(autoAddPrinter && !printerAdded){
			printerAdded = true;
			
			if(minorVersion<0x0c)
				printerDriver = "HP Color LaserJet 8500 PS";
			else if(minorVersion>0x0c)
				printerDriver = "Microsoft Print to PDF";
			else
				printerDriver=useHp9500Driver?"HP Color LaserJet 9500 PS Class Driver":
													"HP Color LaserJet 2800 Series PS";

			attachDevice(new Print2FileDevice(printerDriver, printerName, true, deviceRegistry.outputPath));
			if (logger.isLoggable(Level.FINEST))
				logger.finest("Add printer, name:"+printerName+" driver:"+printerDriver);
		}
	}

	/**
	 * Releases the operation of each registry device; devices with no operation are skipped, and
	 * nothing happens when there is no registry.
	 */
	@Override
	public void close() {
		if(deviceRegistry!=null)
		for(AbstractDevice dev : deviceRegistry.devices){
			DeviceOperation op = dev.getOperationInstance();
			if(op != null)
				op.release();
		}
	}
	
	private boolean userLoggedIn;
	
	/**
	 * Fills in a driver name only for PrinterDevice instances whose name is null or empty. Unlike
	 * addPrinter, versions above 0x0c get the same choice as 0x0c.
	 */
	private void assignPrinterDriver(AbstractDevice device){
		if(device instanceof PrinterDevice){
			String printerDriver = ((PrinterDevice)device).driverName;
			if(printerDriver == null || printerDriver.length() == 0){
				if(minorVersion<0x0c)
					printerDriver = "HP Color LaserJet 8500 PS";
				else
					printerDriver=useHp9500Driver?"HP Color LaserJet 9500 PS Class Driver":
					"HP Color LaserJet 2800 Series PS";
				((PrinterDevice)device).driverName = printerDriver;
			}
		}
	}
	
	/**
	 * Registers a device without announcing it, and is meant only for use before logon. It throws
	 * after logon because the server would not learn of the device.
	 */
	public final void attachDevice(AbstractDevice device){
		if(userLoggedIn)
			throw new RuntimeException("Use attachDevice instead: user logged in");
		assignPrinterDriver(device);
		deviceRegistry.addDevice(device);
	}
	
	/**
	 * Before logon this behaves like attachDevice. After logon, a device not already in the
	 * registry, by equals, is added and announced on its own, and one already there is ignored.
	 */
	public final synchronized void attachDeviceWhileLoggedIn(AbstractDevice device) throws IOException, CryptoException{
		assignPrinterDriver(device);
		
		if(!userLoggedIn)
			attachDevice(device);
		else{
			boolean devExist = deviceRegistry.devices.indexOf(device) != -1;
			if(!devExist){
				deviceRegistry.addDevice(device);
				
				AbstractDevice devs[] = new AbstractDevice[1];
				devs[0] = device;
				attachDevices(devs);
			}
		}
	}

}
