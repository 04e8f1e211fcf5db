/*
 * Holds two fixed version descriptors, one for the gateway server and one for PamActionCore, and
 * checks that a client reports versions both of them accept. The static methods read the server
 * descriptor through getVersion and getName, and the PamActionCore descriptor through
 * getImplVersion and getProductName, so the similar names refer to different products.
 * checkCLICompactability is the single gate: it returns true or throws, and it never returns
 * false.
 */
package com.calvodex.appgateway.server.admin.versioning;

import com.calvodex.appgateway.shared.exceptions.AppGatewayVersionMismatchException;
import com.calvodex.appgateway.shared.interfaces.AppGatewayVersioning;

import java.util.ArrayList;

public class AgServerVersioning {

    /**
     * Server descriptor whose supported list holds only 5502.0, so only that exact target version
     * passes the server side of the check.
     */
    private static final AppGatewayVersioning SERVER_VERSION_IMPL = new DefaultAGServerVersion();
    private static final AppGatewayVersioning TARGET_VERSION_IMPL = new DefaultPamActionVersion();

    private static class DefaultAGServerVersion implements AppGatewayVersioning {

        /**
         * Stored as an integer and turned into a Double through its string form, so 5502 becomes
         * 5502.0 both in the supported list and in getVersion.
         */
        private final static Integer SERVER_VERSION = 5502;
        private final static ArrayList<Double> SUPPORTED_CLI_VERSIONS = new ArrayList<>();
        static {
            SUPPORTED_CLI_VERSIONS.add(Double.parseDouble(String.valueOf(SERVER_VERSION)));
        }

        @Override
        public Boolean isRemoteVersionSupported(Double pamactionVersion) {
            // ArrayList.contains compares with Double.equals, so the value must match exactly. A
            // null argument returns false because the list holds no null.
            return SUPPORTED_CLI_VERSIONS.contains(pamactionVersion);
        }

        @Override
        public Double getVersion() {
            return Double.parseDouble(String.valueOf(SERVER_VERSION));
        }

        @Override
        public String productName() {
            return "AgServer";
        }

        /**
         * Returns the same list the checks read, so an element added or removed through it changes
         * which versions pass.
         */
        public ArrayList<Double> getSupportedAGVersion(){
            return SUPPORTED_CLI_VERSIONS;
        }
    }

    private static class DefaultPamActionVersion implements AppGatewayVersioning {

        private final static double SERVER_VERSION = 5.5;
        private final static ArrayList<Double> SUPPORTED_CLI_VERSIONS = new ArrayList<>();
        static {
            SUPPORTED_CLI_VERSIONS.add(5.5);
        }

        @Override
        public Boolean isRemoteVersionSupported(Double pamactionVersion) {
            return SUPPORTED_CLI_VERSIONS.contains(pamactionVersion);
        }

        @Override
        public Double getVersion() {
            return SERVER_VERSION;
        }

        @Override
        public String productName() {
            return "PamActionCore";
        }

        public ArrayList<Double> getSupportedAGVersion(){
            return SUPPORTED_CLI_VERSIONS;
        }
    }

    public static double getImplVersion(){
        return TARGET_VERSION_IMPL.getVersion();
    }

    public static double getVersion(){
        return SERVER_VERSION_IMPL.getVersion();
    }

    public static String getProductName(){
        return TARGET_VERSION_IMPL.productName();
    }
    public static String getName(){
        return SERVER_VERSION_IMPL.productName();
    }

    public static Boolean checkCLICompactability(Double targetVersion, Double pamactionVersion) throws AppGatewayVersionMismatchException {
        // Both checks must pass: targetVersion against the server list and pamactionVersion
        // against the PamActionCore list. For example, 5502.0 with 5.5 returns true, while 5502.0
        // with 5.6 throws.
        if (SERVER_VERSION_IMPL.isRemoteVersionSupported(targetVersion) && TARGET_VERSION_IMPL.isRemoteVersionSupported(pamactionVersion))
            return true;
        else
            throw new AppGatewayVersionMismatchException("The server and cli versions not compatible with each other.");
    }
}
