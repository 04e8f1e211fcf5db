/*
 * Turns session events into messages for the connected browser clients and, when recording is on,
 * also files a copy of most of them in the inherited record list. Binary messages begin with a
 * 16-bit little-endian code, and sendBinary writes that code for display output and
 * message-channel data. Text messages begin with short prefixes such as "0F", "3E", "32" and "39".
 * Most methods call checkPauseStatus before sending. The overloads that take an OutputSource write
 * to that one source only. setAudiFormat keeps the last format so that initAudiFormat can send it
 * again to a source before its first audio frame.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.client.OutputSource;
import com.privitra.recording.RecordingObj;
import com.privitra.tools.Base64;
import com.privitra.tools.DataUtil;
import com.privitra.websocket.general.DataProcessor;
import com.privitra.websocket.handler.RdpHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import net.renvatec.utils.DataView;

public class ChannelProcessor extends DataProcessor<RdpHandler> implements RdpEventHandler {

	/**
	 * Last format passed to setAudiFormat, and null until then; initAudiFormat sends nothing while
	 * it is null.
	 */
	private AudioFormat audioFmt;

	private final static char AUDIO_FORMAT = '0';
	private final static char AUDIO_DATA = '1';
	private final static char AUDIO_CLOSE = '2';
	private final static char AUDIO_VOLUME = '3';

	/**
	 * Type byte placed right after the 16-bit code 55 in every audio message built below.
	 */
	private final static byte AUDIO_FORMAT_B = 0;// format info
	private final static byte AUDIO_DATA_B = 1;// audio data
	private final static byte AUDIO_CLOSE_B = 2;
	private final static byte AUDIO_VOLUME_B = 3;

	/**
	 * Returns the Base64 text of the bytes from the view's current position to its end, despite
	 * the method's name.
	 */
	private static final String getHex(DataView slowPathView){
		int position=slowPathView.getPosition();
		int length=slowPathView.getEnd()-position;

		return getHex(slowPathView, position, length);
	}

	private static final String getHex(DataView slowPathView,int pos,int len){
		return Base64.encode(slowPathView.getData(),pos,len);
	}

	public ChannelProcessor(RdpHandler handler) {
		super(handler);
	}

	/**
	 * Sends the bytes from the view's position to its end under code '0'. The recorded copy uses
	 * the original position and length, so it holds the payload without the two header bytes.
	 */
	@Override
	public void processSlowPath(DataView view)throws IOException {
		checkPauseStatus();
		int position=view.getPosition();
		int length=view.getEnd()-position;

		sendBinary('0', view, position, length);

		if (level>0) record.add(new RecordingObj('0',view.getData(),position,length));//record
	}
	/**
	 * Sends "0F" and then JSON with the configured thumbnail width and interval and, as
	 * suppressOutput, the value of flags.channelCount.
	 */
	@Override
	public void isReadyToSend(ConnectionFlags flags) throws IOException {
		// send connectionflag 
		checkPauseStatus();
		StringBuilder sb=new StringBuilder("0F");
		sb.append("{\"thumbnail\":{\"width\":").append(Config.getInstance().getThumbnailWidth())
		.append(",\"interval\":").append(Config.getInstance().getThumbnailInterval()).append("}")
		.append(",\"capability\":{\"suppressOutput\":").append(flags.channelCount).append("}}");
		send(sb.toString());
	}

	/**
	 * Builds the same text as the other overload but sends it only to the given source, with no
	 * pause check, so a single client can be primed.
	 */
	public void isReadyToSend(ConnectionFlags flags,OutputSource source) throws IOException {
		// send connectionflag
		StringBuilder sb=new StringBuilder("0F");
		sb.append("{\"thumbnail\":{\"width\":").append(Config.getInstance().getThumbnailWidth())
		.append(",\"interval\":").append(Config.getInstance().getThumbnailInterval()).append("}")
		.append(",\"capability\":{\"suppressOutput\":").append(flags.channelCount).append("}}");
		source.getOutput().send(sb.toString());
	}

	/**
	 * Copy path for payloads with fewer than two bytes in front of them: it allocates len+2 bytes,
	 * writes the code into bytes 0-1 and copies the payload after them.
	 */
	private final void _sendBinary(int ctx,byte[] data,int offset,int len)throws IOException{
		byte[] tmp=new byte[len+2];
		DataUtil.setLittleEndian16(tmp, 0, ctx);
		System.arraycopy(data, offset, tmp, 2, len);
		send(tmp, 0, tmp.length,null);
	}
	
	/**
	 * When at least two bytes sit before the payload, the code is written in place over those two
	 * bytes and the buffer is sent from there, which avoids a copy. For example, pos=10 and
	 * len=100 puts the code at bytes 8-9 and sends 102 bytes from offset 8. This overwrites the
	 * caller's bytes at pos-2 and pos-1 and moves the view's position.
	 */
	private final void sendBinary(int ctx, DataView packet, int pos, int len) throws IOException {
		if (pos>1){
			pos=pos-2;
			packet.setPosition(pos);
			packet.setLittleEndian16(ctx);//16bits
			send(packet.getData(), pos, len+2,null);
		}else{
			_sendBinary(ctx, packet.getData(), pos, len);
		}
	}
	@Override
	public void processFastPath(DataView packet,int pos,int len) throws IOException {
		checkPauseStatus();
		sendBinary('1', packet, pos, len);

		if (level>0) record.add(new RecordingObj('1',packet.getData(),pos,len));//record

	}

	/**
	 * Walks the children from last to first, so removing a broken child does not shift the ones
	 * still to visit. An index that no longer exists after the list shrank is skipped. A clientId
	 * of 0 sends to every child; any other value sends only to the child whose numeric id matches.
	 */
	public synchronized void processCopy(ClipboardContent clip, int clientId) throws IOException {
		checkPauseStatus();
		//send clipboard content to all clients, or only to the given client.
		String str="321"+clip.toKey();
		for (int i=children.size()-1;i>=0;i--){
			try {
				if (clientId==0||children.get(i).getNumericId()==clientId) children.get(i).getOutput().send(str);
			} catch (IndexOutOfBoundsException e){
				//ignore
			}catch (Throwable e){
				//broken pipe may occurs. remove it
				this.removeChild(children.get(i));
			}
		}
	}

	public AudioFormat getAudioFormat(){
		return audioFmt;
	}

	/**
	 * send audio format to all client Browsers 
	 */
	@Override
	public void setAudiFormat(AudioFormat fmt) throws IOException {
		if (fmt==null) return;
		checkPauseStatus();
		audioFmt=fmt;
		int len=18+fmt.cbSize+3;
		DataView dataView=new DataView(len);
		dataView.setLittleEndian16(55);
		dataView.setByte(AUDIO_FORMAT_B);//format header
		AudioFormatInfo.writeShareHeader(dataView, fmt);
		dataView.markEnd();
		send(dataView.getData(), 0,len,null);

		if (recordingSound) {//check if is recording
			record.add(new RecordingObj(55,dataView.getData(),2,len-2));
		}
	}
	/**
	 * load audio format before the first frame sent.
	 */
	public synchronized void initAudiFormat(OutputSource source) throws IOException{
		if (audioFmt==null) return;
		int len=18+audioFmt.cbSize+3;
		DataView dataView=new DataView(len);
		dataView.setLittleEndian16(55);
		dataView.setByte(AUDIO_FORMAT_B);//format header
		AudioFormatInfo.writeShareHeader(dataView, audioFmt);
		dataView.markEnd();
		source.getOutput().send(dataView.getData(), 0,len);
	}
	/**
	 * Writes a 7-byte ADTS header at offset, where len is the whole frame length including the
	 * header. The 13-bit length is split over bytes 3 to 5. For len=1007, byte 2 is 80, byte 3 is
	 * 128 (the top two bits come from chanCfg and the length's high bits are 0), byte 4 is
	 * 1007>>3=125, and byte 5 is ((1007&7)<<5)+0x1F=255.
	 */
	private void addADTSHeader(byte[] data,int len,int offset){

		int profile=2;

		int chanCfg=2;

		int freqcode=4;

		data[offset++]=(byte)(0xFF);

		data[offset++]=(byte)(0xF9);

		data[offset++]=(byte)(((profile - 1) << 6) + (freqcode << 2) + (chanCfg >> 2));

		data[offset++]=(byte)((((chanCfg & 3) << 6) + (len >> 11)));

		data[offset++]=(byte)(((len & 0x7ff) >> 3));

		data[offset++]=(byte)((((len & 7) << 5) + 0x1F));

		data[offset]=(byte)(0xFC);



	}

	@Override
	public void writeAudioData(AudioFrame frame, byte[] data, int offset, int len)
			throws IOException {

		checkPauseStatus();
		int adtsLength=0;
		// AAC frames get an ADTS header
		if (frame.formatTag==41222){
			adtsLength=7;
		}
		// The 14-byte header holds code 55 in bytes 0-1, the data type in byte 2, the frame index
		// in byte 3, the 16-bit size in bytes 4-5 and the 64-bit timestamp in bytes 6-13. The
		// optional ADTS header follows, then the payload. For an AAC frame with len=1000 the array
		// is 1021 bytes.
		byte[] frameBytes=new byte[len+14+adtsLength];
		DataUtil.setLittleEndian16(frameBytes, 0, 55);
		frameBytes[2]=AUDIO_DATA_B;
		frameBytes[3]=(byte)frame.index;
		DataUtil.setLittleEndian16(frameBytes, 4, frame.size);
		DataUtil.setLittleEndian64(frameBytes, 6, frame.timestamp);
		if (adtsLength==7){
			// Passes len+7 because the ADTS length field counts the header's own seven bytes.
			addADTSHeader(frameBytes, len+7, 14);
		}
		System.arraycopy(data, offset, frameBytes, 14+adtsLength, len);
		send(frameBytes, 0, frameBytes.length,null);

		if (recordingSound) {//check if is recording
			record.add(new RecordingObj(55,frameBytes,2,frameBytes.length-2));
		}
	}

	@Override
	public void closeAudio() throws IOException {
		checkPauseStatus();
		// The close message is only three bytes: code 55 followed by the close type.
		byte[] data=new byte[3];
		DataUtil.setLittleEndian16(data, 0, 55);//close

		data[2]=AUDIO_CLOSE_B;
		send(data, 0, data.length,null);
	}

	@Override
	public void setVolume(int volume, int voiceVolume) throws IOException {
		checkPauseStatus();
		// Seven bytes: code 55, the volume type, then volume and voiceVolume as 16-bit
		// little-endian values at offsets 3 and 5.
		byte[] data_tmp=new byte[7];
		DataUtil.setLittleEndian16(data_tmp, 0, 55);//server audio

		data_tmp[2]=AUDIO_VOLUME_B;
		DataUtil.setLittleEndian16(data_tmp, 3, volume);
		DataUtil.setLittleEndian16(data_tmp, 5, voiceVolume);
		send(data_tmp, 0, data_tmp.length,null);
	}

	/**
	 * Sends clipboard command '2' with the format name to client from, or to all clients when from
	 * is 0.
	 */
	public void reqClipboardData(String format,int from) throws IOException{
		sendClipboardCommand('2',format,from);
	}

	/**
	 * Sends "32" + type + format; a null format becomes empty. It uses the same backward walk and
	 * broken-client removal as processCopy.
	 */
	public synchronized void sendClipboardCommand(char type,String format,int clientId) throws IOException{
		checkPauseStatus();
		if (format==null) format="";
		String str="32"+type+format;
		for (int i=children.size()-1;i>=0;i--){
			try{
				if (children.get(i).getNumericId()==clientId||clientId==0){
					children.get(i).getOutput().send(str);
				}
			} catch (IndexOutOfBoundsException e){
				//ignore
			}catch (Throwable e){
				//broken pipe may occurs. remove it
				this.removeChild(children.get(i));
			}
		}
	}

	@Override
	public void processChannel(DataView packet,String channelName) throws IOException {
		checkPauseStatus();
		int pos=packet.getPosition();
		int len=packet.getEnd()-pos;

		// The frame holds code 63 in bytes 0-1, the channel name in an 8-byte ASCII field, and the
		// payload copied from offset 10, so len+10 bytes go out and the whole frame is recorded.
		DataView framed=new DataView(len+10);

		framed.setLittleEndian16(63);
		framed.setAsciiString(channelName, 8);
		framed.copyFromPacket(packet, pos, 10, len);
		framed.markEnd();

		len=len+10;
		send(framed.getData(), 0, len,null);

		if (level>0) record.add(new RecordingObj(63,framed.getData(),0,len));
	}

	private void onCapabilityChange(String capability)throws IOException{
		send(capability);
	}

	@Override
	public void onCapabilityChange(int flags,ConnectionFlags connectionFlag) throws IOException {
		checkPauseStatus();
		StringBuilder sb=new StringBuilder();
		sb.append('7');
		//JSON start
		sb.append("{");//version, plus color and size when they changed
		sb.append("\"version\":").append(connectionFlag.positionX);
		if ((flags&2)!=0) sb.append(",\"color\":").append(connectionFlag.colorDepth);
		if ((flags&1)!=0){
			sb.append(",\"width\":").append(connectionFlag.desktopWidth);
			sb.append(",\"height\":").append(connectionFlag.desktopHeight);
		}
		sb.append("}");
		String strFlag=sb.toString();
		onCapabilityChange("3E"+strFlag);
		if (level>0) try {
			byte[] tofile=strFlag.getBytes("UTF-16LE");
			record.add(new RecordingObj('>',tofile,0,tofile.length));
		} catch (UnsupportedEncodingException e) {

		}

		//release mouse when the resolution changed.
		if ((flags&1)!=0){
			RdpHandler client=getFirstChild();
			if (client==null) return;
			RdpRunner runner=client.getRunner();
			if (runner==null) return;
			runner.releaseMouse(true);
		}
	}

	/**
	 * Builds JSON holding only the non-null values, with workgroup as "domain", domainName as
	 * "nbDomain" and userName as "nbComputer". done stays true until a value has been written,
	 * which decides whether a comma is needed. Send failures are swallowed, so callers never see
	 * an IOException.
	 */
	public void requireCredential(String workgroup,String domainName,String userName){
		checkPauseStatus();
		StringBuilder msgs=new StringBuilder();
		msgs.append("{");
		boolean done=true;
		if (workgroup!=null){ 
			msgs.append("\"domain\":\"").append(workgroup).append("\"");
			done=false;
		}
		if (domainName!=null){
			if (!done) msgs.append(",");
			msgs.append("\"nbDomain\":\"").append(domainName).append("\"");
			done=false;
		}
		if (userName!=null){
			if (!done) msgs.append(",");
			msgs.append("\"nbComputer\":\"").append(userName).append("\"");
		}
		msgs.append("}");
		try {
			send("3E8"+msgs.toString());
		} catch (IOException e) {
			//ignore
		}
	}

	@Override
	public void processRailChannel(String dataHex) throws IOException{
		checkPauseStatus();
		send("39"+dataHex);
	}

	/**
	 * Sends "3E" and the reset JSON to all clients. It records only when judge is true, under type
	 * 62, the same value as the '>' used by onCapabilityChange.
	 */
	@Override
	public void onReset(int width, int height, int colorDepth, int flags,boolean judge) throws IOException {
		String sndData="0{\"width\":"+width+",\"height\":"+height+",\"color\":"+colorDepth+",\"reset\":"+String.valueOf(judge)+"}";
		send("3E"+sndData);
		if (level>0&&judge)
			try {
				byte[] tofile=sndData.getBytes("UTF-16LE");
				record.add(new RecordingObj(62,tofile,0,tofile.length));
			} catch (UnsupportedEncodingException e) {

			}
	}

	public void onReset(int width, int height, int colorDepth, int flags,boolean judge,OutputSource source) throws IOException {
		String sndData="0{\"width\":"+width+",\"height\":"+height+",\"color\":"+colorDepth+",\"reset\":"+String.valueOf(judge)+"}";
		source.getOutput().send("3E"+sndData);
	}

	/**
	 * The closing quote and brace end either the type or the msg string, so a null args gives
	 * "3ED{"type":"cmd"}".
	 */
	public void sendCommandExt(String cmd,String args) throws IOException{
		StringBuilder sb=new StringBuilder();
		sb.append('D');
		sb.append("{\"type\":\"").append(cmd);
		if (args!=null) sb.append("\",\"msg\":\"").append(args);
		sb.append("\"}");

		send("3E"+sb.toString());
	}
	
	/**
	 * Forwards the given byte range as it is, without adding a code; the recording passes an extra
	 * true flag.
	 */
	public void processDynamicVirtualChannel(DataView view,int pos,int len) throws IOException{
		checkPauseStatus();
		send(view.getData(),pos,len,null);
		if (level>0) record.add(new RecordingObj('@',view.getData(),pos,len,true));
	}

	/**
	 * Sends the bytes from the view's position to its end under code 'A' and records nothing.
	 */
	public void processMessageChannel(DataView view) throws IOException{
		checkPauseStatus();
		int pos=view.getPosition();
		int len=view.getEnd()-pos;
		sendBinary('A', view, pos, len);
	}
}
