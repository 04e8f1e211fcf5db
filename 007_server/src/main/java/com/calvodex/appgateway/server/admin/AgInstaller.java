/*
 * Writes the gateway's installation settings to disk and applies them, all from the constructor.
 * The configuration string is parsed into AGServerDetails, and conf/configuration.properties under
 * the running directory is rewritten with home paths, transport paths and primary and secondary
 * host and port entries. Configuration is then reloaded so that the lifecycle install hooks and
 * the auth provider registration, which run next in that order, see the new values.
 */
package com.calvodex.appgateway.server.admin;

import com.calvodex.appgateway.server.components.secure.AgAuthProvider;
import com.calvodex.appgateway.server.resources.ConfigurationProperties;
import com.calvodex.appgateway.shared.dataobjects.AGServerDetails;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;
import com.calvodex.appgateway.shared.utils.CommonUtils;
import com.calvodex.appgateway.shared.utils.Validators;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * AgInstaller provides methods to configure and install necessary configurations
 * parameters for AG
 */
public class AgInstaller {

    private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger(AgInstaller.class.getName());

    private String systemPath = "";

    public AgInstaller(String base64PropStr) throws Exception {
        // Each backslash is doubled before it goes into the file, so C:\ag is written as C:\\ag;
        // the jre.home line below uses the same doubled separator.
        systemPath = CommonUtils.getCurrentFileParentPath.get().replace("\\", "\\\\");
        init(base64PropStr);
    }

    private AgInstaller init(String base64PropStr) throws Exception {
        AGServerDetails installProps = AGServerDetails.parseConfigurationString(base64PropStr);

        // The path is checked only after the string is parsed, so a parse failure is reported
        // before a missing path.
        if (CommonUtils.isEmptyString.test(systemPath)) {
            throw new RuntimeException("Unable to set system path");
        }

        updatePropsFile(installProps);

        // The reload has to come after the file is written, or the hooks and the registration
        // would read the old settings.
        ConfigurationProperties.reload();

        AgLifeCycleHook.onInstall(installProps);

        integrateWithServer(installProps);

        return this;
    }

    /**
     * Updates the configuration.properties file with the given properties.
     * The file path is determined based on the system path and "conf" directory.
     * If the file already exists, it will be deleted and recreated.
     * The method writes the contents of the configuration.properties file based on the
     * provided properties and overwrites any existing content.
     *
     * @param installProps the properties to be updated in the configuration.properties file
     * @throws Exception if an error occurs while updating the properties file
     */
    public void updatePropsFile(AGServerDetails installProps) throws Exception {
        File confPropFile = new File(systemPath + File.separator + "conf" + File.separator + "configuration.properties");

        // The file is deleted and recreated, so no earlier keys are kept.
        if (confPropFile.exists()) {
            confPropFile.delete();
        }
        confPropFile.createNewFile();

        StringBuilder builder = new StringBuilder();
        builder.append("server.home=").append(systemPath).append("\n");
        builder.append("app.home=").append(systemPath).append("\n");
        builder.append("jre.home=").append(systemPath).append("\\\\").append("jre").append("\n");

        builder.append("remote.transport.socket.path=").append(installProps.wssPath()).append("\n");
        builder.append("remote.transport.http.path=").append(installProps.httpPath()).append("\n");

        // Each URL must be host:port with at least one colon; for example, host1:8443 gives
        // ["host1","8443"]. Without a colon, index 1 does not exist.
        String[] prmHttpURL  = installProps.remotePrimaryHostHttpUrl().split(":");
        String[] prmWssURL = installProps.remotePrimaryHostWssUrl().split(":");

        // adding port information if present
        AGServerDetails serverDetails = new AGServerDetails();
        // In installer UI mode, a blank UI hostname or a null UI http port falls back to the value
        // parsed from the URL.
        if (AppGatewayStarter.fromInstallerUI) {
            serverDetails = AGInstallerGUI.getDetails();
            builder.append("remote.server.primary.hostname=").append(serverDetails.hostName().trim().isEmpty() ?
                    prmHttpURL[0] : serverDetails.hostName()).append("\n");
            builder.append("remote.server.primary.port.http=").append(serverDetails.getHttpPort() == null ?
                    prmHttpURL[1] : serverDetails.getHttpPort()).append("\n");
        } else {
            builder.append("remote.server.primary.hostname=").append(prmHttpURL[0]).append("\n");
            builder.append("remote.server.primary.port.http=").append(prmHttpURL[1]).append("\n");
        }
        // A separate wss hostname key is written only when it differs from the http host.
        if (!prmWssURL[0].equals(prmHttpURL[0])) {
            builder.append("remote.server.primary.hostname.wss=").append(prmWssURL[0]).append("\n");
        }
        // This line runs in both modes and reads getWssport from either the UI details or the
        // freshly constructed AGServerDetails.
        builder.append("remote.server.primary.port.wss=").append(serverDetails.getWssport() == null ?
                prmWssURL[1] : serverDetails.getWssport()).append("\n");

        if (!Validators.isEmptyString.test(installProps.getGatewayUniqueIdentifier())) {
            builder.append("remote.server.uniqueid=").append(installProps.getGatewayUniqueIdentifier()).append("\n");
        }

        // adding secondary server informations if present
        String[] secHttpURL;
        // iter numbers the keys from 1, and cc indexes the wss list that runs in parallel with the
        // http list.
        int iter = 1, cc = 0;
        String[] secWssURL;

        // The wss and http lists are paired by position, so the wss list needs at least as many
        // entries as the http list. For example, with "h1:80,h2:81", keys .1 and .2 are written.
        String[] secondaryWssUrls = installProps.remoteSecondaryHostWssUrls().split(",");
        String[] secondaryHttpUrls = installProps.remoteSecondaryHostHttpUrls().split(",");
        for (String urlString: secondaryHttpUrls) {
            // An empty element ends the loop; an empty list splits to [""], so no secondary keys
            // are written.
            if (Validators.isEmptyString.test(urlString)) {
                break;
            }

            secHttpURL = urlString.split(":");
            secWssURL = secondaryWssUrls[cc].split(":");

            builder.append("remote.server.secondary.hostname.").append(iter).append("=").append(secHttpURL[0]).append("\n");
            builder.append("remote.server.secondary.port.http.").append(iter).append("=").append(secHttpURL[1]).append("\n");

            if (!secWssURL[0].equals(secHttpURL[0])) {
                builder.append("remote.server.secondary.hostname.wss.").append(iter).append("=").append(secWssURL[0]).append("\n");
            }
            builder.append("remote.server.secondary.port.wss.").append(iter).append("=").append(secWssURL[1]).append("\n");

            cc++;
            iter++;
        }

        // Passing false truncates the file, and the content is written as UTF-8.
        try (FileOutputStream writeStream = new FileOutputStream(confPropFile, false)) {
            writeStream.write(builder.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    public void integrateWithServer(AGServerDetails installProps) throws Exception {
        // register this AG server through the auth provider
        AgAuthProvider.getInstance().onInstall(installProps);
    }

    /**
     * Each call builds a new installer and does the whole installation again.
     */
    public static AgInstaller getInstance(String base64PropStr) throws Exception {
        return new AgInstaller(base64PropStr);
    }

}
