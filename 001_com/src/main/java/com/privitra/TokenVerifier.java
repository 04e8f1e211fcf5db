/*
 * Checks an authentication token against the configured verifier, which is either an HTTP(S) URL
 * or a command line. For a URL the token is sent in a GET request; for a command the token becomes
 * an argument and the process exit status decides. Either way the token is accepted only when the
 * HTTP status or the exit code equals the configured success code, and any I/O failure counts as a
 * rejection.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.tools.ExeRunner;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class TokenVerifier {

    private static final Logger logger = Logger.getLogger("com.privitra.websocket.handler.AuthToken");
    public static boolean checkAuthToken(String authToken,String sessionId) {
        final Config config = Config.getInstance();
        final String authTokenExec = config.getAuthTokenExec();
        // Without a configured verifier every token is rejected.
        if(authTokenExec == null) {
            logger.severe("uthToken.exec is null");
            return false;

        }
        final int successCode = config.getAuthTokenSucessCode();
        final String execToLowerCase = authTokenExec.toLowerCase();
        if(execToLowerCase.startsWith("http://") || execToLowerCase.startsWith("https://")){
            return checkAuthTokenHttp(authToken,authTokenExec,sessionId,successCode);
        }else{
            // A token containing spaces is wrapped in double quotes before it is placed in the
            // arguments.
            if(authToken.indexOf(" ") != -1)authToken = "\""+authToken+"\"";
            String [] exeParts = authTokenExec.split(" ");
            int cmdIndex = 0;
            boolean hasParamReplaced = false;
            // replace every "%1" argument (not the executable) with the token
            for(final int len = exeParts.length;++cmdIndex < len;) {
                if("%1".equals(exeParts[cmdIndex])) {
                    exeParts[cmdIndex] = authToken;
                    hasParamReplaced = true;
                }
            }
            // Without a %1 placeholder the token is appended as the last argument, e.g. "check -v"
            // becomes check, -v, token.
            if(hasParamReplaced == false) {
                final int partCount = exeParts.length;
                final String [] validExeParts = new String[partCount+1];
                System.arraycopy(exeParts,0,validExeParts,0,partCount);
                validExeParts[partCount] = authToken;
                exeParts = validExeParts;

            }

            // The process runs in the executable's directory, or in the current directory when the
            // path has no separator.
            int i = exeParts[0].lastIndexOf('\\');
            if( i == -1){
                i = exeParts[0].lastIndexOf('/');
            }
            File workingDir = null;
            if(i == -1) {
                workingDir = new File(".");

            } else {
                workingDir = new File(exeParts[0].substring(0,i+1));
            }
            final ExeRunner exe = new ExeRunner(exeParts,null, workingDir,null);
            try {
                // Only an exit status equal to the success code accepts the token; other codes and
                // I/O errors reject it.
                if(exe.doExecReturnExitStatus() == successCode) {
                    return true;
                }
            } catch (IOException ex) {

               logger.log(Level.SEVERE,"Ssession:"+sessionId,ex);
            }
            return false;
        }
    }

    private static boolean checkAuthTokenHttp(String authToken, final String authTokenUrl, String sessionId, int successCode) {
        try {
            String url = null;
            final String encodedToken = URLEncoder.encode(authToken, "UTF-8");
            // Every %1 is replaced by the URL-encoded token; without one the token is appended, so
            // a prefix ending in ?t= with the token "a b" gives ?t=a+b.
            if(authTokenUrl.indexOf("%1") != -1){
                url = authTokenUrl.replace("%1", encodedToken);
            }else{
                url = authTokenUrl + encodedToken;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            // Connecting and reading each time out after 5 seconds, and a timeout rejects the
            // token like any other I/O error.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if(successCode == connection.getResponseCode()){
                return true;
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE,"Session:"+sessionId,e);
        }

        return false;
    }
}
