/*
 * Builds a Telnet or SSH CLI session from a JSON configuration, opens it and runs commands over
 * it. build picks one of four protocol-option builders from the isNonLinux and isTelnet flags. It
 * then wraps those options in a CLISession with the matching transport class and opens it, closing
 * the session and rethrowing if the open fails. Commands go through the executeCommand overloads,
 * a lazily created CLICommandExecutor, or excuteCliCommand, which turns known error phrases in the
 * output into result codes. The session lives in a field until close releases it, so the object
 * can sit in try-with-resources, and the command methods rely on build having set that field
 * first.
 */
package com.adventnet.passtrix.utils.ssh;

import com.adventnet.cli.CLIMessage;
import com.adventnet.cli.CLIResourceManager;
import com.adventnet.cli.CLISession;
import com.adventnet.cli.transport.CLIProtocolOptions;
import com.adventnet.cli.transport.Credentials;
import com.adventnet.cli.transport.TelnetProtocolOptionsImpl;
import com.adventnet.cli.transport.ssh.SshProtocolOptionsImpl;
import com.adventnet.passtrix.spi.linux.PasswordVerifyLinux;

import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SshCliInstance implements AutoCloseable {
    /**
     * Read by the static block while still at its initial false, and read again by buildCLISession
     * on every build, so setting it later affects only the second check.
     */
    public static boolean isInvokedFromAG = false;
    static {
        if (isInvokedFromAG) {
            PasswordVerifyLinux.initLoggerForCLI();
        }
        // Runs once per class load against the shared CLIResourceManager singleton, so these
        // limits apply to every instance and not per session.
        CLIResourceManager.getInstance().setSystemWideMaxConnections(255);
        CLIResourceManager.getInstance().setMaxConnections(10); // no I18N
    }

    private static final Logger LOGGER = Logger.getLogger(SshCliInstance.class.getName());
    /**
     * Created on the first call of an array-based executeCommand overload and then reused by both
     * of them, bound to whatever cliSession held at that moment.
     */
    private CLICommandExecutor commandExecutor;
    //Declare resource variables
    private final CLICredentialsUtils credUtilObj = new CLICredentialsUtils();
    private CLIProtocolOptions protoOptions;
    private CLISession cliSession;
    private JSONObject cliJson;

    /**
     * isNonLinux is read with optBoolean and defaults to false, but isTelnet is read with
     * getBoolean and must be present. The options must be built before buildCLISession because the
     * CLISession constructor takes protoOptions, and the session must exist before it is opened.
     * Returns this so callers can chain a command after build.
     */
    public SshCliInstance build(JSONObject cliJSON) throws Exception {
        cliJson = cliJSON;
        //Constructing proto options
        if (cliJson.optBoolean("isNonLinux")) {
            if (cliJson.getBoolean("isTelnet")) {
                constructTelnetProtocolOptionsForNonLinux();
            } else {
                constructSSHProtocolOptionsForNonLinux();
            }
        } else {
            if (cliJson.getBoolean("isTelnet")) {
                constructTelnetProtocolOptions();
            } else {
                constructSSHProtocolOptions();
            }
        }

        //constructing CLI session
        buildCLISession();
        //Opening CLI Session
        openCLISession();

        return this;
    }

    private void buildCLISession() throws Exception {
        CLISession.setDebug(false);
        if (isInvokedFromAG) {
            PasswordVerifyLinux.initLoggerForCLI();
        }
        cliSession = new CLISession(this.protoOptions);
        // The transport class chosen below follows the same isTelnet flag that chose the options
        // type, which keeps Telnet options on the Telnet transport and SSH options on the SSH
        // transport.
        cliSession.setPooling(false);
        if (cliJson.getBoolean("isTelnet")) {
            cliSession.setTransportProviderClassName("com.adventnet.cli.transport.TelnetTransportImpl");
        } else {
            cliSession.setTransportProviderClassName("com.adventnet.cli.transport.ssh.SshTransportProviderImpl");
        }
    }

    private void constructTelnetProtocolOptionsForNonLinux() throws Exception {
        // Unlike the Linux Telnet path, the prompt list holds only the configured prompts string,
        // with no default shell prompts added.
        String[] promptList = {cliJson.getString("prompts")};
        protoOptions = new TelnetProtocolOptionsImpl();
        ((TelnetProtocolOptionsImpl)protoOptions).setRemoteHost(cliJson.getString("remoteHost"));
        ((TelnetProtocolOptionsImpl)protoOptions).setRemotePort(cliJson.getInt("port"));
        // When userSyncMode is "500" no login name is set and only the password is configured.
        if(cliJson.getString("userSyncMode")!=null && !"500".equals(cliJson.getString("userSyncMode"))){
        ((TelnetProtocolOptionsImpl)protoOptions).setLoginName(cliJson.getString("userName"));
        }
        ((TelnetProtocolOptionsImpl)protoOptions).setPassword(cliJson.getString("password"));
        ((TelnetProtocolOptionsImpl)protoOptions).setPromptList(promptList);
        String resTypes=cliJson.getString("resTypes");
        String userTypes=cliJson.getString("userTypes");
        ((TelnetProtocolOptionsImpl)protoOptions).setLoginPrompt("name:");
        if(resTypes!=null)
        {
        String[] resTypeArr=resTypes.split(",");
        List<String> resTypeList= Arrays.asList(resTypeArr);
           if(resTypeList.contains(cliJson.getString("osType")))
           {
                ((TelnetProtocolOptionsImpl)protoOptions).setLoginPrompt("ogin:"); 
           }
        }
        if(userTypes!=null)
        {
            String[] userTypeArr=userTypes.split(",");
            List<String> userTypeList= Arrays.asList(userTypeArr);
            if(userTypeList.contains(cliJson.getString("osType")))
            {
                ((TelnetProtocolOptionsImpl)protoOptions).setLoginPrompt("ser:");
            }
        }
        ((TelnetProtocolOptionsImpl)protoOptions).setPasswdPrompt("assword:");
        // LoginPreFixProp is optional, but a non-empty object must carry both LOGINPREFIX and
        // LOGINPREFIXPROMPT, or getString throws and build fails.
        if(cliJson.has("LoginPreFixProp"))
        {
          JSONObject prefixJson=cliJson.getJSONObject("LoginPreFixProp");
          if(!prefixJson.isEmpty()){
           ((TelnetProtocolOptionsImpl)protoOptions).setLoginPrefix(prefixJson.getString("LOGINPREFIX"));
           ((TelnetProtocolOptionsImpl)protoOptions).setLoginPrefixPrompt(prefixJson.getString("LOGINPREFIXPROMPT"));
          }
        }
    }

    /**
     * No host, port or prompt list is set on these options; they are configured only through login
     * name, timeout and the credentials array.
     */
    private void constructSSHProtocolOptionsForNonLinux() throws Exception {
        protoOptions = new SshProtocolOptionsImpl();
        if(cliJson.getString("userSyncMode")!=null && !"500".equals(cliJson.getString("userSyncMode"))){
        ((SshProtocolOptionsImpl)protoOptions).setLoginName(cliJson.getString("userName"));
        }
        // The timeout comes in as a string and is trimmed before parsing, so " 3000 " becomes
        // 3000, while non-numeric text throws NumberFormatException out of build.
        String loginTimeout = cliJson.getString("loginTimeOut");
        if (loginTimeout != null) {
            ((SshProtocolOptionsImpl)protoOptions).setLoginTimeout(Integer.parseInt(loginTimeout.trim())); // No I18N
        } else {
            ((SshProtocolOptionsImpl)protoOptions).setLoginTimeout(5000);
        }

       Credentials[] credArr;
        // Both helpers already store the array on protoOptions, and the call below stores the same
        // array again after the optional password override.
        if (cliJson.optBoolean("isResourceAssociatedForLandingServer")) {
            credArr = useLandingServerDetails();
        }
        else 
        {
            credArr = usePKIAuthDetails();
        }
        
	// The override writes to the first Credentials object, which is the same object already held
	// in the array on the options.
	if (cliJson.optBoolean("getPassFromParam"))
       {
	     credArr[0].setPassword(cliJson.getString("password"));
       }
       ((SshProtocolOptionsImpl)protoOptions).setCredentialsArray(credArr);
    }

    private void constructTelnetProtocolOptions() throws Exception {
        // The fixed entries catch common shell prompt endings and password prompts, and the
        // configured prompts string is appended last.
        String[] promptList = {"$", "#", ">", "%", "word:", cliJson.getString("prompts")}; // No I18N
        protoOptions = new TelnetProtocolOptionsImpl();
        ((TelnetProtocolOptionsImpl)protoOptions).setRemoteHost(cliJson.getString("remoteHost"));
        ((TelnetProtocolOptionsImpl)protoOptions).setRemotePort(cliJson.getInt("port"));
        ((TelnetProtocolOptionsImpl)protoOptions).setLoginName(cliJson.getString("userName"));
        ((TelnetProtocolOptionsImpl)protoOptions).setPassword(cliJson.getString("password"));
        ((TelnetProtocolOptionsImpl)protoOptions).setPromptList(promptList);
        ((TelnetProtocolOptionsImpl)protoOptions).setLoginPrompt("ogin:"); // No I18N
        ((TelnetProtocolOptionsImpl)protoOptions).setPasswdPrompt("assword:"); // No I18N
    }

    /**
     * Only the plain branch sets host, port, prompts and timeout here. The landing-server and PKI
     * helpers put their data into the credentials array, and their return values are not needed
     * because they set the array themselves.
     */
    private void constructSSHProtocolOptions() throws Exception {
    	LOGGER.fine("Inside constructSSHProtocolOptions method");
        protoOptions = new SshProtocolOptionsImpl();
        if (cliJson.optBoolean("isResourceAssociatedForLandingServer")) {
        	LOGGER.fine("Using landing server credetials.");
            useLandingServerDetails();
        } else if(cliJson.optBoolean("isPKIAuth")){
        	LOGGER.fine("Using PKI credetials.");
        	usePKIAuthDetails();
        } else {
        	LOGGER.fine("Without landing server and PKI Auth");
            setSSHProtoOptions();
        }
    }

    private void setSSHProtoOptions() throws Exception {

        // Any missing key or wrong type, for example a non-integer loginTimeOut, is replaced by a
        // RuntimeException with a generic message that does not carry the original exception.
        try {
            String[] promptList = {"$", "#", ">", "%", "word:", cliJson.getString("prompts")}; // No I18N
            ((SshProtocolOptionsImpl)protoOptions).setRemoteHost(cliJson.getString("remoteHost"));
            ((SshProtocolOptionsImpl)protoOptions).setRemotePort(cliJson.getInt("port"));
            ((SshProtocolOptionsImpl)protoOptions).setLoginName(cliJson.getString("userName"));
            ((SshProtocolOptionsImpl)protoOptions).setPromptList(promptList);
            ((SshProtocolOptionsImpl)protoOptions).setPassword(cliJson.getString("password"));
            ((SshProtocolOptionsImpl)protoOptions).setLoginTimeout(cliJson.getInt("loginTimeOut"));
        } catch(Exception e) {
            throw new RuntimeException("Recheck the remote password reset credentials.");
        }
    }

    /**
     * Must run after protoOptions holds an SshProtocolOptionsImpl, which both callers ensure, or
     * the cast throws. A null array from constructCredentialsArray is reported as a landing-server
     * configuration that repeats a connection.
     */
    private Credentials[] useLandingServerDetails() throws Exception {
        JSONObject credSeqJSONObj = cliJson.getJSONObject("credentialsSequenceJSON");
        LandingServerUtils landingServerUtil = new LandingServerUtils(credUtilObj);
        Credentials[] credArr = landingServerUtil.constructCredentialsArray(credSeqJSONObj);
        if (null == credArr) {
            throw new Exception("One of the resources or landing servers is configured to be connected repeatedly. Check your landing server configuration or contact your administrator.");
        }
        ((SshProtocolOptionsImpl)protoOptions).setCredentialsArray(credArr);
        return credArr;
    }
    /**
     * This method is responsible for building AG PKI object details to CLI credentials object.
     * @return the credentials array set on the protocol options
     * @throws Exception
     */
    private Credentials[] usePKIAuthDetails() throws Exception {
    	// The PKI path always yields a one-element array holding the credentials built from
    	// pkiCredentialsObject.
    	LOGGER.log(Level.FINEST, "Without landing server-going to construct credential object with PKI Auth enabled");
    	JSONObject pkiCredentialsObject = cliJson.getJSONObject("pkiCredentialsObject");
    	Credentials pkiCred = credUtilObj.buildCredentialsObject(pkiCredentialsObject);
    	Credentials[] credArr = new Credentials[1];
    	credArr[0] = pkiCred;
        ((SshProtocolOptionsImpl)protoOptions).setCredentialsArray(credArr);
        return credArr;
	}
    /*
     * Open a CLI Session to the resource available in the given CLI protocol options
     */
    private void openCLISession() throws Exception{
        final String hostAddr = cliJson.getString("remoteHost");
        final String logStr = "Opening CLI Session to " + hostAddr; // No I18N
        LOGGER.log(Level.INFO, logStr);
        try{
            cliSession.open();
        }catch(Exception ex){
            // The session is closed before rethrowing so a failed open does not leave it
            // half-open.
            cliSession.close();
            final String message = ex.getMessage();
            // For telnet and SSH alike, every error is rethrown, and only the wording differs.
            if(cliJson.getBoolean("isTelnet")){
                // Messages that mention the host, "Login" or "authentication failed" are passed
                // through verbatim. Other Telnet failures lose the original text, while SSH keeps
                // it: "Connection refused" becomes "Could not connect using SSH Connection
                // refused".
                if(message.indexOf(hostAddr) == -1 && message.indexOf("Login") == -1 && message.indexOf("authentication failed") == -1){
                    LOGGER.log(Level.INFO, "Could not connect using TELNET");
                    throw new Exception("1. Could not connect using TELNET"); // No I18N
                }else {
                    LOGGER.log(Level.INFO, message);
                    throw new Exception(message);
                }
            }else{
                if(-1 == message.indexOf(hostAddr) && -1 == message.indexOf("Login") && -1 == message.indexOf("authentication failed")){
                    LOGGER.log(Level.INFO, "Could not connect using SSH " + message);
                    throw new Exception("Could not connect using SSH " + message);
                }else {
                    LOGGER.log(Level.INFO, message);
                    throw new Exception(message);
                }
            }
        }

        // After a Telnet open, PS1 is set to "===>" and that string becomes the session prompt,
        // giving every later response a fixed end marker that the executeCommand overloads strip
        // from their results.
        if(cliJson.getBoolean("isTelnet")){
            executeCommand(cliSession,"export PS1=\"===>\"", false); // No I18N
            cliSession.setCLIPrompt("===>"); // No I18N			
        }
    }
    public CLISession getCliSession() {
        return cliSession;
    }
    
    
    @Override
    public void close() throws Exception {
        closeCLISession();
    }

    /**
     * Does nothing when build never created a session.
     */
    public void closeCLISession() throws Exception{
        if (null != cliSession){
            cliSession.close();
        }
    }

    /**
     * Returns null when there is no session, and always passes false for isOrgResult to the
     * executor.
     */
    public String executeCommand(String[] promptString, String[] commandString,
            Boolean isTelnet, Boolean removeEnter) throws Exception {
        if (null == cliSession){
            return null;
        }
        if (null == commandExecutor) {
            commandExecutor = new CLICommandExecutor(cliSession);
        }
        return commandExecutor.executeCommands(promptString, commandString, isTelnet, null, false, removeEnter);
    }

    /**
     * Echo of prompt and command is off, and "===>" markers are removed before trimming, so data
     * "\r\nroot\r\n===>" comes back as "root". Returns null when there is no session or no data.
     */
    public String executeCommand(String command) throws Exception {
        String result = null;
        if (cliSession != null) {
            CLIMessage msg = new CLIMessage(command);
            msg.setPromptEcho(false);
            msg.setCommandEcho(false);
            CLIMessage returnMsg = cliSession.syncSend(msg);
            result = returnMsg.getData();
            if (result != null) {
                result = result.replaceAll("===>","");
                result = result.trim();
            }
        }
        return result;
    }

    /**
     * Shares the lazily created executor with the other array overload but passes the caller's
     * isOrgResult through instead of false.
     */
    public String executeCommand(String[] promptString, String[] commandString,
            boolean suMode, boolean isTelnet, boolean isOrgResult, boolean removeEnter) throws Exception {
        if (null == commandExecutor) {
            commandExecutor = new CLICommandExecutor(cliSession);
        }
        return commandExecutor.executeCommands(promptString, commandString, isTelnet, null, isOrgResult, removeEnter);
    }

    /**
     * The static form lets openCLISession send on a session it passes in directly. It logs the raw
     * and the trimmed result at FINEST.
     */
    public static String executeCommand(CLISession cliSession, String command, boolean suMode) throws Exception {
        String result = null;
        if (cliSession != null) {
            CLIMessage msg = new CLIMessage(command);
            msg.setPromptEcho(false);
            msg.setCommandEcho(false);
            CLIMessage returnMsg = cliSession.syncSend(msg);
            result = returnMsg.getData();
            LOGGER.log(Level.FINEST, "Result of command {0} is : {1}", new Object[]{command, result});
            if (result != null) {
                result = result.replaceAll("===>", "");
                result = result.trim();
            }
        }
        LOGGER.log(Level.FINEST, "Trimmed Result : {0}", result);
        return result;
    }

    /**
     * Adds a carriage return unless removeEnter is true, and converts the timeout from seconds to
     * milliseconds, so 30 becomes 30000. Telnet waits for the single prompt, while SSH waits for
     * any prompt in the array. Any exception, including a null removeEnter failing to unbox, is
     * logged and null is returned.
     */
    public static String executeCLICommand(CLISession cliSessionObj, String command,String promptString,String[] promptStringArray,boolean isTelnet,int timeOut,Boolean removeEnter)
    {
		String result = null;
        try {
                CLIMessage msg = new CLIMessage(command+((removeEnter) ? "" : "\r"));
                msg.setPromptEcho(false);
                msg.setCommandEcho(false);
				msg.setRequestTimeout(timeOut*1000);
                if(isTelnet)
                {
		          msg.setCLIPrompt(promptString);
                }
                else
                {
               	  msg.setCLIPromptList(promptStringArray);
                }
                CLIMessage returnMsg = cliSessionObj.syncSend(msg);
		  result = returnMsg.getData();  
          }
          catch(Exception ex) {
              LOGGER.log(Level.INFO,ex.getMessage(),ex);
          }
          return result;

    }
	
	/**
	 * The four arrays are parallel and indexed together, so each must be at least as long as
	 * commandString, or the resulting exception is caught and "FAILURE" is returned.
	 * rawCommandString is used only for logging. With an empty commandString the result is
	 * "SUCCESS".
	 */
	public String excuteCliCommand(String[] promptString, String[] commandString, String[] rawCommandString,
			int[] timeArray, boolean isTelnet, Boolean removeEnter) {
		if(cliSession == null) {
			return null;
		}
		try {
			for(int i = 0; i < commandString.length; i++) {
				String command = commandString[i];
				String prompt = promptString[i];
				String rawCommand = rawCommandString[i];
				int timeOut = timeArray[i];
				LOGGER.log(Level.FINE, ">>>Cmd = "+rawCommand); // No I18N
				// For SSH every command waits on the whole promptString array, not only its own
				// prompt.
				String cmdResult = executeCLICommand(cliSession,command, prompt,promptString,isTelnet,timeOut,removeEnter);
				LOGGER.log(Level.FINE, ">>>Prompt = "+prompt); // No I18N
				LOGGER.log(Level.FINE, ">>>> Result = "+cmdResult); // No I18N
				// A null result makes the tokenizer throw, which the outer catch turns into
				// "FAILURE". Lines are lowercased and checked phrase by phrase; the first line
				// containing a listed phrase sets the code and ends the scan.
				StringTokenizer st = new StringTokenizer(cmdResult, "\r\n");
				while( st.hasMoreTokens()) {
					String token = st.nextToken().toLowerCase();
					if (token!=null && token.indexOf("does not exist") != -1) {
						cmdResult = "FAILURE";
						break;
					} else if (token!=null  && token.indexOf("ogin incorrect") != -1) {
						cmdResult = "LOGINFAILURE";
						break;
					} else if (token!=null  && token.indexOf("incorrect password") != -1) {
						cmdResult = "SUFAILURE";
						break;
					} else if (token!=null  && token.indexOf("nknown user name") != -1) {
						cmdResult = "CHFAILURE";
						break;
					} else if (token!=null  && token.indexOf("nly root can specify a user name") != -1) {
						cmdResult = "RFAILURE";
						break;
					} else if (token!=null  && token.indexOf("bad passwords") != -1) {
						cmdResult = "LOGINFAILURE";
						break;
					} else if(token!=null  && token.indexOf("invalid input") != -1) {
						cmdResult = "LOGINFAILURE";
						break;
					} else if(token!=null  && token.indexOf("access denied") != -1) {
						cmdResult = "LOGINFAILURE";
						break;
					} else if(token!=null  && token.indexOf("username exists. only privilege") != -1) {
						cmdResult = "PIXFAILURE";
						break;
					}
				}
				// Any result containing "FAILURE" stops the loop, including raw output that
				// happens to contain that word, which is returned as it is. "SUCCESS" is returned
				// only after every command passes.
				if (cmdResult.indexOf("FAILURE") != -1) {
					return cmdResult;
				}
			}
			return "SUCCESS";
		}catch(Exception e) {
			final String message = "Exception trace : {0}";
			LOGGER.log(Level.SEVERE, message, e);
			return "FAILURE";
		}
	}

}
