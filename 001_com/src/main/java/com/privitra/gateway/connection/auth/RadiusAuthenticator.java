/*
 * Authenticates a user against a RADIUS server through the TinyRadius client and supports
 * challenge-response rounds. An Access-Challenge answer becomes a PENDING or OTP_REQ response
 * carrying the server's State attribute. sendOneTimePassword then resends the stored username and
 * secret with the one-time password as the password and that State attached. A new client is built
 * for each request from the option's ports, retry count and timeout, and is closed after the
 * exchange.
 */
package com.privitra.gateway.connection.auth;

import com.data2act.tinyradius.attribute.RadiusAttribute;
import com.data2act.tinyradius.packet.AccessRequest;
import com.data2act.tinyradius.packet.RadiusPacket;
import com.data2act.tinyradius.util.RadiusClient;
import com.data2act.tinyradius.util.RadiusException;
import com.privitra.auth.AuthInterface;
import com.privitra.auth.AuthResponse;
import com.privitra.auth.AuthResponse.ResponseType;
import com.privitra.gateway.connection.RadiusOption;
import com.privitra.gateway.connection.User;
import com.privitra.proxy.EnvArg;

import java.io.IOException;
import java.net.SocketException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RadiusAuthenticator implements AuthInterface {
    private String server;
    private RadiusOption option;
    private EnvArg[] envArgs;

    private static final Logger logger = Logger.getLogger(RadiusAuthenticator.class.getName());

    public RadiusAuthenticator(String server, RadiusOption option) {
        this.server = server;
        this.option = option;
    }

    @Override
    public AuthResponse request(String username, String password, String secret, String oneTimePassword, AuthResponse lastResponse)
                    throws IOException {
        if (envArgs != null) {
            if (logger.isLoggable(Level.FINE))
                logger.fine("Apply Radius env args:" + Arrays.toString(envArgs));

            User user = AuthInterface.applyEnvArgs(username, password, oneTimePassword, envArgs);
            if (user.name != null)
                username = user.name;
            if (user.password != null)
                password = user.password;
            if (user.token != null)
                oneTimePassword = user.token;
        }

        // A non-empty secret argument overrides option.sharedSecret as the RADIUS shared secret.
        RadiusClient rc = createRadiusClient(secret);
        logger.info("Radius authentication, user:" + username + "@" + server);

        String protocol = option.authProtocol;
        // With no configured protocol, PAP is used.
        if (protocol == null)
            protocol = "pap";

        AccessRequest req = new AccessRequest(username, password);
        req.setAuthProtocol(protocol);
        // On a follow-up round, echoing the State from the previous challenge lets the server tie
        // this request to that challenge.
        if (lastResponse != null) {
            RadiusAttribute state = (RadiusAttribute) lastResponse.getState();
            if (state != null)
                req.addAttribute(state); // set last challenge state
        }

        RadiusPacket ap;
        try {
            // The finally block closes the client whether authenticate returns or throws. A
            // RadiusException is wrapped, so callers only ever see IOException.
            ap = rc.authenticate(req);
        } catch (RadiusException e) {
            throw new IOException(e);
        } finally {
            rc.close();
        }

        int code = ap.getPacketType();
        AuthResponse resp;
        if (code == 11) { // Access-Challenge
            String reply = ap.getReplyMessage();
            if (reply != null)
                logger.fine("Radius reply msg:" + reply);
            RadiusAttribute rc_attr = ap.getAttribute("State");
            ResponseType resp_code = ResponseType.PENDING;
            // requireOTP decides how a challenge is reported: OTP_REQ asks the caller for a
            // one-time password, and PENDING is used otherwise.
            if (option.requireOTP)
                resp_code = ResponseType.OTP_REQ;
            resp = new AuthResponse(resp_code);
            resp.setState(rc_attr);
            resp.setMessage(reply);

            logger.fine("Challenge state:" + rc_attr.getAttributeValue());
        } else {
            // 2 is Access-Accept
            ResponseType resp_code = code == 2 ? ResponseType.ACCEPTED : ResponseType.DENIED;
            resp = new AuthResponse(resp_code);
        }

        // Username and secret are kept on every response, so sendOneTimePassword can build the
        // next request from the response alone.
        resp.setUsername(username);
        resp.setSecret(secret);

        if (logger.isLoggable(Level.FINE))
            logger.fine("Radius authentication result for user:" + username + "@" + server + " is " + resp.getType());
        return resp;
    }

    private RadiusClient createRadiusClient(String pwd) {
        if (pwd == null || pwd.length() <= 0)
            pwd = option.sharedSecret;

        RadiusClient rc = new RadiusClient(server, pwd);
        rc.setAuthPort(option.authPort);
        rc.setAcctPort(option.acctPort);
        rc.setRetryCount(option.retryCount);

        try {
            // If setting the timeout fails, the stack trace is printed and the client is still
            // returned without this timeout applied.
            rc.setSocketTimeout(option.timeout);
        } catch (SocketException e) {
            e.printStackTrace();
        }

        return rc;
    }

    @Override
    public AuthResponse sendOneTimePassword(String oneTimePassword, AuthResponse lastResponse) throws IOException {

        // lastResponse must be non-null and come from request. For example, after a challenge for
        // user u with secret s, this calls request(u, otp, s, null, lastResponse), so the one-time
        // password travels as the RADIUS password along with the saved State.
        return request(lastResponse.getUsername(), oneTimePassword, lastResponse.getSecret(), null, lastResponse);
    }

    @Override
    public void setEnvArg(EnvArg[] envArgs) {
        this.envArgs = envArgs;

    }

    @Override
    public boolean isDomainAuthenticator() {
        // Unlike the directory authenticators, this is not a domain authenticator and does not
        // pass credentials on.
        return false;
    }

    @Override
    public boolean transferCredential() {
        return false;
    }

}
