/*
 * Relays a remote session's output to a client through an OutputInterface. In text mode each
 * message is a two-hex-digit command prefix followed by Base64 or plain text. In binary mode it is
 * a 16-bit little-endian command number followed by the payload, and the text prefix is that same
 * number in hex (for example "30" and 48). Processors form a tree through the inherited parent and
 * children. Most send methods write to their own output first, then recurse into each child and
 * remove any child whose call throws. When level is above zero, traffic is also appended to
 * record; audio is recorded only when recordingSound is set.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.tools.Base64;
import com.privitra.tools.DataUtil;
import com.privitra.websocket.OutputInterface;
import com.privitra.websocket.general.DataProcessor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.utils.DataView;

/**
 * 遠隔操作コマンドを送信するクラス
 */
public class RelayProcessor extends DataProcessor implements AudioSink {
	private static final Logger logger = Logger.getLogger(RelayProcessor.class.getName());

	/**
	 * コンストラクタ
	 *
	 * @param out 送信に使用するインタフェース
	 * @param isText テキストモードならtrue
	 */
	public RelayProcessor(OutputInterface out, boolean isText) {
		super(out, isText);
	}

	/**
	 * 7バイトのマウスデータを出力する
	 * selfが指定された場合は、self以外の子プロセッサにも出力する
	 *
	 * @param msg 7バイトのマウスデータ
	 * @param self 送信元の子プロセッサ(これ以外のすべての子に出力)、nullなら子には出力しない
	 * @return 出力先が閉じている場合はfalse
	 * @throws IOException
	 */
	private boolean broadcastBytes(byte msg[], DataProcessor self) throws IOException {
		// A closed output (out is null) returns false before any child is visited, so the parent
		// that called this method removes the processor.
		if (out != null) {
			if (isText) {
				out.send("3C" + Base64.encode(msg, 0, msg.length));
			} else {
				// The binary form is the 2-byte command 60 followed by the 7 mouse bytes, 9 bytes
				// in all.
				byte data[] = new byte[9];
				DataUtil.setLittleEndian16(data, 0, 60);
				System.arraycopy(msg, 0, data, 2, 7);
				out.send(data, 0, 9);
			}
		} else {
			return false;
		}
		boolean success;
		// Children are reached only when self is given; the recursive calls pass null, so the
		// fan-out stops after one level.
		if (self != null && children != null) {
			// The loop runs from the last index down so that removeChild does not shift indices
			// the loop has yet to visit. An index that has gone out of range is skipped without
			// removing anything.
			for (int i = children.size() - 1;i >= 0;i--) {
				if (children.get(i) != self) {
					success = true;
					try {
						success = ((RelayProcessor)children.get(i)).broadcastBytes(msg, null);
					} catch (IndexOutOfBoundsException ex) {
						// 無視
					} catch (Throwable ex) {
						success = false;
					}
					if (!success) {
						removeChild(children.get(i));
					}
				}
			}
		} else {
			return true;
		}
		return true;
	}

	/**
	 * マウス操作のデータを送信する
	 *
	 * @param mflag マウスフラグ
	 * @param x X座標
	 * @param y Y座標
	 */
	@Override
	public void processMouseInput(int mflag, int x, int y) {
		// Packs 7 bytes: a type byte of 32, then mflag, x and y as little-endian 16-bit values.
		// For example mflag 1, x 300, y 2 gives 32,1,0,44,1,2,0.
		byte data[] = new byte[7];
		data[0] = 32;
		DataUtil.setLittleEndian16(data, 1, mflag);
		DataUtil.setLittleEndian16(data, 3, x);
		DataUtil.setLittleEndian16(data, 5, y);
		if (level > 0 && record != null) {
			record.addEntry(new RecordEntry(data));
		}
		// With type 0 the input goes down to every child and not to this processor's own output.
		// Otherwise it goes up to the parent, which sends it to its own output and to every
		// sibling except this one.
		if (type == 0) {
			if (children != null) {
				boolean success;
				for (int i = children.size() - 1;i >= 0;i--) {
					success = true;
					try {
						success = ((RelayProcessor)children.get(i)).broadcastBytes(data, null);
					} catch (IndexOutOfBoundsException ex) {
						// 無視
					} catch (Throwable ex) {
						success = false;
					}
					if (!success) {
						removeChild(children.get(i));
					}
				}
			}
		} else {
			if (parent != null) {
				try {
					((RelayProcessor)parent).broadcastBytes(data, this);
				} catch (IOException ex) {
					// An upward send that fails is only logged; unlike the downward path, nothing
					// is removed.
					logger.log(Level.SEVERE, ex.getMessage(), ex);
				}
			}
		}
	}

	/**
	 * Base64-encodes a range of the view's backing array, ignoring the view's position and end.
	 */
	private static final String encodeRange(DataView dview, int offset, int length) {
		return Base64.encode(dview.getData(), offset, length);
	}

	/**
	 * フレームを送信（子ソケットにも送信）
	 *
	 * @param dview 送信するデータ(positionからendまで)
	 * @throws IOException 送信できなかった場合
	 */
	@Override
	public void sendFrame(DataView dview) throws IOException {
		// The frame is the bytes from position to end, for example position 12 and end 112 give
		// 100 bytes.
		int offset = dview.getPosition();
		int length = dview.getEnd()-offset;
		if (isText) {
			out.send("30" + encodeRange(dview, dview.getPosition(), dview.getEnd() - dview.getPosition()));
		} else {
			sendPacket(48, dview, offset, length);
		}
		if (level > 0) {
			// The record keeps the payload without the command prefix, under command 48.
			record.addEntry(new RecordEntry(48, dview.getData(), offset, length));
		}
		if (children != null) {
			for (int i = children.size()-1;i >= 0;i--) {
				try {
					((RelayProcessor)children.get(i)).sendFrame(dview);
				} catch (IndexOutOfBoundsException ex) {
					// 無視
				} catch (Throwable ex) {
					removeChild(children.get(i));
				}
			}
		}
	}

	/**
	 * Sends the thumbnail width and interval as JSON text even in binary mode. Unlike sendMessage,
	 * a closed output is an error here, so a closed child is removed by its parent's loop.
	 */
	@Override
	public void sendThumbnailConfig() throws IOException {
		if (out == null) {
			throw new IOException("Client was closed");
		}
		out.send("0F{\"thumbnail\":{\"width\":" + Config.getInstance().getThumbnailWidth() + ",\"interval\":" + Config.getInstance().getThumbnailInterval() + "}}");
		if (children != null) {
			for (int i = children.size()-1;i >= 0;i--) {
				try {
					((RelayProcessor)children.get(i)).sendThumbnailConfig();
				} catch (IndexOutOfBoundsException ex) {
					// 無視
				} catch (Throwable ex) {
					removeChild(children.get(i));
				}
			}
		}
	}

	/**
	 * コマンド付きパケットの送信
	 *
	 * @param cmd 送信したいコマンド
	 * @param dview データ本体(positionの2バイト前に空きがあればそこへコマンドを書き込む)
	 * @param offset データ先頭のposition
	 * @param length データ本体の長さ(コマンドを含まない)
	 * @throws IOException 送信に失敗した
	 */
	private final void sendPacket(int cmd, DataView dview, int offset, int length) throws IOException {
		// With at least two free bytes before the payload, the command is written into them and
		// the same array is sent without copying. This overwrites those two bytes and moves the
		// view's position to offset - 2. For example offset 10 and length 100 send 102 bytes
		// starting at 8.
		if (offset > 1) {
			offset -= 2;
			dview.setPosition(offset);
			dview.setLittleEndian16(cmd);
			out.send(dview.getData(), offset, 2+length);
		} else {
			// With offset 0 or 1 there is no room for the prefix, so the command and payload are
			// copied into a new array of length + 2.
			byte combined[] = new byte[length + 2];
			DataUtil.setLittleEndian16(combined, 0, cmd);
			System.arraycopy(dview.getData(), offset, combined, 2, length);
			out.send(combined, 0, combined.length);
		}
	}

	/**
	 * データパケットを送信（子ソケットにも送信）
	 *
	 * @param dview データを含むDataView
	 * @param offset 送信したいデータのposition
	 * @param length データ長
	 * @throws IOException 送信できなかった
	 */
	@Override
	public void sendData(DataView dview, int offset, int length) throws IOException {
		if (isText) {
			// The text form carries only the given range; the binary form uses command 49.
			out.send("31" + encodeRange(dview, offset, length));
		} else {
			sendPacket(49, dview, offset, length);
		}
		if (level > 0) {
			record.addEntry(new RecordEntry(49, dview.getData(), offset, length));
		}
		if (children != null) {
			for (int i = children.size()-1;i >= 0;i--) {
				try {
					((RelayProcessor)children.get(i)).sendData(dview, offset, length);
				} catch (IndexOutOfBoundsException ex) {
					// 無視
				} catch (Throwable ex) {
					removeChild(children.get(i));
				}
			}
		}
	}

	/**
	 * ステータスを送信
	 *
	 * @param info 送信するステータスを含むClipboardEntryオブジェクト
	 * @throws IOException ネットワーク送信に失敗
	 */
	public void sendStatus(ClipboardEntry info) throws IOException {
		// Always text: "32" followed by subtype '1' and the entry's content, whatever isText is.
		out.send("321" + info.getContent());
		if (children != null) {
			for (int i = children.size()-1;i >= 0;i--) {
				try {
					((RelayProcessor)children.get(i)).sendStatus(info);
				} catch (IndexOutOfBoundsException ex) {
					// 無視
				} catch (Throwable ex) {
					removeChild(children.get(i));
				}
			}
		}
	}

	 /**
	 * 音声のフォーマットを送信
	 *
	 * @param af フォーマットを保持するAudioFormatクラス
	 * @throws IOException ネットワーク送信に失敗
	 */
	@Override
	public void sendFileEntry(AudioFormat af) throws IOException {
	    if (isText) {
			out.send("370" + af.formatTag + "\t"+af.channels+"\t"+af.bitsPerSample+"\t"+af.samplesPerSec);
	    } else {
	    	// The binary entry is a 3-byte prefix (command 55 and subtype 0) followed by the 18 +
	    	// cbSize bytes that af.writeTo fills.
	    	int size = 18 + af.cbSize + 3;
	    	DataView dview = new DataView(size);
	    	dview.setLittleEndian16(55);
	    	dview.setByte(0);
	    	af.writeTo(dview);
	    	dview.markEnd();
	    	out.send(dview.getData(), 0, size);
			if (recordingSound) {
				// Recording starts at byte 2, so the command is dropped and the subtype byte is
				// kept; text mode records nothing.
				record.addEntry(new RecordEntry(55, dview.getData(), 2, size - 2));
			}
	    }
		if (children != null) {
			for (int i = children.size()-1;i >= 0;i--) {
				try {
					((RelayProcessor)children.get(i)).sendFileEntry(af);
				} catch (IndexOutOfBoundsException ex) {
					// 無視
				} catch (Throwable ex) {
					removeChild(children.get(i));
				}
			}
		}
	}

	/**
	 * 音声フレームを送信
	 *
	 * @param ce 音声フレームの情報
	 * @param buf 音声データを含むバッファ
	 * @param offset 音声データの開始位置
	 * @param size 実データの大きさ
	 * @throws IOException ネットワーク送信に失敗
	 */
	@Override
	public void sendAudioFrame(WaveInfo ce, byte []buf, int offset, int size) throws IOException {
	    if (isText) {
			// Text form: "37", subtype '1', then block number, timestamp and start time joined by
			// commas, a tab, and the Base64 audio.
			out.send("371" + ce.blockNo+ ","+ce.timestamp+ ","+ce.startTime+"\t"+Base64.encode(buf, offset, size));
	    } else {
			int pos=0;
			// このステータスの場合は7バイトのヘッダを先頭に付加する
			if (ce.formatTag == 41222) {
				pos = 7;
			}
			// Layout is 2-byte command 55, subtype 1, block no, 2-byte timestamp, 8-byte start time, then the
			// optional 7-byte header and the audio bytes, so 14 bytes precede the header.
			byte data[] = new byte[14+pos+size];
			DataUtil.setLittleEndian16(data, 0, 55);
			data[2] = 1;
			data[3] = (byte)ce.blockNo;
			DataUtil.setLittleEndian16(data, 4, ce.timestamp);
			DataUtil.setLittleEndian64(data, 6, ce.startTime);
			if (pos == 7) {
				// frameLength counts the 7 extra bytes plus the audio, and its bits are spread
				// over bytes 17 to 19. For example size 100 gives frameLength 107, so byte 17 is
				// 0x80, byte 18 is 13 (107 >> 3), and byte 19 is (3 << 5) + 0x1f = 0x7f.
				int frameLength = size + 7;
				data[14] = (byte)0xff;
				data[15] = (byte)0xf9;
				data[16] = (byte)0x50;
				data[17] = (byte)(0x80 + (frameLength >> 11));
				data[18] = (byte)((frameLength & 0x07ff) >> 3);
				data[19] = (byte)(((frameLength & 0x07) << 5) + 0x1f);
				data[20] = (byte)0xfc;
			}
		    System.arraycopy(buf, offset, data, 14+pos, size);
			out.send(data, 0, data.length);
			if (recordingSound) {
				// The recorded entry keeps everything after the 2-byte command, including the
				// subtype and the extra 7-byte header.
				record.addEntry(new RecordEntry(55, data, 2, data.length - 2));
			}
	    }
		if (children != null) {
			for (int i = children.size()-1;i >= 0;i--) {
				try {
					((RelayProcessor)children.get(i)).sendAudioFrame(ce, buf, offset, size);
				} catch (IndexOutOfBoundsException ex) {
					// 無視
				} catch (Throwable ex) {
					removeChild(children.get(i));
				}
			}
		}
	}

	/**
	 * 音声の再生停止を送信（子ソケットにも送信）
	 *
	 * @throws IOException ネットワーク送信に失敗
	 */
	@Override
	public void sendAudioStop() throws IOException {
		if (isText) {
	    	out.send("372");
		} else {
			// The stop message is command 55 with subtype 2 and no payload.
			byte data[] = new byte[3];
			DataUtil.setLittleEndian16(data, 0, 55);
			data[2] = 2;
	    	out.send(data, 0, data.length);
		}
		if (children != null) {
			for (int i = children.size()-1;i >= 0;i--) {
				try {
					((RelayProcessor)children.get(i)).sendAudioStop();
				} catch (IndexOutOfBoundsException ex) {
					// 無視
				} catch (Throwable ex) {
					removeChild(children.get(i));
				}
			}
		}
	}

	/**
	 * Sends both volumes under command 55 with subtype 3, as tab-separated text or as two
	 * little-endian 16-bit values at bytes 3 and 5.
	 */
	@Override
	public void sendSoundSetting(int voiceVolume, int systemVolume) throws IOException {
		if (isText) {
			out.send("373" + voiceVolume + "\t"+systemVolume);
		} else {
			byte data[] = new byte[7];
			DataUtil.setLittleEndian16(data, 0, 55);
			data[2] = 3;
			DataUtil.setLittleEndian16(data, 3, voiceVolume);
			DataUtil.setLittleEndian16(data, 5, systemVolume);
	    	out.send(data, 0, data.length);
		}
		if (children != null) {
			for (int i = children.size()-1;i >= 0;i--) {
				try {
					((RelayProcessor)children.get(i)).sendSoundSetting(voiceVolume, systemVolume);
				} catch (IndexOutOfBoundsException ex) {
					// 無視
				} catch (Throwable ex) {
					removeChild(children.get(i));
				}
			}
		}
	}

	/**
	 * メッセージを送信（子ソケットにも送信）
	 *
	 * @param jsonData JSONデータ
	 * @throws IOException ネットワーク送信に失敗
	 */
	public void sendMessage(String jsonData) throws IOException {
		// A closed output returns quietly, and because of this early return the children are not
		// reached either.
		if (out == null) {
			return;
		}
		out.send("322" + jsonData);
		if (children != null) {
			for (int i = children.size()-1;i >= 0;i--) {
				try {
					((RelayProcessor)children.get(i)).sendMessage(jsonData);
				} catch (IndexOutOfBoundsException ex) {
					// 無視
				} catch (Throwable ex) {
					removeChild(children.get(i));
				}
			}
		}
	}

	/**
	 * ラベル付きデータパケットを送信（子ソケットにも送信）
	 *
	 * @param dview 送信するデータ(positionからendまで)
	 * @param tag ラベル名
	 * @throws IOException 送信できなかった
	 */
	@Override
	public void sendLabeledData(DataView dview, String tag) throws IOException{
		// The 10-byte header is the 2-byte command 63 followed by the tag as 8 ASCII bytes; it
		// goes in front of the payload in the same buffer when at least 10 bytes are free.
		int offset = dview.getPosition();
		int length = dview.getEnd() - offset;
		if (offset > 9) {
			offset -= 10;
			dview.setPosition(offset);
			dview.setLittleEndian16(63);
			dview.setAsciiString(tag, 8);
		} else {
			// Otherwise the header and payload are copied into a new view, and dview and offset
			// are switched to it so the code below works the same for both cases.
			DataView result = new DataView(10 + length);
			result.setLittleEndian16(63);
			result.setAsciiString(tag, 8);
			result.copyFromPacket(dview, offset, 10, length);
			result.markEnd(10 + length);
			dview = result;
			offset = 0;
		}
		if (isText) {
			// The text form and the record both leave out the 2-byte command and carry the tag
			// plus payload, length + 8 bytes.
			out.send("3F" + encodeRange(dview, offset + 2, length + 8));
		} else {
			out.send(dview.getData(), offset , length + 10);
		}
		if (level > 0) {
			record.addEntry(new RecordEntry(63, dview.getData(), offset + 2, length + 8));
		}
		if (children != null) {
			dview.setPosition(offset + 10);
			for (int i = children.size()-1;i >= 0;i--) {
				// Children get the prefixed dview with its position back at the payload, so each
				// child writes the same header again in the space before it.
				try {
					((RelayProcessor)children.get(i)).sendLabeledData(dview, tag);
				} catch (IndexOutOfBoundsException ex) {
					// 無視
				} catch (Throwable ex) {
					removeChild(children.get(i));
				}
			}
		}
	}

	/**
	 * テキスト形式データをそのまま送信
	 *
	 * @param content コンテントTEXT情報
	 */
	private void sendTextRaw(String content) throws IOException {
		// Sends the string unchanged with no prefix added; the children are given this instead of
		// sendDisplaySettings so they forward the already-built text.
		out.send(content);
	}

	/**
	 * （マルチウィンドウ用）画面の色数・幅・高さの設定を送信
	 *
	 * @param flags 送信する項目(1: 幅・高さ, 2: 色数)
	 * @param displaySettings 画面設定
	 * @throws IOException 送信できない場合は例外
	 */
	@Override
	public void sendDisplaySettings(int flags, DisplaySettings displaySettings) throws IOException {
		// Builds "3E7" plus JSON. Bit 2 adds color and bit 1 adds width and height. For example
		// flags 3 gives 3E7{"color":C,"width":W,"height":H}, and flags 0 gives 3E7{}.
		StringBuilder result = new StringBuilder();
		result.append("3E");
		{
			result.append('7');
			result.append("{");
			boolean first = true;
			if (((flags & 2) != 0)) {
				result.append("\"color\":");
				result.append(displaySettings.color);
				first = false;
			}
			if (((flags & 1) != 0)) {
				if (!first) {
					result.append(",");
				}
				result.append("\"width\":");
				result.append(displaySettings.width);
				result.append(",\"height\":");
				result.append(displaySettings.height);
			}
			result.append("}");
		}
		String content = result.toString();
		sendTextRaw(content);
		// Only this processor's record gets the new sizes, because the children receive raw text
		// through sendTextRaw.
		if (level > 0) {
			if (((flags & 1) != 0)) {
				record.width = displaySettings.width;
				record.height = displaySettings.height;
			}
			if (((flags & 2) != 0)) {
				record.color = displaySettings.color;
			}
		}
		if (children != null) {
			for (int i = children.size()-1;i >= 0;i--) {
				try {
					((RelayProcessor)children.get(i)).sendTextRaw(content);
				} catch (IndexOutOfBoundsException ex) {
					// 無視
				} catch (Throwable ex) {
					removeChild(children.get(i));
				}
			}
		}
	}

	/**
	 * （マルチウィンドウ用）ドメイン情報につき送信
	 * 設定無しの項目はnull
	 *
	 * @param domain ドメイン
	 * @param nbDomain NetBIOSドメイン名
	 * @param nbComputer NetBIOSコンピュータ名
	 */
	public void sendDomainInfo(String domain, String nbDomain, String nbComputer) {
		// Null arguments are left out of the JSON, so all three null gives "{}". The values are
		// placed between quotes exactly as given.
		StringBuilder result = new StringBuilder();
		result.append("{");
		boolean first = true;
		if (domain != null) {
			result.append("\"domain\":\"");
			result.append(domain);
			result.append("\"");
			first = false;
		}
		if (nbDomain != null) {
			if (!first) {
				result.append(",");
			}
			result.append("\"nbDomain\":\"");
			result.append(nbDomain);
			result.append("\"");
			first = false;
		}
		if (nbComputer != null) {
			if (!first) {
				result.append(",");
			}
			result.append("\"nbComputer\":\"");
			result.append(nbComputer);
			result.append("\"");
		}
		result.append("}");
		try {
			// A send failure is ignored, and the domain text goes only to this processor's output,
			// never to the children.
			out.send("3E8" + result.toString());
		} catch (IOException ex) {
			// 無視
		}
	}

	/**
	 * 通知を転送する(子ソケットにも送信)
	 *
	 * @param noticeMessage 通知メッセージ
	 * @throws IOException 送信に失敗した
	 */
	@Override
	public final void sendNotice(String noticeMessage) throws IOException {
		// Sent as text "39" plus the message, whatever isText is.
		out.send("39" + noticeMessage);
		if (children != null) {
			for (int i = children.size()-1;i >= 0;i--) {
				try {
					((RelayProcessor)children.get(i)).sendNotice(noticeMessage);
				} catch (IndexOutOfBoundsException ex) {
					// 無視
				} catch (Throwable ex) {
					removeChild(children.get(i));
				}
			}
		}
	}

	/**
	 * RDPフレーム画面のレイアウトが変更された
	 */
	@Override
	public void onReset(int width, int height, int bpp, int colorDepth) {
		// Sends nothing to the client. When recording, it stores the new width and height as
		// UTF-16LE text under command 62, in the same shape as sendDisplaySettings: a subtype
		// character followed by JSON.
		if (level > 0) {
			String targetText = "0{\"width\":" + width + ",\"height\":" + height + "}";
			try {
				byte buf[] = targetText.getBytes("UTF-16LE");
				record.addEntry(new RecordEntry(62, buf, 0, buf.length));
			} catch (UnsupportedEncodingException ex) {
				// 無視
			}
		}
	}

	/**
	 * データパケットをそのまま送信する（子ソケットにも送信）
	 *
	 * @param dview データを含むDataView
	 * @param offset 送信したいデータのposition
	 * @param length データ長
	 * @throws IOException 送信できなかった
	 */
	public final void sendBytes(DataView dview, int offset, int length) throws IOException {
		// Sends the bytes unchanged, with no command prefix and no recording, to this output and
		// then to every child.
		out.send(dview.getData(), offset, length);
		if (children != null) {
			for (int i = children.size()-1;i >= 0;i--) {
				try {
					((RelayProcessor)children.get(i)).sendBytes(dview, offset, length);
				} catch (IndexOutOfBoundsException ex) {
					// 無視
				} catch (Throwable ex) {
					removeChild(children.get(i));
				}
			}
		}
	}
}
