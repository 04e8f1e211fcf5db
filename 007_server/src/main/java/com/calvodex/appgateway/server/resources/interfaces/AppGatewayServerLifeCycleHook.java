package com.calvodex.appgateway.server.resources.interfaces;

import com.calvodex.appgateway.shared.dataobjects.AGServerDetails;

public interface AppGatewayServerLifeCycleHook {

    /**
     * Runs once startup has finished, as the counterpart of beforeApplicationStart.
     */
    void afterApplicationStart() throws Exception;

    /*
     * beforeApplicationStart method is used to perform any essential
     * operation before the application starts.
     * */
    void beforeApplicationStart() throws Exception;

    /**
     * Called repeatedly, so it should be cheap and must not assume it runs only once.
     */
    void doPeriodicChecks();

    /*onApplicationClose method is mainly used to perform any operations before
     * server shuts down*/
    void onApplicationClose() throws Exception;

    void onInstall(AGServerDetails agServerDetails);
}
