/*
 * Provides an RDP data processor whose callbacks all do nothing, so a session can run while
 * everything it produces is dropped. getCachableInstance is the entry point. It installs a new
 * instance as the config's processor, gives the config to an RdpRunner tagged with the cache id,
 * then starts and returns that runner. The child and shadowing queries report none: a null list
 * and false.
 */
package com.privitra.websocket.rdp;

import com.privitra.AudioFormat;
import com.privitra.AudioStream;
import com.privitra.RdpDataProcessor;
import com.privitra.RdpRunner;
import com.privitra.gateway.SessionConfig;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.RdpCapability;
import com.privitra.CopyEvent;
import com.privitra.websocket.general.Runner;
import com.privitra.websocket.handler.RdpHandler;

import java.io.IOException;
import java.util.List;

import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.utils.DataView;

public class CacheProcessor extends RdpDataProcessor {

    public CacheProcessor(){
        // The superclass is given null, and none of the overrides below read anything it would
        // store.
        super(null);
    }

    @Override
    public void processSlowPath(DataView dataView) throws IOException {}

    @Override
    public void isReadyToSend(RdpCapability connectionControlOperation) throws IOException {}

    @Override
    public void processFastPath(DataView dataView, int i, int i1) throws IOException {}

    @Override
    public void processMouseInput(int x, int y, int button, RdpHandler handler) {}

    @Override
    public void showMessge(int i, String s) throws IOException {}

    @Override
    public void send(String s) throws IOException {}

    @Override
    public void processCopy(CopyEvent copyEvent, int timeStamp) {}

    @Override
    public void setAudiFormat(AudioFormat format) throws IOException {}

    @Override
    public void writeAudioData(AudioStream stream, byte[] bytes, int i, int i1) throws IOException {}

    @Override
    public void closeAudio() throws IOException {}

    @Override
    public void setVolume(int i, int i1) throws IOException {}

    @Override
    public void reqClipboardData(String s, int i) throws IOException {}

    @Override
    public synchronized void addChild(RdpHandler connect) {

    }

    @Override
    public synchronized void removeChild(RdpHandler connect) {

    }

    @Override
    public void requireCredential(String server, String user, String domain) {}

    /**
     * Returns a started runner for an RdpConfig, or null for any other config, in which case
     * nothing is started. The config is changed in place: its dataProcessor is replaced by a new
     * CacheProcessor, so later users of the same config object see this processor.
     */
    public static Runner getCachableInstance(SessionConfig config, String cacheId) {

        if (config instanceof RdpConfig) {
            RdpConfig rconfig = (RdpConfig)config;
            rconfig.dataProcessor = new CacheProcessor();
            RdpRunner runner = new RdpRunner(rconfig);
            // The cache id is assigned before start(), so the runner already carries it once it is
            // running.
            runner.cacheId = cacheId;
            runner.start();
            return runner;
        }

        return null;
    }

    @Override
    public void onCapabilityChange(int typeValue, RdpCapability capability) throws IOException {}

    @Override
    public List<SessionInformation> getChildren() {
        // Reports no children as null rather than an empty list, so callers must check for null
        // before iterating.
        return null;
    }

    @Override
    public boolean isShadowing() {
        return false;
    }

    @Override
    public void processChannel(DataView dataView, String s) throws IOException {

    }

}
