package com.calvodex.appgateway.server.components.secure;

import com.calvodex.appgateway.server.resources.interfaces.auth.AppGatewayServerAuthHandler;
import com.calvodex.appgateway.shared.utils.AgServiceClassLoader;

import java.util.Optional;

/**
 * This class will be used to fetch auth provider implementation in this system
 * <p>
 * if not, will use the auth implementation which is at com.calvodex.appgateway.server.components.secure.DefaultAuthHandler
 */
public class AgAuthProvider {

    /**
     * Loaded once when the class initializes. The default handler is built on every call to
     * loadFirst, even when another implementation is found.
     */
    private static AppGatewayServerAuthHandler authHandlerInst = AgServiceClassLoader.loadFirst(AppGatewayServerAuthHandler.class, new DefaultAuthHandler());

    /**
     * get the implementation for this auth interface
     *
     * @return instance of {@link AppGatewayServerAuthHandler}
     * @throws NullPointerException
     */
    public static AppGatewayServerAuthHandler getInstance() throws NullPointerException {
        // Reloads only when the stored handler is null, and keeps the result for later calls.
        return Optional.ofNullable(authHandlerInst).orElseGet(() -> {
            authHandlerInst = AgServiceClassLoader.loadFirst(AppGatewayServerAuthHandler.class, new DefaultAuthHandler());
            return authHandlerInst;
        });
    }

}
