/*
 * Patch step that moves a SQL Server setup from the jtds driver to the Microsoft JDBC driver in
 * database_params.conf. install loads the persistence configuration and acts only when DBName is
 * mssql: it backs up the conf file, rewrites drivername, converts the url and proves it by opening
 * a connection, returning 1, or 9 on any Throwable. revert restores the backup under the same
 * mssql check and returns 1, or UpdateManagerUtil.halt() on failure. The copy under
 * backUpDir/jtdsdbconf is the only state install and revert share.
 */
package com.adventnet.persistence;

import com.adventnet.tools.update.PrePostProcessInterface;
import com.adventnet.tools.update.installer.UpdateManager;
import com.zoho.framework.utils.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/** Migrating SQL Server from the jtds driver to the jdbc driver.
 *  
 * <ul>
 * <li>drivername property in database_params.conf will be updated with jdbc driver </li>
 * <li> URL in database_params.conf may be updated </li>
 * </ul>
 *
 */

public class SQLServerJDBCDriverMigration implements PrePostProcessInterface{
    private static final Logger LOGGER = Logger.getLogger(SQLServerJDBCDriverMigration.class.getName());
    
    @Override
    public String getErrorMsg() {
        return "Error Occured..."; //No I18N
    }
    
    @Override
    public Object[] getFilesToModify () {
        return null;
    }
    
    @Override
    public int install (Properties prefs) {
        try {
            PersistenceInitializer.loadPersistenceConfigurations();
            if (PersistenceInitializer.getConfigurationValue("DBName").equals("mssql")) {
                handleDriverUpdate();
            }
            return 1;
        }
        catch (final Throwable e) {
            e.printStackTrace();
            return 9;
        }
    }
    
    @Override
    public boolean isFilesToBeBackedUp () {
        return true;
    }
    
    @Override
    public int revert (Properties prefs) {
        try {
            PersistenceInitializer.loadPersistenceConfigurations();
            if (PersistenceInitializer.getConfigurationValue("DBName").equals("mssql")) {
                handleRevertForDriverUpdate();
            }
            return 1;
        }
        catch (final Exception e) {
            e.printStackTrace();
            return UpdateManagerUtil.halt();
        }
    }
    
    // Migrating from jtds to jdbc by changing the name of the driver and reencoding the property "URL" to a compatible one.
    protected void handleDriverUpdate() throws Exception {
        final Properties dbProps = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
        // Nothing changes unless drivername is exactly the jtds class, so running install again
        // after a successful migration only logs.
        if (dbProps.getProperty("drivername").equals("net.sourceforge.jtds.jdbc.Driver")) { //No I18N
            final String backUpDir = UpdateManagerUtil.getBackUpDir();
            final File backUpdbParamsFile = Paths.get(backUpDir, "jtdsdbconf", "database_params.conf").toFile(); //No I18N
            // The copy is taken from server.home/conf before any rewrite so revert has the
            // untouched file; server.home defaults to the working directory.
            FileUtils.copyFile(Paths.get(System.getProperty("server.home", "."), "conf", "database_params.conf").toFile(), backUpdbParamsFile); //No I18N
            LOGGER.info("database_params.conf is copied to " + backUpdbParamsFile.getAbsolutePath() + " for jtds to jdbc driver conversion."); //No I18N
            // The driver name is written before the url is converted, and url conversion opens
            // live connections. If that throws, the file keeps the new driver name with the old
            // url, and the exception reaches install.
            if (!this.updateDriverNameInDBConf()) {
                throw new Exception("database_params.conf is not updated with jdbc sqlserver driver name.");
            }
            LOGGER.info("SQL Server driver name is successfully updated in database_params.conf");
            if (!this.updateConnectionUrlInDBConf(dbProps.getProperty("url"))) {
                throw new Exception("database_params.conf is not updated with jdbc sqlserver compatible url.");
            }
            LOGGER.info("SQL Server compatible url is successfully updated in database_params.conf");
        }
        else {
            LOGGER.info("database_params.conf does not contain jtds related drivername property.");
        }
    }
    
    private boolean updateConnectionUrlInDBConf(final String jtdsConnectionUrl) throws Exception {
        final String jdbcConnectionUrl = this.getJdbcDriverCompatibleConnectionUrl(jtdsConnectionUrl);
        LOGGER.info("New connection url: " + jdbcConnectionUrl);
        return this.updateInDBConf("url", jdbcConnectionUrl);
    }
    
    protected String getJdbcDriverCompatibleConnectionUrl(String connectionUrl) throws Exception {
        final StringTokenizer tokenizer = new StringTokenizer(connectionUrl, ";", false);
        final Properties dbProps = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
        final String username=dbProps.getProperty("username");
        // The password comes from the product stat oldPassword, not from the conf file, and that
        // stat is removed only after the final connection succeeds.
        final String password=UpdateManager.getProductStat("oldPassword");
        // Only the exact spellings DatabaseName= and databaseName= are recognised, and
        // String.replace swaps every occurrence of /name, not just the first.
        if(!connectionUrl.contains("DatabaseName=") && !connectionUrl.contains("databaseName="))
    	{
	        final String token=tokenizer.nextToken();
	        final String strToBeReplaced = token.substring(token.lastIndexOf("/") + 1);
	        LOGGER.info("Going to replace the string: "+strToBeReplaced);
	        connectionUrl=connectionUrl.replace("/"+strToBeReplaced, ";databaseName="+strToBeReplaced);
	        connectionUrl=connectionUrl.replace(":jtds","");
    	}
    	else
    	{
    		connectionUrl=connectionUrl.replace(":jtds","");
    	}
        // Under Windows authentication useNTLMv2=true is stripped. When a username or password
        // exists and no NTLM scheme is set yet, authenticationScheme=NTLM is tried with a test
        // connection, and on failure that parameter is removed again so the url goes on without
        // it.
        if(isWindowsAuthenticationEnabled(connectionUrl)) {
        	LOGGER.info("windows authentication is enabled in the system.");
        	if(connectionUrl.endsWith(";")) {
	  		 connectionUrl=connectionUrl+"integratedSecurity=true;";
	  	}else {
	  		 connectionUrl=connectionUrl+";integratedSecurity=true;";
	  	}
        	connectionUrl=connectionUrl.replace(";useNTLMv2=true","");
            if(!connectionUrl.contains("authenticationScheme=NTLM")) {
            	if(!StringUtils.isEmpty(username) || !StringUtils.isEmpty(password))
            	{
            		LOGGER.info("Going to check using NTLM authentication");
            		if(connectionUrl.endsWith(";")) {
                		 connectionUrl=connectionUrl+"authenticationScheme=NTLM;";
                	}else {
                		 connectionUrl=connectionUrl+";authenticationScheme=NTLM;";
                	}
            		LOGGER.info("connection url using ntlm:: " +connectionUrl);
            		LOGGER.info("user name:: " +username);
            		Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver"); //No I18N
            		try(final Connection conn = DriverManager.getConnection(connectionUrl, username, password))
                    {
                        LOGGER.info("Connection attempt is successful using NTML Authentication.");
                    }
            		catch (final Exception ex)
            		{
            		    LOGGER.log(Level.INFO, "Windows authentication using NTLM Authentication is failed. Hence using Kerberos authentication. {0}", ex);
            		    connectionUrl=connectionUrl.replace(";authenticationScheme=NTLM", "");
            		}
            	}
            }
       }
       LOGGER.info("url to be tested:: "+ connectionUrl);
	   Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver"); //No I18N
       // The final test connects without credentials only when both username and password are
       // empty; a failure here throws, so the url is never written and oldPassword is kept.
       if(StringUtils.isEmpty(username) && StringUtils.isEmpty(password))
       {
    	   try(final Connection conn = DriverManager.getConnection(connectionUrl);) 
           {
               LOGGER.info("Connection attempt is successful without username and password.");
           }
       }
       else
       {
           try(final Connection conn = DriverManager.getConnection(connectionUrl, username, password);) 
           {
               LOGGER.info("Connection attempt is successful with username and password.");
           }
       }
    	UpdateManager.removeProductStat("oldPassword");
	   return connectionUrl;
    }
    
    /**
     * Lowercasing with Locale.ENGLISH keeps the check independent of the default locale, so
     * useNTLMv2=TRUE or Domain= also match.
     */
    protected boolean isWindowsAuthenticationEnabled(final String connectionUrl) {
    	final String urlInLowerCase = connectionUrl.toLowerCase(Locale.ENGLISH);
    	if (urlInLowerCase.contains("usentlmv2=true") || urlInLowerCase.contains("domain=")) {
    		return true;
    	}
    	return false;
    }
    
    private boolean updateDriverNameInDBConf() throws IOException {
        return this.updateInDBConf("drivername", "com.microsoft.sqlserver.jdbc.SQLServerDriver"); //No I18N
    }
    
    @SuppressWarnings("resource")
	private boolean updateInDBConf(final String propertyName, final String propertyValue) throws IOException {
        final String fileNameWithAbsolutePath = PersistenceInitializer.getDBParamsFilePath();
        final File dbparamsPath = new File(fileNameWithAbsolutePath);
        final StringBuffer buffer = new StringBuffer();
        BufferedReader br = null;
        BufferedWriter bw = null;
        boolean addedNewValue = false;
        try {
            br = new BufferedReader(new FileReader(dbparamsPath));
            for (String str = br.readLine(); str != null; str = br.readLine()) {
                str = str.trim();
                // propertyName goes into the regex as is, and the character after it must be = or
                // a space, so a longer key such as urlx does not match.
                if (str.matches("(#*)(" + propertyName + ")(=| ).*")) { //No I18N
                    if (!addedNewValue) {
                        buffer.append(propertyName + "=" + propertyValue + "\n"); //No I18N
                        addedNewValue = true;
                    }
                }
                else {
                    buffer.append(str + "\n"); //No I18N
                }
            }
            bw = new BufferedWriter(new FileWriter(dbparamsPath));
            bw.write(buffer.toString());
        }
        catch (final Exception ex) {
            ex.printStackTrace();
            return addedNewValue;
        }
        finally {
            if (br != null) {
                br.close();
            }
            if (bw != null) {
                bw.close();
            }
        }
        return addedNewValue;
    }
    
    /**
     * The backup exists only if install found the jtds driver, so otherwise revert leaves the conf
     * file alone.
     */
    protected void handleRevertForDriverUpdate() throws Exception {
        final String backUpDir = UpdateManagerUtil.getBackUpDir();
        final File backUpdbParamsFile = Paths.get(backUpDir, "jtdsdbconf", "database_params.conf").toFile(); //No I18N
        if (backUpdbParamsFile.exists()) {
            LOGGER.info("Going to revert the database_params.conf: handleRevertForJtdsToJdbcConversion"); //No I18N
            FileUtils.copyFile(backUpdbParamsFile, Paths.get(System.getProperty("server.home", "."), "conf", "database_params.conf").toFile()); //No I18N
            LOGGER.info("Reverted database_params.conf successfully."); //No I18N
        }
    }
    
}
