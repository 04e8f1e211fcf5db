/*
 * Holds one OAuth2 provider's settings and tracks the state values it has issued. getRequestURI
 * builds the authorization URL and puts a fresh random state into the shared concurrent map with
 * its creation time. isValidSession later checks that a returned state is known and under one hour
 * old. removeSession drops one entry and clean drops every expired one; otherwise expired entries
 * stay in the map.
 */
package com.privitra.gateway.oauth2;

import com.privitra.http.HttpTool;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Provider {
    public String name;
    public String request_uri;
    public String client_id;
    public String access_token_uri;
    public String client_secret;
    public String redirect_uri;
    public String scope;
    public String profile_uri;
    public String auth_uri;
    /**
     * Transient, so Gson neither fills nor writes it when provider settings are read from JSON;
     * the field initializer still gives each instance an empty map.
     */
    private transient Map<String, Session> sessions = new ConcurrentHashMap<>();
    private static final Logger logger = Logger.getLogger(Provider.class.getName());
    public static final String STATE = "state";
    /**
     * One hour in milliseconds, 3,600,000, compared against differences of
     * System.currentTimeMillis values.
     */
    public static final int EXPIRY_TIME = 3600*1000;
        
    public String getRequestURI() {
        StringBuilder sb = new StringBuilder();
        sb.append(request_uri);
        if (request_uri.indexOf('?')<0) {
            sb.append('?');            
        }
        else {
            if (request_uri.charAt(request_uri.length()-1)!='&') {
                sb.append('&');
            }
        }
        sb.append("client_id=");
        sb.append(client_id);
        sb.append("&response_type=code");
        sb.append("&scope=");
        sb.append(HttpTool.encode(scope));
        sb.append("&redirect_uri=");
        sb.append(redirect_uri);
        sb.append("&state=");
        // The state sent out is the UUID followed by "%40" and the provider name, but only the
        // bare UUID is stored, so isValidSession and removeSession must be given it without that
        // suffix.
        String state = UUID.randomUUID().toString();
        sb.append(state);
        sb.append("%40");
        sb.append(name);

        sessions.put(state, new Session());

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Create session for oauth "+state);
        }

        return sb.toString();
    }

    public String getProfileURI(String accessToken) {
        if (this.profile_uri==null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(this.profile_uri);
        if (profile_uri.indexOf('?')<0) {
            sb.append('?');            
        }
        else {
            if (profile_uri.charAt(profile_uri.length()-1)!='&') {
                sb.append('&');
            }
        }

        // With a null token the result ends at the '?' or '&' separator.
        if (accessToken != null) {
            sb.append("access_token=");
            sb.append(accessToken);
        }

        return sb.toString();
    }

    public boolean isValidSession(String state) {
        Session session = sessions.get(state);
        if (session==null) {
            logger.severe("Invalid OAuth session id "+state);
            return false;
        }

        if (session.isValid()) {
            return true;
        }
        else {
            logger.severe("OAuth session "+state+" expired");
            return false;
        }
    }

    public void removeSession(String state) {
        sessions.remove(state);
    }

    class Session {
        long startTime = System.currentTimeMillis();

        boolean isValid() {
            return ((System.currentTimeMillis() - startTime)<EXPIRY_TIME);
        }
    }

    public void clean() {
        Iterator<Map.Entry<String, Session>> it = sessions.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<String, Session> entry = it.next();
            if(!entry.getValue().isValid()){
                it.remove();
            }
        }
    }
}
