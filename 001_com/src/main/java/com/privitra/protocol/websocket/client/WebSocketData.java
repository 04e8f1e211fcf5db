/*
 * Holds the message that WebSocket.readFrame assembles: the opcode of the first frame, fragments
 * collected in a chunk buffer, and the joined payload once the final frame arrives.
 */
package com.privitra.protocol.websocket.client;

import com.privitra.ByteChunkBuffer;

public class WebSocketData {
	private int opcode;
	private byte[] payload;
	private boolean isFinal;
	private ByteChunkBuffer extBuffer = new ByteChunkBuffer();
	public int getOpcode() {
		return opcode;
	}
	public void setOpcode(int opcode) {
		if(opcode != WebSocket.OPCODE_CONTINUE)
			this.opcode = opcode;
	}
	public byte[] getPayload() {
		return payload;
	}
	/**
	 * Non-final fragments are buffered while payload keeps its old value. On the final frame, any
	 * buffered chunks are joined with it, and the buffer is emptied for the next message.
	 */
	public void setPayload(byte[] payload, boolean isFinal) {
		this.isFinal = isFinal;
		if(!this.isFinal()) {
			if(payload.length > 0){
				this.extBuffer.append(payload);
			}
		} else {
			if(this.extBuffer.chunks.size() > 0) {
				if(payload.length > 0) {
					this.extBuffer.append(payload);
				}
				payload = this.extBuffer.toByteArray();
				this.extBuffer.chunks.clear();
			}
			this.payload = payload;
		}
	}
	public boolean isFinal() {
		return isFinal;
	}
	public boolean isText(){
		return this.opcode == WebSocket.OPCODE_TEXT;
	}
	public boolean isBinary(){
		return this.opcode == WebSocket.OPCODE_BINARY;
	}
	/**
	 * Decodes the payload as UTF-8 and throws for any opcode other than text.
	 */
	public String getText(){
		if(!isText())
			throw new RuntimeException("Not text");
		return new String(this.payload, WebSocket.UTF8);
	}

}
