/*
 * Keeps two static registries, mapping names to handler classes and to gateway channel classes,
 * and creates new instances by reflection. getHandler takes the tag between the first character
 * and '?' of the action and uses the matching registered class. If no class matches and
 * handlerLoader is set, it picks a shadow handler: by the type of an existing session when the
 * action carries an id and no PROTOCOL, otherwise from PROTOCOL. getChannel returns a new channel
 * per call, or null for an unknown name.
 */
package com.privitra.websocket.handler;

import com.privitra.GatewayChannel;
import com.privitra.PingLimitHandler;
import com.privitra.ReservedHolder;
import com.privitra.RdpShadowHandler;
import com.privitra.SshShadowHandler;
import com.privitra.TelnetShadowHandler;
import com.privitra.ShadowingHandler;
import com.privitra.gateway.client.ClientManager;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.http.HttpTool;

import java.util.HashMap;
import java.util.Map;

/**
 * websocket handler
 */
public class HandlerManager {

    /**
     * getHandler only checks this for null before using the shadow-handler fallback.
     */
    public static ReservedHolder handlerLoader;

    /**
     * message handlers
     */
    private static Map<String, Class> handlers = new HashMap<String, Class>();
    /**
     * message channels
     */
    private static Map<String, Class> channels = new HashMap<String, Class>();

    static {

        // ECHO is registered before anything else, so calling register with "ECHO" throws.
        handlers.put("ECHO", PingLimitHandler.class);
    }

    /**
     * get action handler
     *
     * @param action
     *
     * @return
     */
    public static HandlerInterface getHandler(final String action) throws InstantiationException, IllegalAccessException {

        HandlerInterface handler = null;

        Class<HandlerInterface> clazz;
        int n = action.indexOf('?');
        // Drops the first character, which is expected to be '/'. For example, "/ECHO?x=1" gives n
        // 5 and tag "ECHO", and "/ECHO" gives "ECHO". An empty action throws
        // StringIndexOutOfBoundsException.
        String tag = n > 0 ? action.substring(1, n) : action.substring(1);

        if ((clazz = handlers.get(tag)) != null) {

            handler = clazz.newInstance();
        } else {
            if (handlerLoader != null) {
                AbstractSessionHandler sessionHandler = null;
                final Map map = HttpTool.queryToMap(action);
                String id = (String) map.get("id");
                String protocol = (String) map.get("PROTOCOL");
                if (null != id && null == protocol) {
                    ClientManager clientManager = ClientManager.getInstance();
                    // A 9-character id is parsed as a numeric session id; any other length is
                    // looked up as a string session id. A 9-character id that is not a number
                    // throws NumberFormatException.
                    SessionInformation info = id.length() == 9 ? clientManager.getSessionInfo(Integer.parseInt(id)) : clientManager.getSessionInfo(id);
                    if (info != null) {
                        // Session types 0 to 3 each pick a shadow handler class. Any other type,
                        // or an unknown id, falls through to the PROTOCOL-based default below.
                        switch (info.getSessioinType()) {
                            case 0:
                                sessionHandler = new RdpShadowHandler();
                                break;
                            case 1:
                                sessionHandler = new ShadowingHandler();
                                break;
                            case 2:
                                sessionHandler = new TelnetShadowHandler();
                                break;
                            case 3:
                                sessionHandler = new SshShadowHandler();
                                break;
                            default:
                                break;
                        }
                    }

                }
                if (sessionHandler == null) {
                    // "VNC" picks ShadowingHandler, and any other or missing PROTOCOL picks
                    // RdpShadowHandler.
                    sessionHandler = "VNC".equals(protocol) ? new ShadowingHandler() : new RdpShadowHandler();
                }
                handler = sessionHandler;
            }
        }
        if (handler == null) {
            // Reached only when no handler is registered for the tag and handlerLoader is null.
            throw new InstantiationException("No handler for " + action);
        }

        return handler;
    }

    /**
     *
     * @param action the action register
     * @param clazz the handler class
     */
    public static void register(final String action, Class clazz) {
        Class old;
        // A name can be registered only once, while registerChannel silently replaces an existing
        // class.
        if ((old = handlers.get(action)) != null) {
            throw new RuntimeException(action + " handler has been registed by " + old.getName());
        }
        handlers.put(action, clazz);
    }

    /**
     *
     * @param action the action name
     * @param clazz the handler
     */
    public static void registerChannel(String action, Class clazz) {
        channels.put(action, clazz);
    }

    /**
     *
     * @param action the action name
     *
     * @return
     */
    public static GatewayChannel getChannel(String action) throws InstantiationException, IllegalAccessException {
        GatewayChannel channel = null;
        Class<GatewayChannel> all;
        if ((all = channels.get(action)) != null) {
            // Each call makes a new channel, so sessions never share channel instances.
            channel = all.newInstance();
        }

        return channel;
    }

}
