package com.calvodex.appgateway.server.components.buffer;

import com.calvodex.appgateway.server.components.connection.primary.wmsnioclient.AtSocketClient;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static queue that holds outgoing messages until the PAM socket is connected and open.
 */
public class MessageBuffer {

    private static final Logger LOGGER = Logger.getLogger(MessageBuffer.class.getName());

    public static Queue<Object> buffer = new LinkedBlockingQueue();

    public static void addToQueue(Object message){

        buffer.add(message);

        sendToPAM();
    }

    public static void flush() {
        sendToPAM();
    }

    /**
     * Does nothing while disconnected, so messages stay queued until a later add or flush.
     */
    private static synchronized void sendToPAM(){
        if (!AtSocketClient.getIsAGPSMConnected() || ! AtSocketClient.getAGPAMSocket().isConnectionOpen())
            return;

        while (!buffer.isEmpty()) {
            // Peek before write, and poll only after a successful write, so a failed message stays
            // at the head. A failed write ends this pass; the message is retried on a later add or flush.
            Object message = buffer.peek();
            try {
                if (message instanceof String) {
                    AtSocketClient.getAGPAMSocket().write((String) message);
                } else {
                    // Anything that is not a String is cast to byte[]; other types throw
                    // ClassCastException, and that is retried the same way.
                    AtSocketClient.getAGPAMSocket().write((byte[]) message);
                }
                buffer.poll();
            } catch (Exception e){
                LOGGER.log(Level.SEVERE,e.getMessage(),e);
                break;
            }
        }
    }
}
