/*
 * Authenticates users against a RADIUS server described by a DataSource, building a tinyradius
 * client for each call. getUserByName with a password runs the whole exchange as one blocking
 * call, looping over Access-Challenge replies and echoing the State attribute each time. request
 * and sendOneTimePassword instead run one step at a time and carry that state inside an
 * AuthResponse. Authenticated users are cached User objects that receive the full server list on
 * their first login, and replacing the user list is not supported.
 */
package com.privitra.gateway.connection;

import com.data2act.tinyradius.attribute.RadiusAttribute;
import com.data2act.tinyradius.packet.AccessRequest;
import com.data2act.tinyradius.packet.RadiusPacket;
import com.data2act.tinyradius.util.RadiusClient;
import com.data2act.tinyradius.util.RadiusException;
import com.privitra.auth.AuthInterface;
import com.privitra.auth.AuthResponse;
import com.privitra.websocket.handler.HandlerInterface;

import java.io.IOException;
import java.net.SocketException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RaidusUserList implements AuthInterface, UserListEnhInterface
{
    private static final String AUTH_PORT = "authenticationPort";
    private static final String ACCOUNTING_PORT = "accountingPort";
    public static final String SHARED_SECRET = "sharedSecret";
    public static final String AUTH_PROTOCOL = "authProtocol";
    public static final String TIME_OUT = "timeout";
    public static final String RETRY_COUNT = "retryCount";
    public static final String REQUIRE_OTP = "requireOTP";

    private String domainServer;
    private String sharedSecret;
    private String authProtocol;
    private int authPort = 1812;
    private int acctPort = 1813;
    /**
     * Holds one User per name, reused across logins so the password and servers persist between
     * calls.
     */
    private Map<String, User> users = new ConcurrentHashMap<String, User>();
    /**
     * Milliseconds; the timeout property is given in seconds, so "30" becomes 30000.
     */
    private int timeout = 60000;
    private int retryCount = 3;
    private boolean requireOTP;

    private java.util.logging.Logger logger = Logger.getLogger(RaidusUserList.class.getName());

    /**
     * Defaults to false, unlike LDAPUserList; only the transferCredential property turns it on.
     */
    private boolean transferCredential;

    public RaidusUserList(DataSource raidus)
    {
        Map<String, String> p = raidus.properties;
        this.domainServer = p.get(DataSource.SERVER);
        this.sharedSecret = p.get(SHARED_SECRET);
        this.authProtocol = p.get(AUTH_PROTOCOL);
        // auth port
        String port = p.get(DataSource.PORT);
        // The generic port key wins over authenticationPort, and with neither present 1812 stays.
        // Non-numeric port, timeout or retry values make the constructor throw
        // NumberFormatException.
        if (port == null)
            port = p.get(AUTH_PORT);
        if (port != null)
            this.authPort = Integer.parseInt(port, 10);
        // accounting port
        port = p.get(ACCOUNTING_PORT);
        if (port != null)
            this.acctPort = Integer.parseInt(port, 10);
        // timeout in seconds
        String s = p.get(TIME_OUT);
        if (s != null)
            timeout = Integer.parseInt(s) * 1000;
        // retryCount
        s = p.get(RETRY_COUNT);
        if (s != null)
            retryCount = Integer.parseInt(s);
        // requireOTP
        s = p.get(REQUIRE_OTP);
        if (s != null)
            requireOTP = Boolean.parseBoolean(s);

        String transferCredentialStr = p.get(DataSource.TRANSFER_CREDENTIAL);
        if (transferCredentialStr != null)
            this.transferCredential = Boolean.parseBoolean(transferCredentialStr);
    }

    @Override
    public User getUserByName(String username)
    {
        User user = users.get(username);
        if (user == null)
        {
            user = new User();
            user.name = username;
            user.isDomainUser = true;
            user.domainServer = domainServer;
            user.transferCredential = this.transferCredential;
            users.put(username, user);
        }
        return user;
    }

    @Override
    public User getUserByName(String username, String password)
    {
        return getUserByName(username, password, sharedSecret, null);
    }

    @Override
    public User getUserByName(String username, String password, String secret, HandlerInterface handler)
    {
        // A non-empty secret overrides the configured shared secret for this call only.
        RadiusClient client = createRadiusClient(secret);
        boolean authenticated = false;
        User user = null;
        try
        {
            logger.info("Radius authentication, user:" + username + "@" + domainServer);
            if (this.authProtocol == null)
            {
                // The PAP default is written to the field, so later calls keep using it.
                this.authProtocol = AccessRequest.AUTH_PAP;
            }
            RadiusAttribute ra = null;
            String lastMessage = null;
            // send authentication request to radius client
            for (int i = 0; i < 20; i++)
            {
                AccessRequest accessRequest = new AccessRequest(username, password);
                accessRequest.setAuthProtocol(authProtocol);
                // From the second request on, the State from the previous challenge is sent back
                // so the server can link the replies.
                if (ra!=null)
                    accessRequest.addAttribute(ra);
                RadiusPacket response = client.authenticate(accessRequest);
                int packetType = response.getPacketType();
                if (packetType == RadiusPacket.ACCESS_CHALLENGE)
                {
                    String replyMessage = response.getReplyMessage();
                    if (replyMessage != null)
                    {
                        logger.fine("Radius reply msg:" + replyMessage);
                        // A message is shown only when it differs from the previous one, so a
                        // repeated prompt does not reappear.
                        if (handler != null&&!replyMessage.equals(lastMessage))
                            handler.showMessage(replyMessage);
                    }
                    lastMessage=replyMessage;
                    // wait before next request
                    Thread.sleep(i == 0 ? 10000 : 3000);
                    ra = response.getAttribute("State");
                    // A challenge without State leaves ra null, and the resulting exception is
                    // caught below as a failed login.
                    String state = ra.getAttributeValue();
                    logger.fine("Challenge state:" + state);
                    continue;
                }
                // Any reply other than a challenge ends the loop, and only Access-Accept
                // authenticates.
                authenticated = packetType == RadiusPacket.ACCESS_ACCEPT;
                break;
            }
        } catch (Exception e)
        {
            // Network, protocol and interrupt errors are only logged, and they count as a failed
            // login.
            logger.log(Level.SEVERE, e.getMessage(), e);
        } finally
        {
            // The client built for this call is closed here on every path.
            client.close();
        }
        if (authenticated)
        {
            user = getUserByName(username);
            user.password = password;
            // An existing server list is kept; otherwise the user gets every configured server.
            if (user.servers == null)
                user.servers = (((ServerListEnhInterface) UserDataManager.getServerList()).getAllServers(null));
        }
        return user;
    }

    @Override
    public boolean hasUsers()
    {
        return true;
    }

    @Override
    public void update(UserListInterface ul)
    {
        throw new RuntimeException("Not supported");
    }

    @Override
    public void onLogin(User user)
    {
    }

    /**
     * Runs one step of a staged login, where sendReq, when given, is the previous challenge result
     * whose State is echoed. A challenge yields OTP_REQ when requireOTP is set and PENDING
     * otherwise, carrying the State and the reply message; any other reply gives ACCEPTED for
     * Access-Accept and DENIED for anything else. The username and secret are stored in the result
     * so the next step can reuse them.
     */
    @Override
    public AuthResponse request(String username, String password, String secret, AuthResponse sendReq) throws IOException
    {
        RadiusClient client = createRadiusClient(secret);
        logger.info("Radius authentication, user:" + username + "@" + domainServer);
        if (this.authProtocol == null)
        {
            this.authProtocol = AccessRequest.AUTH_PAP;
        }
        AuthResponse resp;
        // send authentication request to radius client
        AccessRequest accessRequest = new AccessRequest(username, password);
        accessRequest.setAuthProtocol(authProtocol);
        if (sendReq != null)
            accessRequest.addAttribute((RadiusAttribute) sendReq.getState());
        RadiusPacket response;
        try
        {
            response = client.authenticate(accessRequest);
        } catch (RadiusException e)
        {
            // Protocol errors become IOException, and the client is closed either way.
            throw new IOException(e);
        } finally
        {
            client.close();
        }

        int packetType = response.getPacketType();
        if (packetType == RadiusPacket.ACCESS_CHALLENGE)
        {
            String replyMessage = response.getReplyMessage();
            if (replyMessage != null)
                logger.fine("Radius reply msg:" + replyMessage);
            RadiusAttribute state = response.getAttribute("State");
            AuthResponse.ResponseType type = this.requireOTP ? AuthResponse.ResponseType.OTP_REQ : AuthResponse.ResponseType.PENDING;
            resp = new AuthResponse(type);
            resp.setState(state);
            resp.setMessage(replyMessage);
            logger.fine("Challenge state:" + state.getAttributeValue());
        } 
        else
        {
            AuthResponse.ResponseType type = packetType == RadiusPacket.ACCESS_ACCEPT ? AuthResponse.ResponseType.ACCEPTED : AuthResponse.ResponseType.DENIED;
            resp = new AuthResponse(type);
        }
        resp.setUsername(username);
        resp.setSecret(secret);
        return resp;
    }

    /**
     * for one time password request
     */
    @Override
    public AuthResponse sendOneTimePassword(String password, AuthResponse resp) throws IOException
    {
        // Resends as the same user with the one-time password in place of the password, passing
        // resp so that its State reaches the server.
        return request(resp.getUsername(), password, resp.getSecret(), resp);
    }

    private RadiusClient createRadiusClient(String secret)
    {
        // A null or empty secret falls back to the configured sharedSecret.
        if (secret == null || secret.length() <= 0)
            secret = this.sharedSecret;
        RadiusClient client = new RadiusClient(domainServer, secret);
        client.setAuthPort(authPort);
        client.setAcctPort(acctPort);
        client.setRetryCount(retryCount);
        try
        {
            client.setSocketTimeout(timeout);
        } catch (SocketException e1)
        {
            // A failure to set the timeout is only printed, and the client is still returned and
            // used.
            e1.printStackTrace();
        }
        return client;
    }
}
