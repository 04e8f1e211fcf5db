package com.privitra.protocol.mststs.messages.request;

import com.privitra.RpcResponse;
import com.privitra.dcerpc.commons.SyntaxID;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.mststs.messages.BindingHandle;
import com.privitra.protocol.mststs.messages.PerformanceCounter;
import com.privitra.protocol.mststs.messages.response.RpcGetSessionCountersResponse;
import com.privitra.smb2.user.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Opnum 11. A copy of the caller's counter list is taken at construction, so later changes to that
 * list have no effect here.
 */
public class RpcGetSessionCounters extends MststsRequestCall{
	private final static int OP_NUM = 11;
	private BindingHandle bindingHandle;
	private List<PerformanceCounter> counters = new ArrayList<PerformanceCounter> ();
	
	public RpcGetSessionCounters(BindingHandle bindingHandle, List<PerformanceCounter> counters, int contextId, UserInfo userInfo){
		super(OP_NUM, SyntaxID.LSMSESS_V1_0.uuid, contextId, userInfo);
		this.bindingHandle = bindingHandle;
		this.counters.addAll(counters);
	}
	
	public BindingHandle getBindingHandle(){
		return bindingHandle;
	}
	
	public void setBindingHandle(BindingHandle bh){
		this.bindingHandle = bh;
	}
	
	public List<PerformanceCounter> getCounters(){
		return counters;
	}
	
	@Override
	public RpcResponse getResponseObject(){
		// The response is sized by the request's counter count, so changing the list after this
		// call would break decoding.
		return new RpcGetSessionCountersResponse(counters.size());
	}

	@Override
	public void serialize(DataView outboundData){
		int oldPos = outboundData.getWritingPosition();
		bindingHandle.serialize(outboundData);
		outboundData.alignWrite(outboundData.getWritingPosition() - oldPos, 4);
		outboundData.writeInt32(counters.size());
		for(int i = 0; i < counters.size(); i++){
			counters.get(i).serialize(outboundData);
		}
	}

}
