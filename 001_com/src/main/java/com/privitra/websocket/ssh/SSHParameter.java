/*
 * Fills SSH session settings from a string map of request parameters in two forms: toConfig fills
 * an SSHConfig, and toConnection fills the SshOption of a Connection, creating it when absent. A
 * missing user name or password becomes an empty string, the port defaults to 22, and a bad port
 * or font size is logged and left at its prior value. The gateway-wide recording setting is
 * applied first so a sessionRecord parameter can override it.
 */
package com.privitra.websocket.ssh;

import com.privitra.gateway.Config;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.SshOption;
import com.privitra.tools.NumberUtil;
import com.privitra.websocket.handler.AbstractParameter;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SSHParameter extends AbstractParameter {
	public static final String VERSION = "0.1.00";
	/**
	 * Keys into the parameter map; some lookups below use literal keys such as server, port, pwd
	 * and mapDisk instead.
	 */
	public static final String binary = "binary";
	public static final String user = "user";
	public static final String cols = "cols";
	public static final String rows = "rows";
	public static final String charWidth = "charWidth";
	public static final String charHeight = "charHeight";
	public static final String fontSize = "fontSize";
	public static final String keyfile = "keyfile";
	public static final String keyfilePwd = "keyfilePwd";
	public static final String terminalType = "terminalType";
	public static final String enableSFTP = "enableSFTP";
	public static final String cmdList = "cmdList";
	private static final Logger logger = Logger.getLogger(SSHParameter.class.getName());

	/**
	 * Message number for channel data in the SSH connection protocol.
	 */
	static final int SSH_MSG_CHANNEL_DATA = 94;

	public static void toConfig(Map<String,String> param,SSHConfig config,Config gConfig)
	{
		config.server = param.get("server");
		String portStr = param.get("port");
		// Set before parsing so a failed parse leaves 22.
		config.port = 22;
		if(portStr!=null)
		{
			try {
				config.port = NumberUtil.parseInt(portStr);
			} catch (NumberFormatException e) {
				logger.log(Level.WARNING, e.getMessage(), e);
			}
		}
		config.pwd = param.get("pwd");
		config.username = param.get(user);
		if(config.username==null)
		{
			config.username = "";
		}
		if(config.pwd==null)
		{
			config.pwd = "";
		}
		// Character cell size is fixed at 10 by 20 and not read from the map.
		config.charWidth = 10;
		config.charHeight = 20;
		String value = param.get(fontSize);
		if(value!=null)
		{
			try {
				config.fontSize = NumberUtil.parseInt(value);
			} catch (NumberFormatException e) {
				logger.log(Level.WARNING, e.getMessage(), e);
			}
		}
		// Unlike port and font size, these parses are not wrapped, so a NumberFormatException from
		// them reaches the caller.
		config.width = NumberUtil.parseInt(param.get("width"));
		config.height = NumberUtil.parseInt(param.get("height"));
		config.cols = NumberUtil.parseInt(param.get(cols));
		config.rows = NumberUtil.parseInt(param.get(rows));
		if(gConfig!=null){
			config.sessionRecord = gConfig.getRecording();
		}
		String record = param.get("sessionRecord");
		if(record!=null)
			config.sessionRecord = Integer.parseInt(record);
		value = param.get(SSHParameter.keyfile);
		if(value!=null)
		{
			config.keyfile = value;
			// The key file password is read only when a key file is given.
			config.keyfilePwd = param.get(SSHParameter.keyfilePwd);
		}
		value = param.get(terminalType);
		if(null!=value){
			config.terminalType = value;
		}
		value = param.get("mapDisk");
		// mapDisk wins; enableSFTP is consulted only when mapDisk is absent, and with neither the
		// default stays.
		if(value==null)
			value = param.get(enableSFTP);
		if(null!=value){
			config.enableSFTP = isTrue(value);
		}
		value = param.get("portCheckTimes");
		if(value!=null){
			config.portCheckTimes  = Integer.parseInt(value);
			// The interval is read only when a check count is given.
			value = param.get("portCheckInterval");
			if(value!=null){
				config.portCheckInterval = Integer.parseInt(value);
			}
		}
		value = param.get(cmdList);
		if(value!=null)
		{
			// The patterns are compiled here, so an invalid regular expression fails this call.
			config.cmdList = new CommandList(value);
		}
	}
	public static void toConnection(Map<String,String> param,Connection connection,Config gConfig)
	{
		// An existing SshOption is reused, so fields not set below keep their values.
		if(connection.ssh==null)
			connection.ssh = new SshOption();
		SshOption config = connection.ssh;
		connection.server = param.get("server");
		String portStr = param.get("port");
		config.port = 22;
		if(portStr!=null)
		{
			try {
				config.port = NumberUtil.parseInt(portStr);
			} catch (NumberFormatException e) {
				logger.log(Level.WARNING, e.getMessage(), e);
			}
		}
		config.password = param.get("pwd");
		config.username = param.get(user);
		if(config.username==null)
		{
			config.username = "";
		}
		if(config.password==null)
		{
			config.password = "";
		}
		String value = param.get(fontSize);
		if(value!=null)
		{
			try {
				config.fontSize = NumberUtil.parseInt(value);
			} catch (NumberFormatException e) {
				logger.log(Level.WARNING, e.getMessage(), e);
			}
		}
		if(gConfig!=null){
			config.sessionRecord = gConfig.getRecording();
		}
		String record = param.get("sessionRecord");
		if(record!=null)
			config.sessionRecord = Integer.parseInt(record);
		value = param.get(SSHParameter.keyfile);
		if(value!=null)
		{
			config.keyfile = value;
			config.keyfilePwd = param.get(SSHParameter.keyfilePwd);
		}
		value = param.get(terminalType);
		if(null!=value){
			config.terminalType = value;
		}
		value = param.get("mapDisk");
		// Only mapDisk is read here; an enableSFTP key is ignored in this form.
		if(null!=value){
			config.enableSFTP = isTrue(value);
		}
		value = param.get("portCheckTimes");
		if(value!=null){
			config.portCheckTimes  = Integer.parseInt(value);
			value = param.get("portCheckInterval");
			if(value!=null){
				config.portCheckInterval = Integer.parseInt(value);
			}
		}
		value = param.get(cmdList);
		if(value!=null)
		{
			// Stored as raw text, not compiled into a CommandList.
			config.cmdList = value;
		}
	}
}
