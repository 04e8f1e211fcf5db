/*
 * Connects a browser WebSocket client to a VNC (RFB) server session. processHandShake checks the
 * gateway configuration and the license, and builds a VncConfig from the handshake properties,
 * which a plugin, a symlink or the server list may change. It then sends the enabled feature mask
 * to the client and starts a VncRunner that owns the server stream. After that, text frames go
 * through processClientTextInput and binary frames through processClientBinaryInput; each
 * dispatches on a leading type code and forwards data to the runner or its stream. When
 * runner.sharePending is set, authentication frames take the credentials from the stored config
 * instead of from the client.
 */
package com.privitra.websocket.handler;

import com.privitra.DiffieHellman;
import com.privitra.KeyExchange;
import com.privitra.ResultHolder;
import com.privitra.VncDesCipher;
import com.privitra.FileStreamType;
import com.privitra.VncDataProcessor;
import com.privitra.VncRunner;
import com.privitra.VncSocketLayer;
import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientException;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.ServerListInterface;
import com.privitra.gateway.connection.SymLink;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.connection.VncOption;
import com.privitra.gateway.plugin.HandshakeInterface;
import com.privitra.gateway.plugin.ManagerInterface;
import com.privitra.license.License;
import com.privitra.recording.RecordingManager;
import com.privitra.tools.Base64;
import com.privitra.tools.DataUtil;
import com.privitra.tools.DateUtil;
import com.privitra.tools.JSON;
import com.privitra.tools.NumberUtil;
import com.privitra.tools.StringUtil;
import com.privitra.websocket.Message;
import com.privitra.websocket.general.Runner;
import com.privitra.websocket.vnc.VncConfig;
import com.privitra.websocket.vnc.VncParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VncHandler extends AbstractSessionHandler {
    /**
     * Holds the char code of '8', so it can be used as a case label in processCommand's switch on
     * the command's first character.
     */
    private static final int COMMAND_HISTORY = '8';
    
	/**
	 * Leading byte values of the binary frames that carry credentials for the three authentication
	 * schemes handled in processClientBinaryInput.
	 */
	private static final int CLIENT_VNC_AUTH = 32;
	private static final int CLIENT_NTLM_AUTH = 33;
	private static final int CLIENT_APPLE_AUTH = 34;
    private static final Logger logger = Logger.getLogger(VncHandler.class.getName());
	/**
	 * Assigned only at the end of a successful processHandShake; until then onText and
	 * onBinaryReceived pass null, which processClientTextInput tolerates by returning early.
	 */
	private VncRunner runner;

    protected VncDataProcessor dataProcess;
    boolean mouseDown=false;
    /**
     * Makes exit run super.exit at most once, even when it is reached from several paths: user
     * agent mismatch, client disconnect, or denied control transfer.
     */
    private boolean existed=false;
    
    protected VncConfig cfg;
	
	/**
	 * The license's arg2 is treated as a feature bitmask, and zero selects a built-in default
	 * mask. Each feature bit that is clear turns off the matching config option. The adjusted mask
	 * is sent to the client, and the method throws when the VNC bit 0x8000 is absent.
	 */
	protected void overrideConfigByLicense(License license) throws IOException, ClientException {
		//set up features
		int data = license.arg2;
		if (data == 0)
			data = 0xedff7f;
		if ((data & 0x2) == 0)
			cfg.mapClipboard = false;
		
		Config c = Config.getInstance();
		if ((data & 0x40) == 0)
			cfg.sessionRecord = 0;
		if ((data & 0x100) == 0)
			cfg.shadowing = false;
		// clear the recording flag when no recording warning is needed
		if ((data & 0x40) != 0 && (cfg.sessionRecord == 0 || !c.getRecWarning()))
			data ^= 0x40;
		
		// Clears bit 0x400 when the saved-session timeout is zero or negative.
		if ( Config.getInstance().getSavedSessionTimeout() <= 0) 
		    data &= ~0x400;
		
		// The license check runs after the config flags are adjusted, so cfg may already be
		// changed when this throws.
		if ((data & 0x8000) == 0) {
			logger.severe("VNC feature is not supported by the license");
			throw new ClientException("VNC is not supported.");
		}
		sendFeatuerInfo(data);
	}
    
    /**
     * Sends the mask as 4 little-endian bytes, Base64-encoded, behind the text message prefix
     * "3B"; for example, 0x8000 becomes the bytes 00 80 00 00.
     */
    private final void sendFeatuerInfo(int data) throws IOException {
        byte[] buf=new byte[4];
        DataUtil.setLittleEndian32(buf,0,data);
        out.send("3B"+Base64.encode(buf,0,4));
    }

    @Override
    public void processHandShake(String hostDomain, Map<String, String> prop)
            throws Exception {
    	//host and domain is not used yet.
    	Config c = Config.getInstance();
    	
        if (!c.isVNC())
        {
            logger.warning("VNC is disabled");
            throw new ClientException("VNC is disabled by Administrator");
        }
        
        License l = checkLicense();
        // A null license ends the handshake without an exception, and no runner is started.
        if (l == null)
        	return;
        
        // A client-supplied sessionRecord is dropped unless the gateway allows that parameter.
        if (prop.get("sessionRecord") != null &&
        		!c.hasSessionRecordParam())
        	prop.remove("sessionRecord");
        // These entries are added before the handshake plugin runs, so the plugin can see them.
        prop.put("_PARAM_SESSION_ID", getSessionId());
        prop.put("_PARAM_NUMERIC_ID", String.valueOf(this.numericId));
        
        ManagerInterface pm = c.getPluginManager();
        String pwd=prop.get("pwd");
        boolean share=isTrue(prop.get("share"));
        HandshakeInterface hs=null;
        // The plugin may return a different map, and every later lookup uses the map it returns.
        if (pm!=null && (hs=pm.getHandshakePlugin())!=null) {
        	prop=hs.onHandshake(prop);
        }
        

        cfg=new VncConfig();
        cfg.localBindAddr=this.header.getLocalBindAddr();
        VncParameter.toConfig(prop,cfg,c);
        String symlinkId=prop.get("symlink");
        // Without a symlink, the account is checked against the requested server; symlink-only
        // mode rejects such connections.
        if(symlinkId==null){
        	if (c.isSymlinkOnly())
        		throw new ClientException("Symlink connection only");
        	verifyUserAccount(prop,prop.get("server"));
        }
        
        if(symlinkId!=null) {
           SymLink symlink=UserDataManager.getSymLinkList().getSymLink(symlinkId);
            int code=0;
            // code stays 0 only for a valid symlink that has no password or whose password equals
            // the client's pwd.
            if (symlink==null || !symlink.isValid()) {
            	code=Information.ERROR_INVALID_SYMLINK;
            } else {
            	 if(symlink.getPassword()!=null && !symlink.getPassword().equals(prop.get("pwd")))
            		code=Information.ERROR_WRONG_SYMLINK_PWD;
               
            }
             if(code>0) {
                showMessage(new Message(Message.TYPE_ERROR,code,null));
                throw new Exception("code:"+code);
             }
             // The symlink's resource id replaces the server, and overrideConfig then resolves it
             // like any other server string.
             cfg.server=symlink.getResourceId();
        }
        // Credential transfer needs both the user's flag and the gateway's VNC transfer setting.
        boolean doTransfer=usr!=null && usr.isTransferCredential();
        if(doTransfer) {
        	doTransfer=c.isVncTransferCredential();
        }
       
        connectTo=overrideConfig(cfg);
       
        // This runs after overrideConfig, so the transferred account credentials replace any
        // values the server list's VncOption assigned.
        if(doTransfer) {
            cfg.username=usr.name;
            cfg.pwd=usr.getPassword();
        }
        overrideConfigByLicense(l);
        sendSessionInfo(false);
        // Binary frames are required: either the client declares them or out reports support for
        // them.
        boolean notSupportBinary=!isTrue(prop.get("binary"));
        if(notSupportBinary && out.supportBinary()) {
           notSupportBinary=false; 
        }
        if(notSupportBinary) {
            throw new ClientException("WebSocekt doesn't support binary data, please update your browser or use another one.");
        }
        dataProcess=new VncDataProcessor(this);
        // Because && binds tighter than ||, autoLogin is true on transfer or when the config
        // password is longer than 3 characters. Setting it as sharePending makes the auth frames
        // use the config credentials.
        boolean autoLogin=doTransfer || cfg.pwd!=null && cfg.pwd.length()>3;
        runner=new VncRunner(dataProcess,cfg);
        runner.setSessionId(getSessionId());
        runner.sharePending=autoLogin;
        runner.start();
    }
    
    /**
     * Returns null when there is no server list or no matching connection. A blocked server
     * produces an error message, closes the socket and throws. Otherwise the connection's server
     * and VNC options are written into cfg.
     */
    private Connection overrideConfig(VncConfig cfg) throws Exception {
    	
    	//get Connection form server string
        ServerListInterface sl=UserDataManager.getServerList();
        if(sl==null) return null;
        
        if(!sl.isAllowed(cfg.server)) {
            logger.warning("Access to "+cfg.server+" is blocked. @"+this.getSessionId());
            showMessage(new Message(Message.TYPE_ERROR,Information.ERROR_ACCESS_RIGHT,null));
            out.close(1,null);
            throw new Exception("code:"+Information.ERROR_ACCESS_RIGHT);
        }
        Connection conn=sl.getConnectionByIdOrServer(cfg.server);
        if(conn==null) return null;
        
        if(conn.server!=null) {
        	cfg.server=conn.server;
        }
        
        VncOption vnc=conn.vnc;
        if(vnc==null) return conn;
        StringUtil.equals(vnc.password, cfg.pwd, true);
        
        vnc.assignConfig(cfg);
        return conn;
    }
    
	@Override
	public void onText(String txt) throws Exception {
		VncRunner ts=this.runner;
		this.processClientTextInput(ts,txt);
	}

	@Override
	public void onBinaryReceived(byte[] data) throws Exception {
		VncRunner ts=this.runner;
		
		this.processClientBinaryInput(ts,data);
	}

	/**
	 * The first byte selects the frame type, and the payload normally starts at offset 1.
	 */
	protected void processClientBinaryInput(VncRunner vrunner, byte[] data) throws IOException {
		int type=0xFF&data[0];
		switch(type) {
		case 146:
			processClientControl(data,1);
			break;
		case 147:
			// Subtype 5 is handled as a mouse event. Subtype 4 is dropped in read-only mode, and
			// every other subtype is passed raw to the runner.
			if(data[1]==5) {
				processClientMouseEvent(data,1,vrunner);
			} else if (readOnly && data[1] == 4)
				break;
			else
				vrunner.onData(data, 1);
			break;
		case CLIENT_VNC_AUTH:
			if (vrunner.stream!=null)
			{
				// With stored credentials, the runner answers the server challenge itself and the
				// client's bytes are ignored.
				if (vrunner.sharePending)
				{
					vrunner.encryptChallenge();
					break;
				}
				// Otherwise the client's response, everything after the type byte, is written to
				// the server unchanged.
				vrunner.stream.writeRange(data, 1, data.length - 1);
			}
			break;
		case CLIENT_NTLM_AUTH:
		{
			VncRunner vnc = vrunner;
			int pos = 1;
			if (vnc.stream != null)
			{
				// Frame layout: three big-endian 64-bit values at offsets 1, 9 and 17, then a
				// 256-byte UTF-16LE user at offset 25 and a 64-byte UTF-16LE password at offset
				// 281.
				long dh_limit = DataUtil.getBigEndian64(data, pos); pos += 8;
				long dh_gen = DataUtil.getBigEndian64(data, pos); pos += 8;
				long dh_intKey = DataUtil.getBigEndian64(data, pos); pos += 8;

				String user;
				String pwd;
				if (vnc.sharePending)
				{
					user = vnc.config.username;
					pwd = vnc.config.pwd;
				} 
				else {
					try 
					{
						// 128 UTF-16 characters take 256 bytes, and 32 characters take 64 bytes.
						user = new String(data, pos, 128*2, "UTF-16LE"); pos += 128*2;
						pwd = new String(data, pos, 32*2, "UTF-16LE"); pos += 32*2;
					}
					catch(Exception ex)
					{
						VncRunner.logger.log(Level.SEVERE, ex.getMessage(), ex);
						throw new IOException(ex);
					}
				}				
				long key;
				try
				{
					DiffieHellman dh = new DiffieHellman(dh_limit, dh_gen);
					// The private key is drawn below limit. The local public key is written to the
					// server before the shared secret is computed from the peer's key.
					dh.privateKey = (long)(new SecureRandom().nextDouble() * dh.limit);
					dh.publicKey = DiffieHellman.modPow(dh.modulus, dh.privateKey, dh.generator);
					vnc.stream.writeAll(DiffieHellman.longToBytes(dh.publicKey));

					// A peer key not below limit is rejected and surfaces as an IOException.
					if (dh_intKey < dh.limit)
					{
						dh.sharedSecret = DiffieHellman.modPow(dh_intKey, dh.privateKey, dh.generator);
						key = dh.sharedSecret;
					}
					else
						throw new Exception("interKey too large");
				}
				catch(Exception ex)
				{
					VncRunner.logger.log(Level.SEVERE, ex.getMessage(), ex);
					throw new IOException(ex);
				}					
				// Fixed 256-byte and 64-byte buffers, zero-padded and encrypted in place with DES
				// keyed by the 8-byte shared secret, are sent as user first and then password.
				byte[] userBytes = new byte[256];
				byte[] pwdBytes = new byte[64]; 
				VncDesCipher cph = new VncDesCipher(DiffieHellman.longToBytes(key));
				System.arraycopy(user.getBytes(), 0, userBytes, 0, user.length());
				if (user.length() < 256)
					for (int i=user.length();i<256;i++)
						userBytes[i] = 0;
				System.arraycopy(pwd.getBytes(), 0, pwdBytes, 0, pwd.length());
				if (pwd.length() < 32)
					for (int i=pwd.length();i<32;i++)
						pwdBytes[i] = 0;
				cph.process(userBytes, userBytes, DiffieHellman.longToBytes(key));
				cph.process(pwdBytes, pwdBytes, DiffieHellman.longToBytes(key));
				vnc.stream.writeAll(userBytes);
				vnc.stream.writeAll(pwdBytes);	
			}
		}
			break;
		case CLIENT_APPLE_AUTH:
			// Credentials come either from the config (sharePending) or from the frame: 256 bytes
			// at offset 1 and 64 bytes at offset 257.
			if (vrunner.stream != null || vrunner.keyExchange != null)
			{
				String user;
				String pwd;
				if (vrunner.sharePending)
				{
					user = vrunner.config.username;
					pwd = vrunner.config.pwd;
				} 
				else {
					user = new String(data, 1, 128*2, "UTF-16LE");
					pwd = new String(data, 1 + 128*2, 32*2, "UTF-16LE");
				}
				KeyExchange ke = vrunner.keyExchange;
				VncSocketLayer vnc = vrunner.stream;

				byte[] userBytes, pwdBytes, key;
				key = ke.exchangeResult.auxiliaryKey;

				// The 128-byte block holds the user at 0..63 and the password at 64..127, each cut
				// to 63 bytes and NUL-terminated, with random filler elsewhere. For example, a
				// 5-byte user fills bytes 0-4, byte 5 is 0, and bytes 6-63 stay random.
				byte[] credentialsData = new byte[128];
				new SecureRandom().nextBytes(credentialsData);
				userBytes = user.getBytes("UTF-8");
				pwdBytes = pwd.getBytes("UTF-8");

				int uLen = userBytes.length < 63 ? userBytes.length : 63;
				int pLen = pwdBytes.length < 63 ? pwdBytes.length : 63;
				System.arraycopy(userBytes, 0, credentialsData, 0, uLen);
				System.arraycopy(pwdBytes, 0, credentialsData, 64, pLen);
				credentialsData[uLen] = 0;
				credentialsData[pLen + 64] = 0;
				// The AES-ECB-encrypted block is sent first, then the key exchange's public key.
				vnc.writeAll(KeyExchange.aesEncryptEcb(key, credentialsData));
				vnc.writeAll(ke.exchangeResult.publicKey);
			}
			break;
		default:
			logger.warning("Invalid binary type:"+type);
		}
	}

    /**
     * A subtype byte of 0 at base+1 means a move; moves are dropped when noMouseMove is set, and
     * other events are dropped in read-only mode. The raw event is forwarded before the
     * coordinates at base+2 and base+4 are read.
     */
    private void processClientMouseEvent(byte[] bs, int base,VncRunner vrunner)
			throws IOException {
    	boolean mouseMove=(bs[base+1]==0);
    	if(mouseMove) {
    		if(noMouseMove) return;
    	} else if(this.readOnly) {
    		return;
    	}
    	 vrunner.onData(bs, base);
    	int x=DataUtil.getBigEndian16(bs,base+2);
    	int y=DataUtil.getBigEndian16(bs,base+4);
    	//translate to the data processor's mouse code
    	int code= mouseMove?2048 :
    		((((int)bs[base+1])<<12)|0x8000);
    	dataProcess.processMouseInput(code, x, y,this);
	}

    /**
     * The first two characters are a hex type code and the rest is the payload. In read-only mode
     * only type 142 (commands) is processed.
     */
    protected void processClientTextInput(VncRunner vrunner, String txt)
            throws IOException,AccessException {
       if(vrunner==null) {
           logger.warning("VncRunner is null");
           return;
       }
       if(txt==null || txt.length()<2) {
           logger.warning("invalid cmd:"+txt);
           return;
       }
       if(logger.isLoggable(Level.FINER))
           logger.finer("Client input:"+txt);
       int type=NumberUtil.parseHexInt(txt.substring(0, 2));
       if(vrunner==null) return;
       if(readOnly && type!=142) {
           return;
       }
       txt=txt.substring(2);
       switch(type) {
       case 142:
           processCommand(txt,vrunner);
           break;
       case 141:
           processSessionInfo(txt);
           break;
       case 135:
           // The first user agent seen is stored, and any later agent that differs terminates the
           // session.
           if(this.userAgent==null) {
               this.userAgent=txt;
               logger.info("Session agent:"+getSessionId()+" user agent:"+txt);
           } else if(!this.userAgent.equals(txt)) {
               logger.severe("Session terminated:"+getSessionId()+", unmatched user agents, expected:"+this.userAgent+
                       " actual:"+txt+", client connection is terminated");
               this.exit();
           }
           break;
       case 133:
           this.onClientDisconnected();
           this.exit();
           break;
       case 136:
           if(vrunner.connected && vrunner.stream!=null) {
               
               char c=txt.charAt(0);
               switch(c) {
               // '3' clears the pending server message, which is the same holder that
               // getCopyToText returns.
               case '3':
                   //reset previous pending data
                   vrunner.stream.serverMessage.result=null;
                   break;
               }
           }
           break;
       }
    }
 
	
	@Override
	protected String getLoggedinUserName() {
       if(cfg==null) return null;
       return cfg.username;
	}
	
    /**
     * The payload is ignored, and the message only marks the session as logged in.
     */
    private void processSessionInfo(String txt) {
        this.onLoggedin();
    }

    /**
     * The first character picks the command, and numeric arguments are parsed from the rest of the
     * string.
     */
    private void processCommand(String command,VncRunner vrunner) throws IOException,AccessException{
         char c=command.charAt(0);
         switch(c) {
         case '1':
             this.setJoinMode(NumberUtil.parseInt(command.substring(1)));
             break;
         case '2':
             this.requestControl();
             break;
         case '3':
             this.refuseControl(NumberUtil.parseInt(command.substring(1)));
             break;
         case 'A':
             this.processAllowJoin(command.substring(1));
             break;
         // Giving away control is allowed only while this session holds control; otherwise the
         // session is ended.
         case '4':
             if(runner!=null) {
                 if(!this.hasControl()) {
                     logger.severe("giveConotrl is denied. Session "+getNumericId()+" doesn't have control");
                     this.exit();
                     break;
                 }
                 runner.giveControl(NumberUtil.parseInt(command.substring(1)),true);
             }
             break;
         case '6':
             this.processNotify(command.substring(1));
             break;
         case '7':
             this.processThumbnail(command.substring(1));
             break;
         case COMMAND_HISTORY:
             this.processHistory(command.substring(1),vrunner);
             break;
         }
    }
    
    private void processHistory(String lastHistoryId,VncRunner vrunner) {
    	vrunner.flushShadowHandlers(lastHistoryId);
    }
	
    @Override
    public void exit() {
        if(existed) return;
        existed=true;
        super.exit();
    }

    @Override
    public User getUser() {
        return null;
    }

    @Override
	public VncConfig getConfig() {
		return this.cfg;
	}

	/**
	 * Returns null when recording is off or the processor does not exist yet. It prefers the
	 * processor's current file, otherwise builds a new .vncv name from the server, and stays null
	 * if building the name fails.
	 */
	@Override
	public String getRecordingFile() {
	    if(this.cfg.sessionRecord==0) { return null; }
	    if(dataProcess==null) {
	        logger.warning("Can not get recording file: DataProcessor is not initiated");
	    	return null;
	    }
	    String file= dataProcess.getRecordingFile();
		if(file!=null) return file;
		try {
			file= RecordingManager.getFileName(this.cfg.server, ".vncv").toString();
	    } catch (IllegalArgumentException | IOException e) {
	    	logger.log(Level.SEVERE, "getRecordingFile", e);
		}
		return file;
	}

	@Override
	public Runner getRunner() {
		return runner;
	}

	@Override
	public void disableClipboard() {
	}

	@Override
	public boolean isJoinedSession() {
		return false;
	}

	@Override
	public int getSessioinType() {
		return 1;
	}

	/**
	 * user, domain and hostId are always empty or 0 here; server, agent and thumbnail go through
	 * JSON escaping.
	 */
	@Override
	public String toJson() {
        StringBuilder sb=new StringBuilder();
        sb.append("{\"id\":\"").append(getSessionId());
        String server="";
        if(this.cfg!=null && this.cfg.server!=null)
            server=this.cfg.server;
        sb.append("\",\"server\":\"").append(JSON.escape(server));
        sb.append("\",\"clientIp\":\"").append(this.userIp);
        sb.append("\",\"clientAgent\":\"").append(JSON.escape(this.userAgent));
        sb.append("\",\"thumbnail\":\"").append(JSON.escape(getThumbnail()));
        sb.append("\",\"startTime\":\"").append(new Date(this.startTime).toString());
        sb.append("\",\"numericId\":").append(getNumericId());
        long hostId=0;
        String user="",domain="";

        sb.append(",\"user\":\"").append(user);
        sb.append("\",\"domain\":\"").append(domain);
        sb.append("\",\"hostId\":").append(hostId);
        sb.append(",\"startTime2\":").append(startTime);
        
        // The port is 0 before the handshake has created cfg.
        sb.append(",\"port\":").append(this.cfg != null ? this.cfg.port : 0);
        // Extra JSON is appended unchanged as further members after a comma.
        String extraJson=getExtraJson();
        if(extraJson!=null && extraJson.length()>0) {
            sb.append(',').append(extraJson);
        }
        sb.append("}");
        return sb.toString();
	}

	/**
	 * Builds a positional JSON array, so the order of the appends defines the columns, with
	 * protocol "RFB" and the symlink id near the middle.
	 */
	@Override
	public String toJsonTableRow() {
		StringBuilder sb=new StringBuilder();
        sb.append("[\"").append(getSessionId());
        String server="";
        if(this.cfg!=null && this.cfg.server!=null)
            server=this.cfg.server;
        sb.append("\",\"").append(JSON.escape(server));
        sb.append("\",\"").append(this.userIp);
        sb.append("\",\"").append(JSON.escape(this.userAgent));
        sb.append("\",\"").append(new Date(this.startTime).toString());
        sb.append("\",").append(getNumericId());
        String user="",domain="";
        
        sb.append(",\"").append(user);
        sb.append("\",\"").append(domain);
        SessionInformation parent=this.getParent();
        String parentId=(parent==null)?"":parent.getSessionId();
        sb.append("\",\"").append(parentId);
        sb.append("\",\"").append("RFB");
        String clink=properties.get("symlink");
        if(clink==null) clink="";
        sb.append("\",\"").append(clink);
        sb.append("\",\"").append(JSON.escape(getThumbnail()));

        sb.append("\",").append(this.cfg != null ? this.cfg.port : 0);
        String validity="";
        if(clink!=null) {
            SymLink symLink=UserDataManager.getSymLinkList().getSymLink(clink);
            if(symLink!=null) {
                // Validity is the time left until the symlink expires, in hours and minutes; it
                // stays empty when no symlink is found.
                validity=DateUtil.formatHourMinute(symLink.getValidTo().getTime()-System.currentTimeMillis());
            }
        }
        sb.append(",\"").append(validity);
        sb.append("\"");
        
        sb.append("]");
        return sb.toString();
	}

	@Override
	public ResultHolder getCopyToText(String windowId, int index) {
		// Ignores windowId and index and always returns the server message holder of the runner's
		// stream.
		return runner.stream.serverMessage;
	}

	@Override
	public String getProtocol() {
		return "RFB";
	}

	@Override
	public void startRecording(String reason,int drag,long subSessionId) {
		// Recording starts only after the handshake has created the data processor; the metadata
		// is taken from cfg and tagged as VNCV with a .vncv suffix.
		if(dataProcess!=null) {
			Map<String,String> map=new HashMap<>();
			map.put("name", reason);
			map.put("width", String.valueOf(this.cfg.width));
			map.put("height", String.valueOf(this.cfg.height));
			map.put("color", String.valueOf(this.cfg.server_bpp));
			map.put("layout", String.valueOf(this.cfg.keylayout));
			map.put("namesuffix", ".vncv");
			map.put("filetag", "VNCV");
			map.put("server", this.cfg.server);
			map.put("user", this.cfg.username);
			map.put("session", getSessionId());
			
			dataProcess.startSessionRecording(map, drag);
		}
	}

	@Override
	public Path getFile(String fileId) {
		return null;
	}

	@Override
	public boolean getFileStream(OutputStream out, String fileId) {
		return false;
	}

	@Override
	public FileStreamType getFileStreamType(String fileId) {
		return null;
	}
    
}
