/*
 * Sends server bytes to the client: Base64 text in text mode, raw bytes otherwise. When level is
 * above zero it also records each chunk as a timed packet of type 0x30. The same bytes are then
 * repeated to each child processor. Children are visited from the last index down, so removing a
 * failed child does not shift the ones still to be visited.
 */
package com.privitra;

import com.privitra.tools.Base64;
import com.privitra.websocket.OutputInterface;
import com.privitra.websocket.general.DataProcessor;

import java.io.IOException;

/**
 * VNC连接处理类
 */
public final class VncDataProcessor extends DataProcessor {

    public VncDataProcessor(OutputInterface outputInterface, boolean textMode) {
        super(outputInterface, textMode);
    }

    @Override
    public final void processMouseInput(int eventCode, int x, int y) {
    }

    public final void forward(byte[] buffer, int length) throws IOException {

        //编码数据
        if (isText) {
            out.send(Base64.encode(buffer, 0, length));
        } else {
            out.send(buffer, 0, length);
        }

        if (level > 0) {
            record.write(new TimedPacket(0x30, buffer, 0, length));
        }

        // 转发到子连接
        if (children == null) {
            return;
        }

        for (int i = children.size() - 1; i >= 0; --i) {
            try {
                ((VncDataProcessor)children.get(i))
                        .forward(buffer, length);
            } catch (IndexOutOfBoundsException e) {
            } catch (Throwable t) {
                // 子连接可能异常关闭了
                removeChild(children.get(i));
            }
        }
    }

    @Override
    public final void onReset(int param0, int param1, int param2, int param3) throws IOException {
    }
}
