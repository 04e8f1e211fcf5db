/*
 * Runs an SSH terminal session over a websocket. The handshake checks the gateway settings, the
 * license, the user or symlink and access to the server, then builds the SSHConfig and either
 * starts an SSHRunner or sends a login prompt. After that, text messages with a two-hex-digit
 * header and binary frames tagged by their first byte go to the runner or to the session-control
 * methods of the base class. cfg is set during the handshake, while runner and dataProcess are set
 * in startRunner. Several methods check cfg, runner or dataProcess for null because any of them
 * may still be unset.
 */
package com.privitra.websocket.handler;

import com.privitra.ResultHolder;
import com.privitra.FileStreamType;
import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientException;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.ServerListInterface;
import com.privitra.gateway.connection.SshOption;
import com.privitra.gateway.connection.SymLink;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.plugin.HandshakeInterface;
import com.privitra.gateway.plugin.ManagerInterface;
import com.privitra.license.License;
import com.privitra.tools.Base64;
import com.privitra.tools.DataUtil;
import com.privitra.tools.DateUtil;
import com.privitra.tools.JSON;
import com.privitra.tools.NumberUtil;
import com.privitra.websocket.Message;
import com.privitra.websocket.general.Runner;
import com.privitra.websocket.ssh.SSHConfig;
import com.privitra.websocket.ssh.SSHDataProcessor;
import com.privitra.websocket.ssh.SSHParameter;
import com.privitra.websocket.ssh.SSHRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SSHHandler extends AbstractSessionHandler {
    
    private static final Logger logger = Logger.getLogger(SSHHandler.class.getName());
    
    /**
     * Makes exit pass to super.exit at most once for this handler.
     */
    private boolean existed = false;
        
    private SSHRunner runner;
    
    protected SSHDataProcessor dataProcess;

    protected SSHConfig cfg;
    
    /**
     * Builds a capability mask by OR-ing license.arg2 into a fixed base (or using the base alone
     * when arg2 is 0). It changes cfg to match the mask, adjusts some bits and sends the mask to
     * the client. A missing bit 0x40 turns recording off and a missing bit 0x100 turns shadowing
     * off.
     */
    protected void overrideConfigByLicense(License license) throws IOException {
        int cap = license.arg2 == 0 ? 0xecbd53 :  license.arg2 | 0xecbd53;
       
        if ((cap & 0x40) == 0) {
            cfg.sessionRecord = 0;
        }
        if ((cap & 0x100) ==0) {
            cfg.shadowing = false;
        }
        Config config = Config.getInstance();
        // Bit 0x40 is sent only when recording is on and the gateway's rec warning is set;
        // otherwise it is toggled off here after it was tested above.
        if ((cap & 0x40) !=0 && 
            (cfg.sessionRecord==0 || !config.getRecWarning())) {
            cap ^=0x40;
        }
        // Bit 0x400 is turned off when the saved session timeout is not positive.
        if (Config.getInstance().getSavedSessionTimeout() <=0 && (cap & 0x400) !=0) {
            cap ^=0x400;
        }
        // Without bit 0x1000 the client gets a message and the handshake is aborted by a
        // RuntimeException.
        if ((cap & 0x1000) == 0) {
            showMessage("License doesn't support SSH");
            throw new RuntimeException("License doesn't support SSH");
        }
        if ((cap & 0x40000) == 0) {
            // Without bit 0x40000, bit 0x10 is flipped in the mask that is sent and SFTP is
            // switched off in cfg.
            cap ^=0x10;
            cfg.enableSFTP = false;
        }
        sendFeatuerInfo(cap);
    }
    
    /**
     * The mask is sent as four little-endian bytes in Base64 after "3B"; a cap of 0x1234 becomes
     * the bytes 34 12 00 00.
     */
    private final void sendFeatuerInfo(int cap) throws IOException {
        byte[] b = new byte[4];
        DataUtil.setLittleEndian32(b, 0, cap);
        out.send("3B" + Base64.encode(b, 0, 4));
    }
           
    @Override
    public void processHandShake(String src, Map<String, String> params) throws Exception {
        Config config = Config.getInstance();
        if (!config.isSSH()) {
            logger.warning("SSH is disabled");
            throw new ClientException("SSH is disabled by default, please set ssh = true in gateway.conf to enable it.");
        }
        // The license is checked before anything else, and a null license ends the handshake
        // without an exception.
        License license = checkLicense();
        if (license == null) {
            return;
        }
        // A sessionRecord value from the client is dropped unless the gateway allows that
        // parameter, before SSHParameter.toConfig reads the parameters.
        if (params.get("sessionRecord") !=null && !config.hasSessionRecordParam()) {
            params.remove("sessionRecord");
        }
        // The session ids are added before the handshake plugin runs, so the plugin can see them;
        // the plugin may return a different map, which is used from here on.
        params.put("_PARAM_SESSION_ID", getSessionId());
        params.put("_PARAM_NUMERIC_ID", String.valueOf(numericId));
                
        ManagerInterface manager = config.getPluginManager();
        if (manager != null) {
            HandshakeInterface handShake = manager.getHandshakePlugin();
            if (handShake != null) {
                params = handShake.onHandshake(params);
            }            
        }
        userIp = params.get("__ip");
        
         cfg = new SSHConfig();
        
         cfg.localBindAddr = header.getLocalBindAddr();
        
        SSHParameter.toConfig(params, cfg, config);
        
        String symlink = params.get("symlink");
        // With no symlink, a symlink-only gateway rejects the request; otherwise the user account
        // is checked against the "server" parameter.
        if (symlink == null) {
            if (config.isSymlinkOnly()) {
                throw new ClientException("Symlink connection only");
            }
            verifyUserAccount(params, params.get("server"));
        }
        if (symlink !=null) {
            SymLink link = UserDataManager.getSymLinkList().getSymLink(symlink);
            int code = 0;
            // A missing or invalid link, or a link password that differs from "pwd", sends an
            // error and aborts; a link with no password accepts any "pwd".
            if (link==null || !link.isValid()) {
                code = Information.ERROR_INVALID_SYMLINK;
                
            } else if (link.getPassword()!=null && !link.getPassword().equals(params.get("pwd"))) {
                code = Information.ERROR_WRONG_SYMLINK_PWD;                
            }
            if (code >0) {
                showMessage(new Message(Message.TYPE_ERROR, code, null));

                throw new Exception("code:"+code);
            }
            // The link's resource id replaces the server from the parameters before overrideConfig
            // looks it up.
            cfg.server = link.getResourceId();
        }
       
        // forward the gateway user's credential only when enabled for SSH
        boolean useCredential = usr!=null && usr.isTransferCredential();
        if (useCredential) {
           useCredential = config.isSshTransferCredential();           
        }
        
        this.connectTo = overrideConfig(cfg); 
        
        // The forwarded credentials are written after overrideConfig, so they take precedence over
        // any username or pwd it assigns.
        if (useCredential) {
            cfg.username = usr.name;
            cfg.pwd = usr.getPassword();
        } 
       
       
        // License limits come last, so they can switch off recording, shadowing or SFTP whatever
        // the parameters or the server entry set.
        overrideConfigByLicense(license);
      
        sendSessionInfo(false);

        // The handshake fails only when "binary" is not true and the connection cannot send
        // binary; either one alone is enough to continue.
        boolean test = !isTrue(params.get("binary"));
        
        if (test && out.supportBinary()) {
             test = false;
        }
       
        if (test) {
            throw new ClientException("WebSocekt doesn't support binary data, " +
                "please update your browser or use another one.");
        }
        // With no username the client gets a "5B" login prompt, and the runner starts later when a
        // header 91 message carries the name.
        if (cfg.username !=null && cfg.username.length()>0) {
            startRunner();
        } else {
            out.send("5Blogin as: ");
        }
    }
    

    /**
     * Each call makes a new dataProcess and runner, so every header 91 message replaces both.
     */
    protected void startRunner() {
        dataProcess = new SSHDataProcessor(this);
        runner = new SSHRunner(dataProcess, cfg);
        runner.setSessionId(getSessionId());
                
        if (cfg.sessionRecord>0) {
            startRecording();
        }

        runner.start();
    }
    
    /**
     * Returns null when there is no server list or no matching connection. A blocked server gets
     * an error message, a close with code 1 and an exception. When a connection is found, its
     * server name replaces cfg.server and its SshOption, if any, may change cfg.
     */
    private Connection overrideConfig(SSHConfig current) throws Exception {
        ServerListInterface list = UserDataManager.getServerList();
        
        if (list==null) {
            return null;
       
        } else if (!list.isAllowed(current.server)) {
            logger.warning("Access to " + current.server + " is blocked. @" + getSessionId());
            showMessage(new Message(Message.TYPE_ERROR, Information.ERROR_ACCESS_RIGHT, null));
            out.close(1, null);
            throw new Exception("code:" + Information.ERROR_ACCESS_RIGHT);
        }
        
        Connection con = list.getConnectionByIdOrServer(current.server);
        
        if (con==null) {
            return null;
        }
        if (con.server!=null) {
            current.server = con.server;
        }
        SshOption ssh = con.ssh;

        if (ssh==null) {
            return con;
        }
        ssh.assignConfig(current);
        
        return con;
    }      

    @Override
    public void onText(String data) throws Exception {
        
        processClientTextInput(runner, data);       
    }

    @Override
    public void onBinaryReceived(byte[] data) throws Exception {
        
        SSHRunner runner = (SSHRunner)getRunner();
        
        // The first byte is the tag: 147 is terminal input (dropped in read-only sessions), 146 is
        // a control frame read from offset 1, and 58 passes the whole frame to addFile; any other
        // tag is ignored.
        switch (data[0] & 0xff) {
            case 147:
               if (readOnly) {
                   return;
               }
               runner.sendResponse(data, 1, data.length - 1);
               break;
               
            case 146:
                processClientControl(data, 1);
                break;
                
            case 58:                
                runner.addFile(data);
                break;
               
        }
    }  

    /**
     * Processes a text message from the client.
     * @param runner the runner that receives terminal commands
     * @param data the message, prefixed with a two digit hex header
     * @throws java.io.IOException 
     */
    protected void processClientTextInput(SSHRunner runner, String data) throws IOException, AccessException {

        // A read-only session accepts only header 142; every other message is dropped before it is
        // logged.
        int header = NumberUtil.parseHexInt(data.substring(0, 2));

        if (readOnly && header!=142) {
            return;
        }

        String text = data.substring(2);

        if (logger.isLoggable(Level.FINER)) {
            logger.finer(data);
        }
        switch (header) {
            case 91:
                // The name typed at the login prompt fills cfg before startRunner builds the
                // runner from it.
                cfg.username = text.trim();
                startRunner();
                break;

            case 93:
                ((SSHRunner) getRunner()).addAnswer(text.trim());
                break;
            case 133:
                onClientDisconnected();
                exit();
                break;

            case 141:
                processSessionInfo(text);
                break;

            case 142:
                if (runner != null) {
                    processCommand(text);
                }
                break;
            
            // The first 135 message sets the user agent; a later message with a different agent
            // ends the session.
            case 135:
                if (userAgent==null) {
                    userAgent = text;
                    logger.info("Session agent:" + getSessionId() + " user agent:" + text);

                } else if (!userAgent.equals(text)) {
                    logger.severe("Session terminated:" + getSessionId() + ", unmatched user agents" 
                        + ", expected:" + userAgent + " actual:" + text + ", client connection is terminated");
                    exit();
                }
                break;
                
            case 237 :                
                // A resize needs exactly four tab-separated fields and a running runner; anything
                // else is ignored.
                String[] ss = text.trim().split("\t");
                if (ss !=null && ss.length==4 && runner !=null) {
                    runner.sendReSize(ss, this);
                }
                break;

            default:
                break;
        }
    }


    @Override
    protected String getLoggedinUserName() {
        if (cfg == null) {
            return null;
        } else {
            return cfg.username;
        }
    }

    private void processSessionInfo(String test) {
        onLoggedin();
    }
    
    /**
     * The first character picks the command, and for '1', '3' and '4' the rest is read as a
     * number. For '4', control is passed on only if this session holds it; otherwise the session
     * is ended. Unknown characters are ignored, and an empty text makes charAt throw.
     */
    private void processCommand(String text) throws IOException, AccessException {
        char command = text.charAt(0);
        switch (command) {
            case 'A':
                processAllowJoin(text.substring(1));
                break;
            case '2':
                requestControl();
                break;
            case '3':
                refuseControl(NumberUtil.parseInt(text.substring(1)));
                break;                
            case '4':
                if (runner != null) {
                    if (!hasControl()) {
                        logger.severe("giveConotrl is denied. Session " + getNumericId() + " doesn't have control");
                        exit();
                    } else {
                        runner.giveControl(NumberUtil.parseInt(text.substring(1)), true);
                    }
                }
                break;               
            case '6':
                processNotify(text.substring(1));
                break;
                
            case '7':                
                processThumbnail(text.substring(1));
                break;
            case '1':
                setJoinMode(NumberUtil.parseInt(text.substring(1)));
                break;
        }
    }

    @Override
    public void exit() {
        if (existed) {
            return;
        }
        existed = true;
        super.exit();
    }
    
    @Override 
    public User getUser() {
        return null;
    }
    
    @Override
    public SSHConfig getConfig() {
        return cfg;
    }

    @Override
    public String getRecordingFile() {
        if (dataProcess ==null) {
            logger.warning("Can not get recording file: DataProcessor is not initiated");
            return null; 
        } else {
            return dataProcess.getRecordingFile();
        }
    }
    
    @Override
    public Runner getRunner() {
        return runner;
    }

    @Override
    public int getSessioinType() {
        return 2;
    }
    
    /**
     * Before cfg is set, server and user are empty and port is 0. The start time appears twice,
     * once as Date.toString and once as raw milliseconds. Extra fields are appended after a comma
     * only when they are non-empty.
     */
    @Override
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"id\":\"").append(getSessionId());
          
        String server = cfg !=null && cfg.server!=null ? cfg.server : "";
        
        sb.append("\",\"server\":\"").append(JSON.escape(server));
        sb.append("\",\"clientIp\":\"").append(JSON.escape(userIp));
        sb.append("\",\"clientAgent\":\"").append(JSON.escape(userAgent));
        sb.append("\",\"thumbnail\":\"").append(JSON.escape(getThumbnail()));
        
        Date date = new Date(startTime);
       
        sb.append("\",\"startTime\":\"").append(date.toString());
        
        sb.append("\",\"numericId\":").append(getNumericId());
        
        // Like the server field above, a handshake that has not set cfg yields an empty user.
        String user = cfg != null && cfg.username != null ? cfg.username : "";
        String dom = "";
        
        sb.append(",\"user\":\"").append(JSON.escape(user));
        sb.append("\",\"domain\":\"").append(dom);

        sb.append("\",\"hostId\":").append(0);
        sb.append(",\"startTime2\":").append(startTime);
        sb.append(",\"port\":").append(cfg != null ? cfg.port : 0);

        String extra = getExtraJson();
        if (extra!=null && extra.length() > 0) {
            sb.append(',').append(extra);
        }
        sb.append("}");
        return sb.toString();
    }
    @Override
    public ResultHolder getCopyToText(String server, int command) {
        return null;
    }
         
    /**
     * Writes a row in this order: id, server, ip, agent, start time, numeric id, user, domain,
     * parent session id, "SSH", symlink, thumbnail, port and the time left on the link. properties
     * must be set, because it is read without a null check.
     */
    @Override
    public String toJsonTableRow() {
        StringBuilder sb = new StringBuilder();
        sb.append("[\"").append(getSessionId());              
        String server = cfg !=null && cfg.server!=null ? cfg.server : "";
        
        sb.append("\",\"").append(JSON.escape(server));
        sb.append("\",\"").append(userIp);
        sb.append("\",\"").append(JSON.escape(userAgent));
        
        Date date = new Date(startTime);       
        sb.append("\",\"").append(date.toString());
        
        sb.append("\",").append(getNumericId());
        
        String user = cfg != null && cfg.username != null ? cfg.username : "";
        String dom = "";
                
        sb.append(",\"").append(JSON.escape(user));
        sb.append("\",\"").append(dom);
        SessionInformation parent = getParent();
        String parentSession = parent ==null ? "" : parent.getSessionId();
        
        sb.append("\",\"").append(parentSession);
        sb.append("\",\"").append("SSH");
        String link = properties.get("symlink");
        if (link ==null) {
            link = "";
        }
        sb.append("\",\"").append(link);
        sb.append("\",\"").append(JSON.escape(getThumbnail()));
        sb.append("\",").append(cfg != null ? cfg.port : 0);
        sb.append(",\"");
        String end ="";
        if (link!=null) {
            SymLink symLink = UserDataManager.getSymLinkList().getSymLink(link);
            if (symLink !=null) {
                // Formats the milliseconds left until the link's validTo; 90 minutes left gives
                // 5400000 ms to DateUtil.formatHourMinute.
                end  = DateUtil.formatHourMinute(symLink.getValidTo().getTime() - System.currentTimeMillis());
            }
        }
        sb.append(end).append("\"");
        sb.append("]");
        return sb.toString();
    }
    
    @Override
    public String getProtocol() {
        return "SSH";
    }

    @Override
    public void startRecording(String fileName, int width, long arg) {    
        // Before startRunner this does nothing; after it, the recording settings are taken from
        // cfg and the session id.
        if (dataProcess !=null) {
            Map<String, String> prop = new HashMap<String, String>();
            prop.put("name", fileName);
            prop.put("width", String.valueOf(cfg.width));
            prop.put("height", String.valueOf(cfg.height));
            prop.put("color", String.valueOf(cfg.fontSize));
            prop.put("namesuffix", ".sshv");
            prop.put("filetag", "SSHV");
            prop.put("server", cfg.server);
            prop.put("user", cfg.username);
            prop.put("session", getSessionId());

            dataProcess.startSessionRecording(prop, width);
        }
    }
    

    @Override
    public Path getFile(String id) {
        return null;
    }

    @Override
    public boolean getFileStream(OutputStream out, String id) {
        // Needs the runner, so it works only after startRunner has run.
        return runner.getSFTPFileStream(out, id);
    }
    
    @Override
    public FileStreamType getFileStreamType(String id) {
       FileStreamType v = new FileStreamType(id, runner.getSFTPFileSize(id));
       
       return v;
    }
    
    @Override
    public boolean isJoinedSession() {
        return false;
    }     
}
