/*
 * Verifies, resets and discovers database accounts over JDBC, driven by a JSONObject whose
 * connectionJson part is handed to SQLInstance.build. Each public action delegates to a private
 * worker. Verification succeeds when a connection opens. Discovery runs the configured query, or a
 * fixed Oracle fallback, and collects names from the column that syncType selects. Reset fills
 * placeholders in the configured change-password query and executes it. Connection, statement and
 * result set live in fields closed in finally blocks, so concurrent actions on one instance would
 * share them.
 */
package com.adventnet.passtrix.actions;

import com.adventnet.passtrix.utils.HelperUtil;
import com.adventnet.passtrix.utils.SQL.SQLInstance;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SQLPasswordActions 
{
	
	private static final Logger LOGGER = Logger.getLogger(SQLPasswordActions.class.getName());
	/**
	 * Request data from the constructor; read for connectionJson, syncType and the values placed
	 * into the change-password query.
	 */
	private final JSONObject sqlActionData;
	private boolean isUpdatedPassword = false;
	private Long updatedResourceId;
	private JSONObject resetJson;
	/**
	 * Set to true once discovery finds an account and copied into SUCCESSMESSAGE; nothing resets
	 * it, so it stays true for later calls on the same instance.
	 */
	Boolean result = false;
	
	/*
	 * Variables for connectivity
	 */
	private String newPassword="";
	/**
	 * Shared by discoverAccounts and changeRemotePassword, each of which closes it in its finally
	 * block.
	 */
	private Connection conn;
	private ResultSet dataSet;
	private Statement stmt;
	
	
    public SQLPasswordActions(final JSONObject sqlActionData) 
    {
		this.sqlActionData = sqlActionData;
        
	}
    
    /**
     * This and isPasswordInSync both return the same connection test result.
     */
    public JSONObject verifyPasswordViaAppGateway()
    {
        return verifyPasswordforSQL();
    }
    
    public JSONObject isPasswordInSync()
    {
        return verifyPasswordforSQL();
    }
    
    /**
     * Failures inside discovery are rethrown as RuntimeException; on normal return
     * parseAccountHash adds workStatus.
     */
    public JSONObject discoverAccountsforSQL() throws SQLException
    {
        JSONObject accountsJSON= discoverAccounts();
        return parseAccountHash(accountsJSON);
    }
    
    public JSONObject resetPasswordViaAppGateway() throws SQLException
    {
        return changeRemotePassword(this.sqlActionData);
    }
    
    public JSONObject resetPassword() throws SQLException
    {
        return changeRemotePassword(this.sqlActionData);
    }
    
    /**
     * A connection that opens gives syncStatus 1 and isSync true; a null connection gives 2 and
     * false. Any exception from build or getConnection is rethrown as a RuntimeException carrying
     * only the message.
     */
    private JSONObject verifyPasswordforSQL()
    {
        LOGGER.log(Level.INFO,"Verifying password for SQL");

        int syncStatus = 2;
        boolean isSync = false;
        JSONObject result = new JSONObject();
        try {
			// try-with-resources closes the SQLInstance before the result object is filled.
			try (SQLInstance sqlInstance = new SQLInstance().build(this.sqlActionData.getJSONObject("connectionJson"))) {
				if(null != sqlInstance.getConnection()){
					syncStatus = 1;
					isSync = true;
			    }   
			}
    	} catch(Exception exception){
            LOGGER.log(Level.INFO,"Password Verification for SQL failed");
            throw new RuntimeException(exception.getMessage());
        }
        result.put("syncStatus",syncStatus);
        result.put("isSync",isSync);
        return result;
    }
    
    private JSONObject discoverAccounts() throws SQLException
    {
        LOGGER.log(Level.INFO,"Discovering accounts for SQL");

        JSONObject accountHash = new JSONObject();
		try (SQLInstance sqlInstance = new SQLInstance().build(this.sqlActionData.getJSONObject("connectionJson"))) {
			// Also stored in the field so the finally block can close it.
			conn = sqlInstance.getConnection();
			if(sqlInstance.getConnection() != null ) {
				String status=null;
				String query = null;
				// If reading or running the configured query fails, only Oracle types retry with a
				// fixed query over DBA_USERS; the other types have no fallback.
				try {
					stmt = conn.createStatement();
					query = this.sqlActionData.getJSONObject("connectionJson").getString("Accounts Discovery Query");
					dataSet = stmt.executeQuery(query);
				} catch (Exception ex) {
					if (dataSet != null) {
						dataSet.close();
					}
					if (this.sqlActionData.getString("syncType").equals("oracle") || this.sqlActionData.getString("syncType").equals("Oracle DB Server")) {
						query = "SELECT USERNAME,ACCOUNT_STATUS FROM DBA_USERS WHERE password IS NOT NULL";
						dataSet = stmt.executeQuery(query);
					}
				}
				String accName = null;
				ArrayList<String> accountList = new ArrayList<>();

				// The column depends on syncType: User for MySQL, usename for PostgreSQL, name for
				// MS SQL and Sybase, and USERNAME plus ACCOUNT_STATUS for Oracle. An unmatched
				// type leaves accName null and adds nothing.
				while (dataSet.next()) {
				    if(this.sqlActionData.getString("syncType").equals("mysql") || this.sqlActionData.getString("syncType").equals("MySQL Server")) {
						accName = dataSet.getString("User");
					}
					else if(this.sqlActionData.getString("syncType").equals("postgresql") || this.sqlActionData.getString("syncType").equals("PostgreSQL")) {
						accName = dataSet.getString("usename");
					}
					else if(this.sqlActionData.getString("syncType").equals("mssql") || this.sqlActionData.getString("syncType").equals("MS SQL Server")){
						accName = dataSet.getString("name");
					}
					else if(this.sqlActionData.getString("syncType").equals("oracle") || this.sqlActionData.getString("syncType").equals("Oracle DB Server")) {
						accName = dataSet.getString("USERNAME");
						status=dataSet.getString("ACCOUNT_STATUS");
					}
					else if(this.sqlActionData.getString("syncType").equals("sybase") || this.sqlActionData.getString("syncType").equals("Sybase ASE")){
						accName = dataSet.getString("name");
					}

					// STATUS and SUCCESSMESSAGE are written only after at least one account is
					// found, so an empty result set yields an empty accountList that
					// parseAccountHash reports as workStatus false. status is the last Oracle
					// row's ACCOUNT_STATUS and null for other types.
					if (accName != null) {
						accountList.add(accName);
						accountHash.put("STATUS", "SUCCESS");
						accountHash.put("status",status);
						result = true;
						accountHash.put("SUCCESSMESSAGE", result);
					}
					
				}
				// Written only when a connection was obtained; with no connection the hash is
				// returned empty.
				accountHash.put("accountList", accountList);
			}
		} catch(Exception exception){
			LOGGER.log(Level.INFO,"Discovering accounts for SQL failed");
			LOGGER.log(Level.INFO,exception.getMessage());
			LOGGER.log(Level.FINEST,exception.getMessage(),exception);

			throw new RuntimeException(exception);
		} finally {
			// Runs on success and on failure; errors while closing the result set or statement are
			// logged at FINEST, not thrown.
			if(null != conn && !conn.isClosed()){
				conn.close();
			}
			try {
				if(null != dataSet && !dataSet.isClosed()){
					dataSet.close();
				}
				if(null != stmt && !stmt.isClosed()){
					stmt.close();
				}
			} catch(Exception exception){
			    LOGGER.log(Level.FINEST, "Exception occurred while closing statement or resultset {0}"+exception);
			} catch(Error error){
			    LOGGER.log(Level.FINEST, "Error occurred while closing statement {0}"+error);
			}
        }
		return accountHash;
    }
    
    /**
     * Adds workStatus true when discovery marked success. Otherwise it adds workStatus false with
     * message taken from FAILEDSTATUS, or an empty string when that key is absent. The object
     * passed in is changed in place and returned.
     */
    private JSONObject parseAccountHash(JSONObject dataJson)
    {
        try {
            if(dataJson.has("SUCCESSMESSAGE") && "SUCCESS".equals(dataJson.getString("STATUS"))){
                JSONArray accounts = dataJson.getJSONArray("accountList");
                dataJson.put("accountList", accounts);
                dataJson.put("workStatus", true);
            } else {
                dataJson.put("message", dataJson.has("FAILEDSTATUS") ?  dataJson.get("FAILEDSTATUS") : "" );
                dataJson.put("workStatus", false);
            }
        } catch (Exception exce) {
            LOGGER.log(Level.INFO,exce.getMessage());
            LOGGER.log(Level.FINEST,exce.getMessage(),exce);
            dataJson.put("workStatus",false);
            dataJson.put("isErrorOrException",true);
            dataJson.put("EXCEPTION_NAME",exce.getMessage());
            dataJson.put("errorData",exce.getStackTrace());
            dataJson.put("unparsedData",dataJson);
        }
        return dataJson;
    }
    
    /**
     * Opens a connection from connectionJson, fills the change-password query template and runs it
     * with Statement.execute. isResetDone is true only when execute returns without error. A null
     * or closed connection logs and returns false. Every exception is rethrown as RuntimeException
     * after the finally block closes the connection and statement.
     */
    private JSONObject changeRemotePassword(final JSONObject sqlActionData) throws SQLException 
    {
        LOGGER.log(Level.INFO,"Remote Password reset for SQL started...");
        JSONObject result = new JSONObject();
        boolean isResetDone = false;
		try (SQLInstance sqlInstance = new SQLInstance().build(this.sqlActionData.getJSONObject("connectionJson"))) {
			conn = sqlInstance.getConnection();
			if(conn != null && ! conn.isClosed() ){
				stmt = conn.createStatement();
				String query = this.sqlActionData.getJSONObject("connectionJson").getString("Change Account Password Query");
				// Values come from the parameter, which both callers pass as the same object as
				// the field.
				query = reformChangePasswordQuery(sqlActionData, query);
				stmt.execute(query);
				isResetDone = true;
			}else{
				LOGGER.log(Level.INFO,"Error while resetting the password. Can't create JDBC connection");
			}
		} catch(SQLException ce){
			
			LOGGER.log(Level.FINEST, "Exception occurred while connecting the sql server {0} "+ce);
			throw new RuntimeException(ce);
		} catch(Exception ex){
			LOGGER.log(Level.FINEST, "Exception occurred while resetting the password {0}"+ex);
			throw new RuntimeException(ex);
		}
		finally {
			if(null != conn && !conn.isClosed()){
				conn.close();
			}
			try {
				if(null != stmt && !stmt.isClosed()){
					stmt.close();
				}
			} catch(Exception exception){
			    LOGGER.log(Level.FINEST, "Exception occurred while closing statement {0}"+exception);
			} catch(Error error){
			    LOGGER.log(Level.FINEST, "Error occurred while closing statement {0}"+error);
			}
		}
        result.put("isResetDone",isResetDone);
        LOGGER.log(Level.FINEST,"SQL change password completed");
		return result;
    }
    
    /**
     * Replaces %USERNAME%, %NEWPASSWORD%, %OLDPASSWORD%, %HOSTNAME% and %ADMINPASSWORD% with the
     * matching values, each with its single quotes doubled. It goes ahead when
     * HelperUtil.isNonEmptyString accepts either newPassword or oldPassword; otherwise it throws,
     * and the catch wraps that in a second RuntimeException. Example: newPassword ab'c turns
     * '%NEWPASSWORD%' into 'ab''c'.
     */
    private String reformChangePasswordQuery(JSONObject resetJson,String query) 
    {
        LOGGER.log(Level.INFO,"Entering reformChangePasswordQuery");
		try {
			String accountName = resetJson.optString("userAccount","");
			String newPassword = resetJson.optString("newPassword","");
			String oldPassword = resetJson.optString("oldPassword","");
			String adminPassword = resetJson.optString("adminPassword","");
			// optString turns each missing key into an empty string, so the placeholder for an
			// absent value is replaced by nothing.
			String hostName = resetJson.optString("DnsName","");
			if(HelperUtil.isNonEmptyString.test(newPassword) || HelperUtil.isNonEmptyString.test(oldPassword)) {
				query = query.replace("%USERNAME%", escapeSqlLiteral(accountName));
				query = query.replace("%NEWPASSWORD%", escapeSqlLiteral(newPassword));
				query = query.replace("%OLDPASSWORD%", escapeSqlLiteral(oldPassword));
				query = query.replace("%HOSTNAME%", escapeSqlLiteral(hostName));
				query = query.replace("%ADMINPASSWORD%", escapeSqlLiteral(adminPassword));
				return query;
			} else {
				LOGGER.log(Level.INFO,"New password or old password is empty for the query {0}" + query);
				throw new RuntimeException("New password or old password is empty for the query " + query);
			}
		}catch(Exception exception){
			throw new RuntimeException(exception);
		}
    }
    
    /**
     * Doubles each single quote, e.g. it's becomes it''s, which is how standard SQL writes a quote
     * inside a '...' literal; all other characters pass through unchanged.
     */
    private static String escapeSqlLiteral(String value)
    {
        return value.replace("'", "''");
    }
    
    /**
     * Opens a plain TCP socket to dnsName:port and returns true if the connect succeeds;
     * resolution or connection errors are logged and give false. The declared IOException can come
     * only from closing the socket.
     */
    public static boolean isDeviceAvailable(int port, String dnsName) throws IOException {
		Socket sock = null;
		boolean isDeviceAvailable = false;
		try {
			LOGGER.log(Level.FINEST, "Going to connect the mysql server {0}"+dnsName);
			sock = new Socket(InetAddress.getByName(dnsName), port);
			LOGGER.log(Level.FINEST, "Successfully connect the mysql server {0}"+dnsName);
		    isDeviceAvailable = true;
		    
		} catch(Exception ex) {
			LOGGER.log(Level.INFO, "Error connecting the mysql server : {0}"+ex.getMessage());
			LOGGER.log(Level.FINEST, "Exception trace : {0}"+ex);
		} finally {
			if(sock != null) {
				sock.close();
			}
		}
		LOGGER.log(Level.FINEST, "isDeviceAvailable : {0}"+isDeviceAvailable);
		return isDeviceAvailable;
	}
    
    private static void updateCurrentPassword(final JSONObject sqlActionData) {
		String rootAccountPassword = sqlActionData.getString("rootAccountPassword");
		sqlActionData.getJSONObject("connectionJson").getJSONObject("Connection Properties").put("password", rootAccountPassword);
	}
}
