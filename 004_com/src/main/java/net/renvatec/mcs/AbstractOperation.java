package net.renvatec.mcs;

import com.privitra.DeviceOperation;
import com.privitra.OperationHandler;

import net.renvatec.utils.DataView;

public abstract class AbstractOperation implements DeviceOperation{
	protected OperationHandler handler = null;
	/**
	 * nextSequence returns the value and then increments it, so the first call yields 5.
	 */
	protected int sequence = 0x5;
	
	@Override
	public final void setHandler(OperationHandler handler){
		this.handler = handler;
	}
	
	protected final int nextSequence(){
		return sequence ++;
	}
	
	/**
	 * 创建一个基本结构的Packet，长度为21，最后一个字段为0
	 * 
	 * @param deviceid Device id
	 * @param completionId completoin id
	 * @param type request type
	 * @return 数据包
	 */
	protected static DataView createRequest(int deviceid, int completionId, int type) {
		// The header is 20 bytes (2+2+4+4+4+4), so a length of 21 leaves one trailing byte at
		// zero.
		return createPacket(21, 0, deviceid, completionId, type);
	}
	
	/**
	 * 创建一个基本结构的Packet
	 * 
	 * @param packetLen 数据包长度
	 * @param type 写在最后的字段
	 * @param deviceid Device id
	 * @param completionId completoin id
	 * @param ioStatus io status
	 * @return 数据包
	 */
	protected static DataView createPacket(int packetLen, int type, int deviceid, int completionId, int ioStatus) {
		// The layout is two 16-bit codes, then deviceid, completionId, ioStatus and type as
		// little-endian 32-bit values. The position is left just after them.
		DataView pv = new DataView(packetLen);
		pv.setLittleEndian16(0x4472); // RDPDR_CTYP_CORE
		pv.setLittleEndian16(0x4943); // PAKID_CORE_DEVICE_IOCOMPLETION
		pv.setLittleEndian32(deviceid);
		pv.setLittleEndian32(completionId);
		pv.setLittleEndian32(ioStatus);
		pv.setLittleEndian32(type);
		return pv;
	}
}
