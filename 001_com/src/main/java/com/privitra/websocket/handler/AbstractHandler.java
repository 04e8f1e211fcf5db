/*
 * Base for websocket handlers that turns the request path into a property map and then runs a one-
 * or two-step handshake. onHandShake parses the query, notifies the ProtocolListener, and either
 * calls handshake at once or, when _METHOD is "post", sends the "00" request and waits.
 * onTextReceived then routes text to preHandshake until a "00" reply supplies the extra
 * parameters, after which all text goes to the subclass's onText. handshake calls the subclass's
 * processHandShake and then the listener's afterHandshake. setOutput, and setHeader or
 * setExtraProperties if used, must run before onHandShake because parsing and replies read them.
 */
package com.privitra.websocket.handler;

import com.privitra.AbstractProtocol;
import com.privitra.ProtocolManager;
import com.privitra.http.HttpTool;
import com.privitra.http.RequestHeader;
import com.privitra.protocol.ProtocolListener;
import com.privitra.tools.Base64;
import com.privitra.websocket.Message;
import com.privitra.websocket.OutputInterface;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractHandler implements HandlerInterface
{
	public static final String CTRL_REQ_PARAMS = "00";
	/**
	 * Must be set through setOutput before onHandShake; requestParams and sendError write to it,
	 * and exit closes it.
	 */
	protected OutputInterface out;
	protected long startTime;
	protected String sessionId;
	protected ProtocolListener protocolListener;
	protected final static char WARGIN_TAG = 'W';
	protected final static char INFO_TAG = 'I';
	/**
	 * properties receives the parsed query, any extra properties and the pre-handshake reply;
	 * clientProperties only gets a copy of the query and header taken before the extras and the
	 * reply are merged.
	 */
	protected Map<String, String> properties;
	protected Map<String, String> clientProperties = new HashMap<String, String>();

	private final static String PARAM_USE_SSL = "useSSL";

	private final static String PARAM_GATEWAY = "gateway";
	/**
	 * Request parameter holding the method; when it is "post" the client parameters are requested after the handshake.
	 **/
	private final static String METHOD = "_METHOD";
	/**
	 * if "post"
	 **/
	private final static String METHOD_POST = "post";

	/**
	 * True while waiting for the client-parameter reply; it makes onTextReceived send incoming
	 * text to preHandshake instead of onText.
	 */
	private boolean onPreHandshake;

	/**
	 * Path before the '?', kept for the deferred handshake call; for "/auth?user=x" it is "/auth".
	 */
	private String action = null;

	private static final int CLIENT_PARAMS_RSP = 0x00;

	protected static final int CLIENT_CLOSE = 0x85;

	public String userIp;

	public String userAgent;

	public String userRandom;

	protected RequestHeader header;
	private String extraProperties;

	private static final Logger logger = Logger.getLogger(AbstractHandler.class.getName());

	public void setProtocolListener(ProtocolListener listener)
	{
		this.protocolListener = listener;
	}

	public void exit()
	{
		out.close(null, null);
	}

	/**
	 * set underlying output stream for session
	 * 
	 * @param out
	 */
	public final void setOutput(OutputInterface out)
	{
		this.out = out;
	}

	/**
	 * Parses the request path into properties and either completes the handshake or requests the client parameters.
	 * 
	 * @param path
	 * @param protocol
	 * @param ip
	 * @throws Exception
	 */
	public final void onHandShake(String path, String protocol, String ip) throws Exception
	{
		this.startTime = System.currentTimeMillis();
		int u = path.indexOf('?');
		action = u != -1 ? path.substring(0, u) : path;
		this.properties = HttpTool.queryToMap(path);
		// The raw header is stored as a property only if setHeader ran earlier.
		if (header != null)
		{
			this.properties.put("__httpHeader", header.toString());
		}
		clientProperties.putAll(properties);
		// The listener runs after the query is parsed but before __ip and _METHOD are read from
		// the properties.
		if (protocolListener != null)
		{
			protocolListener.beforeHandshake(this);
		}
		this.userIp = properties.get("__ip");
		boolean isPost = METHOD_POST.equals(properties.get(METHOD));
		if (logger.isLoggable(Level.FINEST))
		{
			logger.finest(new StringBuilder("starting handler, path=").append(ProtocolManager.maskPassword(path))
					.append(" protocol").append(protocol).append(" isPost:").append(isPost).toString());
		}
		this.onPreHandshake = isPost;
		// Extra properties are merged after the copy into clientProperties, so they reach
		// processHandShake but not clientProperties.
		if (this.extraProperties != null)
		{
			HttpTool.queryToMap(extraProperties, this.properties);
		}
		if (!isPost)
		{
			handshake(action, properties);
		}
		else
		{
			requestParams();
		}
	}

	public long getStartTime()
	{
		return startTime;
	}

	public String getUserRandom()
	{
		return userRandom;
	}

	public void setSessionId(String id)
	{
		this.sessionId = id;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	/**
	 * Processes the handshake and then notifies the {@link ProtocolListener}.
	 * 
	 * @param action
	 * @param params
	 * @throws Exception
	 */
	protected void handshake(String action, Map<String, String> params) throws Exception
	{
		processHandShake(action, params);
		fireHandshakeListener(action, params);
	}

	public abstract void processHandShake(String action, Map<String, String> params) throws Exception;

	public String toJson()
	{
		return "{}";
	}

	protected void sendError(int error) throws IOException
	{
		sendError(error, null, null);
	}

	protected void sendError(int error, String msg) throws IOException
	{
		sendError(error, msg, null);
	}

	/**
	 * The error goes out as JSON and then exit closes the output, so the connection ends after any
	 * sendError.
	 */
	protected void sendError(int error, String msg, String callback) throws IOException
	{
		out.send(new Message(Message.TYPE_ERROR, error, msg, callback).toJSON());
		exit();
	}

	public void onClientDisconnected()
	{
	}

	/**
	 * Matches only the lowercase strings "on" and "true", unlike the case-insensitive
	 * AbstractParameter.isTrue.
	 */
	protected final static boolean isTrue(String value)
	{
		if (value != null && (value.equals("on") || value.equals("true")))
		{
			return true;
		}
		return false;
	}

	private void requestParams() throws IOException
	{
		// Sending WS request parameter
		String actionStr = CTRL_REQ_PARAMS;
		out.send(actionStr);
	}

	private void preHandshake(String message) throws Exception
	{
		// The first two characters are a hex command code; text shorter than two characters or not
		// hex throws and the exception propagates. Only 00 is handled: "00user=a&x=1" merges user
		// and x into properties and runs the handshake, while any other code leaves the handler
		// still waiting.
		String commandStr = message.substring(0, 2); // decode command
		int command = Integer.parseInt(commandStr, 16);
		switch (command)
		{
			case CLIENT_PARAMS_RSP :
				// Client response to request client params
				HttpTool.queryToMap(message.substring(2), properties, true);
				onPreHandshake = false;
				handshake(action, properties);
				break;
			default :
				// unknown command, ignored.
		}
	}

	/**
	 * Fire the {@link ProtocolListener} event.
	 * 
	 * @param action
	 * @param params
	 * @throws Exception
	 */
	private final void fireHandshakeListener(String action, Map<String, String> params) throws Exception
	{
		if (protocolListener != null)
		{
			protocolListener.afterHandshake(this);
		}
	}

	public final void onTextReceived(String message) throws Exception
	{
		if (onPreHandshake)
		{
			preHandshake(message);
		}
		else
		{
			onText(message);
		}
	}

	public abstract void onText(String message) throws Exception;

	public void showMessage(Message message) throws IOException
	{

	}

	public void showMessage(String message) throws IOException
	{

	}

	public void setHeader(RequestHeader header)
	{
		this.header = header;
	}

	public RequestHeader getHeader()
	{
		return this.header;
	}

	public void setExtraProperties(String p)
	{
		this.extraProperties = p;
	}

	/**
	 * parse Basic Authorization header or cookie, return user,pwd or null.
	 * 
	 * @param header
	 * @return
	 */
	public static String[] parseCredentials(RequestHeader header)
	{
		// The Authorization header takes priority; the __SV_TOKEN_A cookie is tried only when that
		// header is absent.
		String basic = header.getHeader("Authorization");
		if (basic == null)
		{
			// try cookie.
			String cookie = header.getCookie();
			if (cookie != null)
			{

				// lastIndexOf picks the last occurrence if the cookie repeats, and 13 is the
				// length of "__SV_TOKEN_A=", so b points at the value, which runs to the next ';'
				// or the end.
				int i = cookie.lastIndexOf("__SV_TOKEN_A=");
				if (i != -1)
				{
					int b = i + 13;
					int e = cookie.indexOf(";", b);
					if (e == -1)
					{
						e = cookie.length();
					}
					String t = cookie.substring(b, e);
					// A value that fails to decode or decrypt is swallowed, leaving basic null so
					// the method returns null.
					try
					{
						basic = AbstractProtocol.decryptText(HttpTool.decode(t));
					}
					catch (Throwable x)
					{
					}
				}
			}
		}
		if (basic == null)
		{
			return null;
		}
		int i;
		// Text after "Basic " is Base64-decoded and split at the first ':', so "u:p:q" gives ["u",
		// "p:q"]. With no colon, or a colon at position 0, a two-element array with both entries
		// null is still returned.
		if ((i = basic.indexOf("Basic ")) != -1)
		{
			String[] c = new String[2];
			String encodedUserPassword = basic.substring(i + 6);
			String usernameAndPassword = new String(Base64.decode(encodedUserPassword));
			int p = usernameAndPassword.indexOf(":");

			if (p > 0)
			{

				c[0] = usernameAndPassword.substring(0, p);
				c[1] = usernameAndPassword.substring(p + 1);
			}
			return c;
		}
		return null;
	}
}
