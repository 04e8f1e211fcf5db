/*
 * Dispatches parsed socket messages to handlers registered by category and header type.
 * addIncomingMessageHandler fills one of four static maps. handleIncoming picks the map from the
 * message's category and queues a task on a shared executor. When that task runs, it looks up the
 * header and passes the message data to the matching handler. A message whose header has no
 * registered handler is dropped without any log. SYSTEM messages are queued at the front, so they
 * run before pending APPDEFINED, GENERAL and TASK work.
 */
package com.calvodex.appgateway.server.components.connection.primary;

import com.calvodex.appgateway.server.admin.AgProps;
import com.calvodex.appgateway.shared.constants.SocketMessageCategory;
import com.calvodex.appgateway.shared.dataobjects.SocketTransportObject;
import com.calvodex.appgateway.shared.utils.Helpers;
import com.calvodex.appgateway.shared.utils.threads.AppGatewayThreadFactory;
import com.calvodex.appgateway.shared.utils.threads.executors.DequeueThreadExecutor;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;

public class PrimaryMessageHandler {

    private static final HashMap<String, Consumer<JSONObject>> APP_DEFINED_HASH_MAP = new HashMap<>();
    private static final HashMap<String, Consumer<JSONObject>> GENERAL_HASH_MAP = new HashMap<>();
    /**
     * The configured processor count sets the pool size, but at least 1, so a setting of 0 or
     * below still gives one worker. The pool is given a 30-second time value.
     */
    private static final DequeueThreadExecutor MESSAGES_RUNNER = new DequeueThreadExecutor(Math.max(AgProps.SOCKET_INCOMMING_MESSAGE_PROCESOR,1), 30L, TimeUnit.SECONDS, AppGatewayThreadFactory.getInstance("socket-incoming-message-runner"));
    private static final HashMap<String, Consumer<JSONObject>> SYSTEM_HASH_MAP = new HashMap<>();
    private static final HashMap<String, Consumer<JSONObject>> TASK_HASH_MAP = new HashMap<>();


    static{
    	// Core threads may also time out when idle, so the pool can drop to no threads between
    	// bursts of messages.
    	MESSAGES_RUNNER.allowCoreThreadTimeOut(true);
    }
    
    static void handleIncoming(SocketTransportObject transportObject) {
        SocketMessageCategory category = transportObject.getCategory();

        // A null category throws NullPointerException at the switch. A category with no case is
        // ignored.
        switch (category) {
            case APPDEFINED:
                MESSAGES_RUNNER.submit(() -> {
                    // The handler is looked up when the task runs, not at submit time, so a
                    // handler registered after submission is still used.
                    if (APP_DEFINED_HASH_MAP.containsKey(transportObject.getHeader())) {
                        APP_DEFINED_HASH_MAP.get(transportObject.getHeader()).accept(transportObject.getData());
                    }
                });
                break;
            case GENERAL:
                MESSAGES_RUNNER.submit(() -> {
                    if (GENERAL_HASH_MAP.containsKey(transportObject.getHeader())) {
                        GENERAL_HASH_MAP.get(transportObject.getHeader()).accept(transportObject.getData());
                    }
                });
                break;
            case TASK:
                MESSAGES_RUNNER.submit(() -> {
                    if (TASK_HASH_MAP.containsKey(transportObject.getHeader())) {
                        TASK_HASH_MAP.get(transportObject.getHeader()).accept(transportObject.getData());
                    }
                });
                break;
            case SYSTEM:
                // System messages jump ahead of queued work
                MESSAGES_RUNNER.submitAtFirst(() -> {
                    if (SYSTEM_HASH_MAP.containsKey(transportObject.getHeader())) {
                        SYSTEM_HASH_MAP.get(transportObject.getHeader()).accept(transportObject.getData());
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Each type can be registered once per category. A second registration for the same pair
     * throws IllegalArgumentException and keeps the existing handler. The same type may be
     * registered under different categories.
     */
    public static void addIncomingMessageHandler(SocketMessageCategory category, String type, Consumer<JSONObject> handler) {
        switch (category) {
            case TASK:
                if (!TASK_HASH_MAP.containsKey(type)) {
                    TASK_HASH_MAP.put(type, handler);
                    return;
                }
                break;
            case APPDEFINED:
                if (!APP_DEFINED_HASH_MAP.containsKey(type)) {
                    APP_DEFINED_HASH_MAP.put(type, handler);
                    return;
                }
                break;
            case SYSTEM:
                if(!SYSTEM_HASH_MAP.containsKey(type)) {
                	SYSTEM_HASH_MAP.put(type, handler);
                	return;
                }
                break;
            default:
                // Every category other than TASK, APPDEFINED and SYSTEM is stored here, but
                // handleIncoming reads this map only for GENERAL messages.
                if (!GENERAL_HASH_MAP.containsKey(type)) {
                    GENERAL_HASH_MAP.put(type, handler);
                    return;
                }
                break;
        }
        // Reached only when the matching case found the type already present, because each
        // successful put returns early.
        throw new IllegalArgumentException(Helpers.Strings.append(new Object[]{"The input type {",type,"} already exsists under ",category.toString().toLowerCase(),"."}));
    }
}
