package com.privitra;

import net.renvatec.utils.DataView;

/**
 * Base for the printer handler: maps the device requests onto print jobs, each job under its own
 * file id.
 */
public abstract class PrintHandler implements DeviceService {
	protected DeviceRedirect rdpdr;
	protected int fileIdCounter = 5;

	public abstract int[] createPrintJob(int rdpdrDeviceId, int desireAccess, int createDisposition, int createOptions,
			String printJobName);

	public abstract int endJob(int jobId);

	public abstract int queryJobStatus(int fileId, int[] status, long offset, byte[] data);

	public abstract int writeJobData(int fileId, int declaredLength, long offset, byte[] data, int dataOffset);

	public abstract DataView buildJobResponse(int ioRequestId, int rdpdrDeviceId, int messageCode, DataView packetRequest);

	public abstract void closeAllJobs();

	@Override
	public final void initialize(DeviceRedirect redirect) {
		this.rdpdr = redirect;
	}

	protected final int allocateFileId() {
		return fileIdCounter++;
	}

	protected static DataView createResponse(int messageID, int type, int clientID) {
		return RdpdrComponent.newHeader(messageID, type, clientID);
	}

	@Override
	public final int[] queryInfo(int deviceId, int desiredAccess, int createDisposition, int createOptions, String path) {
		return createPrintJob(deviceId, desiredAccess, createDisposition, createOptions, path);
	}

	@Override
	public final int getResult(int fileId) {
		return endJob(fileId);
	}

	@Override
	public final int transmitControl(int fileId, int[] status, long offset, byte[] data) {
		return queryJobStatus(fileId, status, offset, data);
	}

	@Override
	public final int transmitData(int fileId, int length, long offset, byte[] data, int dataOffset) {
		return writeJobData(fileId, length, offset, data, dataOffset);
	}

	@Override
	public final DataView handleRequest(int ioRequestId, int deviceId, int messageCode, DataView data) {
		return buildJobResponse(ioRequestId, deviceId, messageCode, data);
	}

	@Override
	public final void release() {
		closeAllJobs();
	}
}
