package com.privitra;

import net.renvatec.mcs.AbstractOperation;
import net.renvatec.utils.DataView;

/**
 * Base of the device operations that work on files of a redirected device: the drive channel's
 * requests (ChannelService) are handed on as file create, close, query, write and I/O control
 * calls.
 */
public abstract class ProtocolHandler extends AbstractOperation {

	protected static final int STATUS_NOT_SUPPORTED = 0xC00000BB;

	protected int nextHandle = 1;

	public abstract int[] createFile(int deviceHandle, int desiredAccess, int fileAttributes, int sharedAccess,
			int createDisposition, int createOptions, String path);

	public abstract int closeFile(int fileHandle);

	/** Read or query request; a device without file contents answers STATUS_NOT_SUPPORTED. */
	public int queryFileInfo(int fileHandle, int[] outStatus, long fileInformationClass, byte[] data) {
		return STATUS_NOT_SUPPORTED;
	}

	public int readFile(int fileHandle, int[] lengthAndOutput, long offset, byte[] data) {
		return queryFileInfo(fileHandle, lengthAndOutput, offset, data);
	}

	public abstract int writeFile(int fileHandle, int length, long offset, byte[] data, int dataOffset);

	/** I/O control request; unless a device knows it, it is answered STATUS_NOT_SUPPORTED. */
	public DataView getFileResponse(int requestId, int deviceId, int completionId, DataView request) {
		DataView response = createResponse(deviceId, completionId, STATUS_NOT_SUPPORTED);
		response.markEnd();
		return response;
	}

	public DataView unsupportedRequest(int requestId, int deviceId, int completionId, DataView request) {
		return getFileResponse(requestId, deviceId, completionId, request);
	}

	public abstract void closeAll();

	protected final int allocateFileHandle() {
		return nextHandle++;
	}

	/** Device I/O completion header with the given status. */
	protected static DataView createResponse(int deviceId, int completionId, int ioStatus) {
		return createPacket(deviceId, completionId, ioStatus);
	}

	@Override
	public int[] openChannel(int deviceId, int desiredAccess, int fileAttributes, int sharedAccess, int disposition,
			int options, String path) {
		return createFile(deviceId, desiredAccess, fileAttributes, sharedAccess, disposition, options, path);
	}

	@Override
	public int getChannelStatus(int fileHandle) {
		return closeFile(fileHandle);
	}

	@Override
	public int encryptData(int fileHandle, int[] outStatus, long infoClass, byte[] data) {
		return readFile(fileHandle, outStatus, infoClass, data);
	}

	@Override
	public int decryptData(int fileHandle, int length, long offset, byte[] data, int dataOffset) {
		return writeFile(fileHandle, length, offset, data, dataOffset);
	}

	@Override
	public DataView sendData2(int requestId, int deviceId, int completionId, DataView request) {
		return unsupportedRequest(requestId, deviceId, completionId, request);
	}

	@Override
	public void connect() {
	}
}
