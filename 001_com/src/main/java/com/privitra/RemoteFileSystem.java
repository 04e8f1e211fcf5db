/*
 * Serves file requests from a remote peer against local device folders, mapping each request to
 * java.nio file operations and answering with numeric status codes or DataView reply packets.
 * createFile resolves a name inside the device folder, creates or opens the file or directory, and
 * stores a FileHandle in the handles table under a newly allocated number. Every later read,
 * write, query, set and close looks the handle up there first and fails with the invalid-handle
 * status when it is absent. Directory listings keep a stream and iterator on the handle between
 * calls. Every public request method except setFileInformation and closeAll is synchronized on the
 * instance, which guards the shared table and handle counter.
 */
package com.privitra;

import com.privitra.tools.file.PathTool;
import com.privitra.tools.file.WildcardFilter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.mcs.DeviceInfo;
import net.renvatec.utils.DataView;

public final class RemoteFileSystem extends ProtocolHandler {
	private static final Logger logger=Logger.getLogger(RemoteFileSystem.class.getName());
	//file handles
	private Hashtable<Integer,FileHandle> handles=new Hashtable<Integer,FileHandle>();
		
	/**
	 * Resolves and returns a Path for the given device ID and filename.
	 */
	private final Path resolvePath(int deviceId, String name) {
		// Looks the device up by id and casts it to DeviceInfo; a null or empty name yields the
		// device folder itself, and any other name goes through resolveWithin.
		final Path devicePath=((DeviceInfo) operationHandler.findDeviceById(deviceId)).getDevicePath();
		if (name==null || name.length()<=0) return devicePath;
		return resolveWithin(devicePath, name);
	}
	/**
	 * Resolves the given name against the base folder, the result must stay inside the base folder.
	 */
	private static Path resolveWithin(final Path base, final String name) {
		// The returned path is the unnormalized resolve result; only the containment test uses the
		// absolute, normalized forms. Path.startsWith compares whole name elements, so with base
		// /srv/dev a result of /srv/dev2/x fails, as does anything that normalizes to /srv/x.
		final Path path=base.resolve(PathTool.toRelative(name));
		final Path root=base.toAbsolutePath().normalize();
		// Throwing here makes createFile answer with the same status as a name containing ':', and
		// makes a rename answer with access denied.
		if (!path.toAbsolutePath().normalize().startsWith(root)) throw new IllegalArgumentException(name);
		return path;
	}
	/**
	 * Used when the parent folder is read-only: result[0] gets the code other failures here also
	 * use, and result[1] gets the FileHandle's status field, which at every call site has not yet
	 * been given a handle number.
	 */
	private static final int[] setErrorResult(int[] result, int status) {
		result[0]=-1073741790;
		result[1]=status;
		return result;
	}
	/**
	 * Creates or opens a file or directory for the specified device.
	 * @return - {IoStatus, FileHandle}
	 */
	@Override
	public final synchronized int[] createFile(
		final int deviceId,
		final int desiredAccess,
		final int fileAttributes,
		final int sharedAccess,
		final int disposition,
		int options,
		final String name
	) {
		// result[1] starts at 0; only setErrorResult and a successful open put another value
		// there.
		final int[] result=new int[2]; result[1]=0;
		if (logger.isLoggable(Level.FINE)) {
			logger.fine(new StringBuilder("--create ").append(name).append(" fileAttr:")
			.append(fileAttributes).append(" sharedAccess:").append(sharedAccess)
			.append(" disposition:").append(disposition).append(" options:").append(options)
			.append(" desiredAccess:").append(desiredAccess).toString());
		}
		// Any name containing ':' is refused before path resolution, with the same status the
		// catch below returns.
		if (name!=null && name.indexOf(':')!=-1) {
			if (logger.isLoggable(Level.FINE)) logger.fine("--create ignore ".concat(name));
			result[0]=-1073741637;
			return result;
		}
		//resolve the path and create a new FileHandle
		final Path path; try { path=resolvePath(deviceId, name); } catch(Throwable e) {
			logger.log(Level.INFO, "create file:", e);
			result[0]=-1073741637;
			return result;
		}
		final FileHandle fileHandle=new FileHandle(deviceId, desiredAccess, fileAttributes, sharedAccess, disposition, options, path);
		fileHandle.host=operationHandler;
		//is the parent directory read-only?
		boolean readonly=false; { final Path parent=path.getParent();
			// The writability of the parent folder, not of the target, decides the read-only
			// checks below; a path without a parent never counts as read-only.
			if (parent!=null && !Files.isWritable(parent)) readonly=true;
		}
		//an existing directory is always handled as a directory
		if (Files.isDirectory(path)) {
			//fail if a non-directory is specified
			if ((options&0x40)!=0) result[0]=-1073741638;
			else options|=0x1; //or, open existing directory
		}
		//create or open directory
		if ((options&0x1)!=0) {
			// Both branches choose their action from fileHandle.attributes. Here values 1, 2, 3
			// and 5 are accepted; 5 creates a missing directory without the read-only parent
			// check, and createDirectories also makes any missing intermediate folders.
			switch(fileHandle.attributes) {
			//no file is created if nothing found, an error is return
			case 0x1: //open
				if (Files.exists(path));
				else {
					result[0]=-1073741809;
					logger.warning(new StringBuilder("No such file:").append(path.toString()).toString());
					return result;
				}
				break;
			//only create a directory, return an error if it exists
			case 0x2:
				if (Files.exists(path)) {
					result[0]= -1073741771;
					return result;
				}
				else {
					if (readonly) return setErrorResult(result, fileHandle.status);
					try {
						Files.createDirectories(path);
						// The listener is told of a creation only after createDirectories
						// returned; channelHandler is optional and may be null.
						if (operationHandler.channelHandler!=null) operationHandler.channelHandler.fileCreated(path);
					} catch(IOException e) {
						logger.log(Level.SEVERE, e.getMessage(), e);
						result[0]=-1073741790;
						return result;
					}
				}
				break;
			//open existing or create a new directory
			case 0x3:
				if (!Files.exists(path)) {
					if (readonly) return setErrorResult(result, fileHandle.status);
					try {
						Files.createDirectories(path);
						if (operationHandler.channelHandler!=null) operationHandler.channelHandler.fileCreated(path);
					} catch(IOException e) {
						logger.log(Level.SEVERE, e.getMessage(), e);
						result[0]=-1073741790;
						return result;
					}
				}
				break;
			//create the directory if it does not exist
			case 0x5:
				if (!Files.exists(path)) {
					try {
						Files.createDirectories(path);
						if (operationHandler.channelHandler!=null) operationHandler.channelHandler.fileCreated(path);
					} catch(IOException e) {
						logger.log(Level.SEVERE, e.getMessage(), e);
						result[0]=-1073741790;
						return result;
					}
				}
				break;
			default: //FILE_SUPERSEDE, FILE_OVERWRITE, FILE_OVERWRITE_IF 
				// No handle is issued for any other value.
				result[0]=-1073741811;
				return result;
			}
			// A handle is issued only after the switch finishes without returning. A
			// createDirectories failure returns before this.
			fileHandle.status=allocateFileHandle();
			result[0]=0; result[1]=fileHandle.status;
			handles.put(fileHandle.status, fileHandle);
			return result;
		}
		//create or open file
		else {
			//if file exists but is a directory
			if (Files.exists(path) && Files.isDirectory(path)) {
				// Also reached when an existing directory was requested with bit 0x40 set: the
				// code stored by that check is overwritten with this same value before returning.
				result[0]=-1073741638;
				return result;
			}
			try {
				// This switch has no default, so a value outside 1 to 5 performs no file operation
				// yet still falls through to handle allocation below.
				switch (fileHandle.attributes) {
				//simply open the existing file, return an error if not found
				case 0x1:
					// Opening with delete-on-close needs a writable parent, while a plain open
					// does not.
					if (fileHandle.deleteOnClose) {
						if (readonly) return setErrorResult(result, fileHandle.status);
					}
					if (!Files.exists(path)) {
						result[0]=-1073741809;
						logger.warning(new StringBuilder("No such file:").append(path.toString()).toString());
						return result;
					}
					break;
				//simply create a file, return an error if it exists
				case 0x2: if (readonly) return setErrorResult(result, fileHandle.status);
					if (Files.exists(path)) {
						result[0]=-1073741771;
						logger.warning(new StringBuilder("File exists :").append(path.toString()).toString());
						return result;
					}
					Files.createFile(path);
					if (operationHandler.channelHandler!=null) operationHandler.channelHandler.fileCreated(path);
					break;
				//open existing or create file, a new file is created if not found
				case 0x3: if (readonly) return setErrorResult(result, fileHandle.status);
					if (!Files.exists(path)) {
						Files.createFile(path);
						if (operationHandler.channelHandler!=null) operationHandler.channelHandler.fileCreated(path);
					}
					break;
				//overwrite a file, return error if not exists
				case 0x4: if (readonly) return setErrorResult(result, fileHandle.status);
					if (!Files.exists(path)) {
						logger.warning(new StringBuilder("Overrite non-exsited file:").append(path.toString()).toString());
						result[0]=-1073741809;
						return result;
					}
					// Deleting and then creating leaves an empty file at the same path.
					Files.delete(path);
					Files.createFile(path);
					if (operationHandler.channelHandler!=null) operationHandler.channelHandler.fileCreated(path);
					break;
				//overwrite or create a file ALWAYS
				case 0x5: if (readonly) return setErrorResult(result, fileHandle.status);
					if (Files.exists(path)) Files.delete(path);
					Files.createFile(path);
					if (operationHandler.channelHandler!=null) operationHandler.channelHandler.fileCreated(path);
					break;
				}
			} catch(IOException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
				result[0]= -1073741790;
				return result;
			}
		}
		// Reached only by the file branch; the number from allocateFileHandle becomes both the
		// table key and the handle returned in result[1].
		fileHandle.status=allocateFileHandle();
		handles.put(fileHandle.status, fileHandle);
		result[0]=0;
		result[1]=fileHandle.status;
		return result;
	}
	/**
	 * Closes the given file and deletes it if specified.
	 * @return - Status
	 */
	@Override
	public final synchronized int closeFile(int handle) {
		final FileHandle fileHandle;
		// An unknown or already closed handle returns the invalid-handle status with no other
		// effect.
		if ((fileHandle=handles.get(handle))==null) {
			return -1073741816; //STATUS_INVALID_HANDLE
		}
		fileHandle.close();
		// The listener hears of a deletion when delete-on-close was set through setFileInformation
		// or bit 0x1000 is in fileHandle.options; close() runs first, and the path reported is the
		// handle's current one, so after a rename it is the new name.
		final boolean deleted=fileHandle.deleteOnClose || (fileHandle.options&0x1000)!=0;
		if (deleted && operationHandler.channelHandler!=null) operationHandler.channelHandler.fileDeleted(fileHandle.path);
		handles.remove(Integer.valueOf(handle));
		//reduce handle counter
		if (handle==nextHandle-1) nextHandle--;
		return 0;
	}
	/**
	 * Reads requested file data.
	 * @return - IoStatus
	 */
	@Override
	public final synchronized int readFile(int handle, int[] lengthAndOutput, long offset, byte[] data) {
		final FileHandle fileHandle;
		if ((fileHandle=handles.get(handle))==null) {
			logger.warning("File Handle not found".concat(String.valueOf(handle)));
			return -1073741816;
		}
		final Path path=fileHandle.path;
		//directories have no data to read
		final boolean exists=Files.exists(path);
		// When fileHandle.options has bit 0x1 or the path is now a directory, the call reports
		// success and leaves lengthAndOutput[0] as passed in.
		if ((fileHandle.options&0x1)!=0 || (exists && Files.isDirectory(path))) return 0;
		if (fileHandle.open()) {
			//read as much as requested, the actual length read is returned in lengthAndOutput[0]
			final SeekableByteChannel channel= fileHandle.channel;
			try {
				int length=lengthAndOutput[0];
				// Each read seeks to the requested offset first, so reads on one handle need not
				// be sequential.
				channel.position(offset);
				ByteBuffer bufferX=ByteBuffer.wrap(data, 0, length);
				for(;length>0;) {
					// read may return fewer bytes than asked, so the loop repeats; -1 at end of
					// file or 0 stops it.
					final int sz; if ((sz=channel.read(bufferX))<=0) break;
					length-=sz;
				}
				// length now holds the unread remainder: asking for 100 bytes with 30 left past
				// offset ends with length 70, and 100-70=30 is reported.
				lengthAndOutput[0]-=length;
			} catch(IOException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
				return -1073741811; //STATUS_INVALID_PARAMETER
			}
			return 0;
		}
		else return -1073741790;
	}
	/**
	 * Writes data to specified file by offset.
	 * @return - Status
	 */
	@Override
	public final synchronized int writeFile(int handle, final int length, long offset, final byte data[], final int pos) {
		final FileHandle fileHandle;
		if ((fileHandle=handles.get(handle))==null) {
			logger.warning("File Handle not found:".concat(String.valueOf(handle)));
			return -1073741816;
		}
		if (fileHandle.open()) {
			final SeekableByteChannel channel= fileHandle.channel;
			try {
				channel.position(offset);
				// The slice of data from pos, length bytes long, is written at offset; write may
				// take only part of the buffer, hence the hasRemaining loop, and file content
				// beyond that range is kept.
				final ByteBuffer bufferX=ByteBuffer.wrap(data, pos, length);
				while(bufferX.hasRemaining()) channel.write(bufferX);
				return 0;
			} catch(IOException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
		// Reached when open() fails or a write throws.
		return -1073741790;
	}
		
	/**
	 * Query a given file for information specified by information type.
	 */
	public final synchronized DataView queryFileInformation(int handle, int type, int devId, int reqId) {
		final FileHandle fileHandle;
		if ((fileHandle=handles.get(handle))==null) {
			// Every buildPacket call here passes a second size exactly 20 less than the first; for
			// an error reply that leaves no information bytes.
			final DataView view = buildPacket(20, 0, devId, reqId, -1073741816); //STATUS_INVALID_HANDLE
			view.markEnd();
			return view;
		}
		// Attribute bits come from the path's current state: 0x10 for a directory, 0x2 for hidden,
		// 0x1 when readable but not writable.
		int winAttributes=0;
		final Path path=fileHandle.path;
		final boolean isDirectory=Files.isDirectory(path);
		if (isDirectory) winAttributes|=0x00000010;
		try {
			if (Files.isHidden(path)) winAttributes|=0x00000002;
		} catch(IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		if (Files.isReadable(path) && !Files.isWritable(path)) winAttributes|=0x00000001;
		// 0x80 is added only when none of those bits is set, so a read-only plain file reports
		// 0x01 and a writable plain file 0x80.
		if (winAttributes==0) winAttributes|=0x080;
		DataView view;
		switch (type) {
		case 0x005: /* FileStandardInformation(22) */
			// 22 bytes follow: two 8-byte size fields, a 4-byte link count and two 1-byte flags;
			// both size fields carry the file's current size.
			view = buildPacket(42, 22, devId, reqId, 0);
			long allocSize=0;
			try {
				allocSize=Files.size(path);
			} catch(IOException e) {
				logger.log(Level.WARNING, e.getMessage(), e);
			}
			// Sizes go out as low then high 32-bit words: 5,000,000,000 is 0x12A05F200, giving low
			// 0x2A05F200 and high 1. If reading the size fails, zero is sent.
			final int asl=(int) allocSize;
			final int ash=(int) (allocSize>>32);
			view.setLittleEndian32(asl);view.setLittleEndian32(ash);
			view.setLittleEndian32(asl);view.setLittleEndian32(ash);
			//number of links
			view.setLittleEndian32(1);
			//delete pending, boolean
			view.setByte(0);
			//is directory
			view.setByte(Files.isDirectory(path) ? 1 : 0);
			break;
		case 0x004: /* FileBasicInformation(36) */
			view= buildPacket(56, 36, devId, reqId, 0);
			long mt=0;
			try {
				// toWindowsFileTime drops the milliseconds: 1500 ms becomes 1 s, then
				// (1+11644473600)×10,000,000. The same value fills all four timestamps, 32 bytes,
				// and the 4-byte attributes bring the total to 36.
				mt=toWindowsFileTime(Files.getLastModifiedTime(path).toMillis());
			} catch(IOException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
			final int ctl=(int)mt; final int cth=(int)(mt>>32);
			view.setLittleEndian32(ctl); view.setLittleEndian32(cth); //CreationTime
			view.setLittleEndian32(ctl); view.setLittleEndian32(cth); //LastAccessTime
			view.setLittleEndian32(ctl); view.setLittleEndian32(cth); //LastWriteTime
			view.setLittleEndian32(ctl); view.setLittleEndian32(cth); //ChangeTime
			view.setLittleEndian32(winAttributes);
			break;
		case 0x023: /* FileAttributeTagInformation */
			// 8 bytes: the attribute word and a zero tag.
			view=buildPacket(28, 8, devId, reqId, 0);
			view.setLittleEndian32(winAttributes); //FileAttributes
			view.setLittleEndian32(0); //ReparseTag
			break;
		default:
			// Other classes answer with the invalid-parameter status and no information bytes.
			view = buildPacket(20, 0, devId, reqId, -1073741811); 
			break;
		}
		view.markEnd();
		return view;
	}
	/**
	 * Sets information on a file specified by handle.
	 */
	public final int setFileInformation(int handle, int infoClass, final DataView view) {
		final FileHandle fileHandle;
		if ((fileHandle=handles.get(handle))==null) return -1073741816;
		if (logger.isLoggable(Level.FINE)) logger.fine(new StringBuilder().append("--setInfo ")
			.append(fileHandle.path.toString()).append(" info_class:").append(infoClass).toString());
		final Path path=fileHandle.path;
		// Read-only is decided here by the file's own writability, unlike createFile, which checks
		// the parent folder.
		boolean readOnly=true;
		if (Files.isWritable(path)) readOnly=false;
		switch(infoClass) {
		case 0x004: //FileBasicInformation
			// Skips past four 8-byte timestamps (16 bytes, one read and discarded, then 8) to
			// reach the attribute word; the timestamps are not applied.
			view.skipPosition(16);
			view.getLittleEndian64();
			view.skipPosition(8);
			{
				final long attributes=view.getLittleEndian32();
				if (logger.isLoggable(Level.FINE)) logger.fine(new StringBuilder("--setAtrib ")
					.append(fileHandle.path.toString()).append(" attr:").append(attributes).toString());
				//only the hidden attribute is supported
				if ((attributes&2L)!=0L) {
					// A successful set leaves via break and returns 0; without bit 0x2, or when
					// dos:hidden cannot be set, execution falls to the not-supported return. Other
					// attribute bits are ignored.
					try {
						Files.setAttribute(path, "dos:hidden", Boolean.TRUE);
						break;
					} catch(IOException e) {
						logger.log(Level.WARNING, path.toString(), e);
					}
				}
			}
			return -1073741637; //STATUS_NOT_SUPPORTED
		case 0x00a: //FileRenameInformation
			//access denied
			if (readOnly) return -1073741790;
			// Skips two bytes before the 32-bit name length; a zero or negative length is rejected
			// before any string is read.
			view.skipPosition(2);
			//new file name
			{
				int length=(int)view.getLittleEndian32();
				if (length<=0) return -1073741811;
				final String name=view.getUnicodeString(length);
				final Path newPath;
				try {
					// The new name is resolved inside the folder of the device found through
					// fileHandle.fileType; a name that leaves that folder throws and is answered
					// as access denied.
					newPath=resolveWithin(((DeviceInfo) operationHandler.findDeviceById(fileHandle.fileType)).getDevicePath(), name);
					// The channel is closed and cleared before the move, and fileHandle.path
					// changes only after Files.move succeeds, so a failed move keeps the old path.
					if (fileHandle.channel!=null) { fileHandle.channel.close(); fileHandle.channel=null; }
					Files.move(path, newPath);
					fileHandle.path=newPath;
					if (operationHandler.channelHandler!=null) operationHandler.channelHandler.fileRenamed(path, newPath);
				} catch(Exception e) {
					// Any failure ends here, including a target that already exists, since
					// Files.move is called without a replace option.
					return -1073741790; //STATUS_ACCESS_DENIED
				}
			}
			break;
		case 0x00d: //FileDispositionInformation
			//access denied
			if (readOnly) return -1073741790;
			// Only marks the handle; closeFile later reports the deletion to the listener.
			fileHandle.deleteOnClose=true;
			break;
		case 0x013: //FileEndOfFileInformation
		case 0x014: //FileAllocationInformation
			//access denied
			if (readOnly) return -1073741790;
			fileHandle.open();
			// Both classes are served by truncating the channel to the new 64-bit length;
			// SeekableByteChannel.truncate never enlarges a file, so a larger value leaves it
			// unchanged and still returns 0.
			long newLength=view.getLittleEndian64();
			try {
				fileHandle.channel.truncate(newLength); break;
			} catch(IOException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
				return -1073741697; //STATUS_DISK_FULL
			}
		default:
			logger.warning("IRP Set File Information class not found: ".concat(String.valueOf(infoClass))); 
			return -1073741811;
		}
		return 0;
	}
	/**
	 * Query a given volume for information.
	 */
	public final synchronized DataView queryVolumeInformation(int handle, int infoClass, int devId, int reqId) {
		final FileHandle fileHandle;
		if ((fileHandle=handles.get(handle))==null) {
			final DataView view = buildPacket(20, 0, devId, reqId, -1073741816); //STATUS_INVALID_HANDLE
			view.markEnd();
			return view;
		}
		// The device is found through fileHandle.fileType; the request's devId is used only to
		// address the reply.
		final DeviceInfo device=(DeviceInfo)operationHandler.findDeviceById(fileHandle.fileType);
		DataView view;
		switch(infoClass) {
		case 0x001: //FileFsVolumeInformation(17)
			final String devName=device.dosName;
			// nl is the name's size at two bytes per character: for "C" it is 2, giving sizes 39
			// and 19, where 17 covers four 4-byte words and one byte.
			final int nl=devName.length()<<1;
			view=buildPacket(nl+37,nl+17,devId, reqId, 0);
			view.setLittleEndian32(0);
			view.setLittleEndian32(0);
			view.setLittleEndian32(device.getSerial());
			view.setLittleEndian32(nl);
			view.setByte(0);
			view.setUnicodeString(devName);
			break;
		case 0x003: //FileFsSizeInformation
			view=buildPacket(44, 24, devId, reqId, 0);
			// Block counts from the device are divided by 512 before sending, and 512 is sent
			// again below next to the device block size; 24 bytes hold two 8-byte counts and two
			// 4-byte words.
			long ts=device.getTotalBlocks()/512;
			view.setLittleEndian32((int)ts); view.setLittleEndian32((int)(ts>>32));
			long fs=device.getFreeBlocks()/512;
			view.setLittleEndian32((int)fs); view.setLittleEndian32((int)(fs>>32));
			view.setLittleEndian32(512);
			view.setLittleEndian32(device.getBlockSize());
			break;
		case 0x005: //FileFsAttributeInformation
			view=buildPacket(42,22,devId, reqId, 0);
			// Three fixed words, 12 bytes, plus 10 bytes for "RDPFS" at two bytes per character
			// make up the 22.
			view.setLittleEndian32(0x3);
			view.setLittleEndian32(0xFF);
			view.setLittleEndian32(0xA);
			view.setUnicodeString("RDPFS");
			break;
		case 0x007: //FileFsFullSizeInformation
			// 32 bytes: the total, then the free count twice, then two 4-byte words.
			view=buildPacket(52,32,devId, reqId, 0);
			// The total is written as low and high 32-bit words, like the size class above.
			ts=device.getTotalBlocks()/512;
			view.setLittleEndian32((int)ts); view.setLittleEndian32((int)(ts>>32));
			fs=device.getFreeBlocks()/512;
			view.setLittleEndian32((int) fs); view.setLittleEndian32((int) (fs>>32));
			fs=device.getFreeBlocks()/512;
			view.setLittleEndian32((int) fs); view.setLittleEndian32((int) (fs>>32));
			view.setLittleEndian32(512);
			view.setLittleEndian32(device.getBlockSize());
			break;
		default:
			logger.warning("unimplemented IRP Query Volume Information class:".concat(String.valueOf(infoClass)));
			// No information bytes follow for an unknown class.
			view = buildPacket(20, 0, devId, reqId, -1073741637); //STATUS_NOT_SUPPORTED
		}
		view.markEnd();
		return view;
	}
	/**
	 * Returns the next directory entry matching the filter, a new filter restarts the listing.
	 */
	public final synchronized DataView queryDirectoryInformation(int handle, int infoClass, String filter, int devId, int reqId) {
		final FileHandle fileHandle;
		if ((fileHandle=handles.get(handle))==null) {
			// Error replies in this method use createPacket and skip one byte before markEnd
			// instead of a sized buildPacket.
			final DataView view = createPacket( devId, reqId, -1073741816); //STATUS_INVALID_HANDLE
			view.skipPosition(1);
			view.markEnd();
			return view;
		}
		Path target=null;
		switch(infoClass) {
		case 0x03: /* FileBothDirectoryInformation */
		case 0x0C: /* FileNamesInformation(12) */
		case 0x02: /* FileFullDirectoryInformation */
		case 0x01: /* FileDirectoryInformation */
			if (filter!=null && filter.length()>0) {
				// Only the part after the last backslash becomes the pattern: "\dir\*.txt" gives
				// "*.txt", and a filter without a backslash is used whole, since lastIndexOf
				// returns -1.
				final int pos=filter.lastIndexOf('\\');
				fileHandle.label=filter.substring(pos+1);
				final Path path=fileHandle.path;
				try {
					// The new stream opens before the old one is closed; if opening throws, the
					// previous stream and iterator stay in place and the listing continues from
					// them.
					final DirectoryStream<Path> stream=Files.newDirectoryStream(path, new WildcardFilter(fileHandle.label).getFilter());
					//release the previous listing
					if (fileHandle.dirStream!=null) {
						fileHandle.dirIterator=null;
						try {
							fileHandle.dirStream.close();
						} catch(IOException e) {}
					}
					fileHandle.dirStream=stream;
					fileHandle.dirIterator=fileHandle.dirStream.iterator();
				} catch(IOException e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
				}
			}
			// A null or empty filter continues the current listing, one entry per call; with no
			// listing yet, or once it is exhausted, the no-more-files reply is sent.
			if (fileHandle.dirIterator==null || !fileHandle.dirIterator.hasNext()) target=null;
			else target=fileHandle.dirIterator.next();
			if (target==null) {
				DataView rv=createPacket(devId, reqId, -2147483642); //STATUS_NO_MORE_FILES
				rv.skipPosition(1);
				rv.markEnd();
				return rv;
			}
			break;
		default:
			// target stays null here, and the second switch then answers with the not-supported
			// reply.
			logger.warning("unimplemented info calss:".concat(String.valueOf(infoClass)));
			break;
		}	
		final String entryName= target==null ? "" : target.getFileName().toString();
		switch(infoClass) {
		case 0x01: /* FileDirectoryInformation */
			// 84 is 20 plus 64 fixed bytes: two 4-byte words, 32 timestamp bytes, 20 from
			// writeBasicInfo and the 4-byte name length. A 5-character name adds 10.
			final int finalIndex=84+(entryName.length()<<1);
			DataView bd=buildPacket(finalIndex, finalIndex-0x014, devId, reqId, 0);
			bd.setLittleEndian32(0); //offset to next path
			bd.setLittleEndian32(0); //file index
			writeTimestamps(bd, target);
			writeBasicInfo(bd, target);
			bd.setLittleEndian32(entryName.length()<<1);
			bd.setUnicodeString(entryName);
			bd.markEnd();
			return bd;
		case 0x02: /* FileFullDirectoryInformation */
			// 4 more than the previous class, for the extra zero word after the name length.
			final int len=88+(entryName.length()<<1);
			DataView fd=buildPacket(len, len-0x014, devId, reqId, 0);
			fd.setLittleEndian32(0); //offset
			fd.setLittleEndian32(0); //file index
			writeTimestamps(fd, target); //time stamps
			//basic info
			writeBasicInfo(fd, target);
			fd.setLittleEndian32(entryName.length()<<1);
			fd.setLittleEndian32(0);
			fd.setUnicodeString(entryName);
			fd.markEnd();
			return fd;
		case 0x03: /* FileBothDirectoryInformation */
			// 113 is 20 plus the same 64 bytes, plus 4 skipped, 1 zero byte and 24 skipped before
			// the name.
			final int bothLen=113+(entryName.length()<<1);
			DataView bv=buildPacket(bothLen, bothLen-0x014, devId, reqId, 0);
			bv.setLittleEndian32(0); //offset to next path
			bv.setLittleEndian32(0); //file index
			writeTimestamps(bv, target);
			writeBasicInfo(bv, target);
			bv.setLittleEndian32(entryName.length()<<1);
			bv.skipPosition(4);
			bv.setByte(0);
			bv.skipPosition(24);
			bv.setUnicodeString(entryName);
			bv.markEnd();
			return bv;
		case 0x0C: /* FileNamesInformation(12) */
			// 32 is 20 plus three 4-byte words.
			int fixedSize=32+(entryName.length()<<1);
			DataView nd=buildPacket(fixedSize, fixedSize-0x014, devId, reqId, 0);
			nd.setLittleEndian32(0);	//next path
			nd.setLittleEndian32(0);	//id
			nd.setLittleEndian32(entryName.length()<<1);
			nd.setUnicodeString(entryName);
			nd.markEnd();
			return nd;
		default:
			logger.warning("unimplemented Query Directory Information class:".concat(String.valueOf(infoClass)));
			DataView rv=createPacket( devId, reqId, -1073741637 ); //STATUS_NOT_SUPPORTED
			rv.skipPosition(1);
			rv.markEnd();
			return rv;
		}
	}
	/**
	 * @param millis - UTC/GMT in milliseconds.
	 */
	private static long toWindowsFileTime(final long millis) {
		//seconds between 1601-01-01 and 1970-01-01, converted to 100 nanosecond intervals
		return (millis/1000+11644473600L)*10000000L;
	}
	/**
	 * Writes 32 bytes: the modification time, converted by toWindowsFileTime, in all four slots;
	 * if it cannot be read, zeros go out.
	 */
	private static void writeTimestamps(final DataView view, Path target) {
		long mt=0;
		try {
			mt=toWindowsFileTime(Files.getLastModifiedTime(target).toMillis());
		} catch(IOException e) {
			logger.log(Level.INFO, target.toString(), e);
		}
		int tl=(int)mt; int th=(int) (mt>>32);
		view.setLittleEndian32(tl); view.setLittleEndian32(th); //CreationTime
		view.setLittleEndian32(tl); view.setLittleEndian32(th); //LastAccessTime
		view.setLittleEndian32(tl); view.setLittleEndian32(th); //LastWriteTime
		view.setLittleEndian32(tl); view.setLittleEndian32(th); //ChangeTime
	}
	/**
	 * Writes 20 bytes: the size twice as low/high words, then attributes. Here 0x80 is added
	 * before the read-only test, so a read-only plain file lists as 0x81, while
	 * queryFileInformation reports 0x01 for it.
	 */
	private static void writeBasicInfo(final DataView view, Path target) {
		int attachment=0;
		if (Files.isDirectory(target)) attachment|=0x00000010;
		try {
			if (Files.isHidden(target)) attachment|=0x00000002;
		} catch(IOException e) {
			logger.log(Level.INFO, target.toString(), e);
		}
		if (attachment==0) attachment|=0x080;
		if (Files.isReadable(target) && !Files.isWritable(target)) attachment|=0x1;
		long size=0;
		try {
			size=Files.size(target);
		} catch(IOException e) {
			logger.log(Level.WARNING, e.getMessage(), e);
		}
		int asl=(int) size;
		int ash=(int) (size>>32);
		view.setLittleEndian32(asl); view.setLittleEndian32(ash); //EndOfFile
		view.setLittleEndian32(asl); view.setLittleEndian32(ash); //AllocationSize
		view.setLittleEndian32(attachment);
	}
	@Override
	public final synchronized DataView unsupportedRequest(int handle, int devId, int reqId, DataView data) {
		// Answers any request with the invalid-parameter status and a single zero byte, whatever
		// the handle or data.
		DataView rv=createPacket(devId, reqId, -1073741811 );
		rv.setByte(0);
		rv.markEnd();
		return rv;
	}

	/*-----------------------------------------------------------*
	 * API
	 *-----------------------------------------------------------*/
	public final synchronized int getCapabilities() {
		// Reports no capability bits.
		return 0x00000000;
	}
	/**
	 * Closes all open file handles.
	 */
	@Override
	public final void closeAll() {
		// Closes every handle without the deletion notice closeFile sends and without touching
		// nextHandle.
		for( FileHandle handle: handles.values() ) handle.close();
		handles.clear();
		// Requests a collection and finalization after the table is emptied; the JVM may ignore
		// the gc request.
		System.gc(); System.runFinalization();
	}
}
