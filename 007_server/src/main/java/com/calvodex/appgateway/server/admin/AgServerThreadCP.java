/*
 * Exposes the thread utility's init and shutDown as a Consumer of Integer and a Caller.
 */
package com.calvodex.appgateway.server.admin;

import com.calvodex.appgateway.shared.interfaces.Caller;
import com.calvodex.appgateway.shared.utils.threads.AppGatewayThreadUtil;

import java.util.function.Consumer;

class AgServerThreadCP extends AppGatewayThreadUtil {

    static Consumer<Integer> start = AppGatewayThreadUtil::init;

    static Caller stop = AppGatewayThreadUtil::shutDown;

}
