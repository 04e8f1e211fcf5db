/*
 * Helpers for a PostgreSQL setup that move the citext and pgcrypto extensions into pg_catalog,
 * connecting as the postgres account. They also forward readiness and extension checks to the
 * Postgres-specific initializer or adapter when the given object is one. When the configured user
 * is not postgres, the postgres password is found by trying candidates in order: first the one
 * stored in DBCredentialsAudit, then two decrypted defaults. The first candidate that opens a JDBC
 * connection is kept. Each trial and each schema change opens its own connection from the url in
 * the adapter's properties.
 */
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.DBInitializer;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.mickey.crypto.AES256Util;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PostgresUtil {
    private static final Logger LOGGER = Logger.getLogger(PostgresUtil.class.getName());

    /**
     * Does nothing unless the initializer is a DefaultPostgresDBInitializer.
     */
    public static void checkForPgIsReadybinary(final DBInitializer dbInitializer) throws IOException {
        if (dbInitializer instanceof DefaultPostgresDBInitializer) {
            ((DefaultPostgresDBInitializer) dbInitializer).checkForPgIsReadybinary();
        }
    }

    /**
     * Reads username, password and url from the current adapter's properties; a missing username
     * fails with a NullPointerException at the equals check below.
     */
    public static void changeSchemaForExtensions() throws SQLException, DataAccessException {
        LOGGER.info("Going to change schmea for extentions");
        final DBAdapter dbAdapter = RelationalAPI.getInstance().getDBAdapter();
        final Properties dbProps = dbAdapter.getDBProps();
        final String orginalUsername = dbProps.getProperty("username");
        final String password = dbProps.getProperty("password");
        final String url = dbProps.getProperty("url");
        // The extension change runs as postgres; when the configured user is anyone else, that
        // user's own password is not used and the postgres password must be discovered.
        if (orginalUsername.equals("postgres")) {
            LOGGER.info("Going to change schmea for extentions using given account");
            changeSchemaForExtension(orginalUsername, password, url);
        }
        else {
            final String superUserpassword = getPostgresPassword(url);
            LOGGER.info("Going to change schmea for extentions using postgres account");
            changeSchemaForExtension("postgres", superUserpassword, url);
        }
        LOGGER.info("Schema changed for extentions");
    }
    
    /**
     * Candidate order is fixed: the stored password first, then the two defaults. If none of them
     * connects, getMatchingDBPassword throws IllegalArgumentException.
     */
    public static String getPostgresPassword(final String url) throws DataAccessException {
        final String passwordFromDB = getSuperUserPasswordFromDB();
    	final String [] uuids = getDefaultPostgresPasswords();
        return getMatchingDBPassword("postgres", url, passwordFromDB, uuids[0], uuids[1]);
    }
    
    /**
     * Returns a two-element array, each entry being AES256Util.decrypt applied to a fixed string.
     */
    public static String[] getDefaultPostgresPasswords()  {
    	final String uuid1 = "23943eab20c6a41356a236155e9bd134566a395d5eb34f633c5b12d904e1a7091d8b9b05";
        final String uuid2 = "daeaac45114e53a757fb95564d8534cd6e7ff82e0eed4276450bdb342dfd07760c65c92c";       
        return new String [] {AES256Util.decrypt(uuid1), AES256Util.decrypt(uuid2)};
    }
    
    /**
     * Null entries are skipped, so a null from getSuperUserPasswordFromDB just moves on to the
     * next candidate. Every non-null entry costs one connection attempt until one succeeds.
     */
    public static String getMatchingDBPassword(final String username, final String url, String ... passwords) {
    	for (String password : passwords ) {
    		if (password != null && isPassword(username, password, url)) {
    			return password;
    		}
    	}
    	throw new IllegalArgumentException ("Super user password cannot be found");
    }

    /**
     * Fetches DBCredentialsAudit rows whose USERNAME equals postgres (comparator 0) and returns
     * the PASSWORD of the first row, or null when no row matches.
     */
    public static String getSuperUserPasswordFromDB() throws DataAccessException {
    	final String tableName = "DBCredentialsAudit";
        final DataObject dao = DataAccess.get(tableName, new Criteria(new Column(tableName, "USERNAME"), "postgres", 0));
        final Iterator<Row> iterator = dao.getRows(tableName);
        if (iterator.hasNext()) {
		    final Row row = iterator.next();
		    return (String)row.get("PASSWORD");
		}
		return null;
	}
    
    /**
     * A password counts as correct exactly when a connection opens; that connection is closed at
     * once, and any SQLException is logged at FINE and turns into false.
     */
    protected static boolean isPassword(final String username, final String password, final String url) {
    	try (final Connection conn = DriverManager.getConnection(url, username, password)) {
    		return true;
		} catch (SQLException e) {
			LOGGER.log (Level.FINE, e.getMessage(), e);
		}
    	return false;
    }
    
    /**
     * Uses the default pair of extensions, citext and pgcrypto.
     */
    public static void changeSchemaForExtension(final String userName, final String password, final String url) throws SQLException {
    	changeSchemaForExtension (userName, password, url, "citext", "pgcrypto");
    }
    
    /**
     * Works in two passes on one connection. First it collects each named extension whose
     * namespace is not pg_catalog. Then it runs ALTER EXTENSION ... SET SCHEMA pg_catalog for each
     * collected name. An extension that is not installed returns no row and is skipped, as is one
     * already in pg_catalog.
     */
    public static void changeSchemaForExtension(final String userName, final String password, final String url, final String... extentions) throws SQLException {
    	try (final Connection connection = DriverManager.getConnection(url, userName, password)) {
    		final List<String> alterExtns = new ArrayList<>(extentions.length);
    		for (String extn : extentions) {
    			String query = "SELECT n.nspname FROM pg_catalog.pg_extension e LEFT JOIN pg_catalog.pg_namespace n ON n.oid = e.extnamespace LEFT JOIN pg_catalog.pg_description c ON c.objoid = e.oid AND c.classoid = 'pg_catalog.pg_extension'::pg_catalog.regclass where e.extname = ?";
    			LOGGER.log(Level.INFO, "Going to execute :: {0}", query);
    			try (final PreparedStatement stmt = connection.prepareStatement(query)) {
    				stmt.setString(1, extn);
    				try (final ResultSet rs = stmt.executeQuery()) {
    					if (rs.next()) {
    						String schema = rs.getString(1);
    						if (!schema.equals("pg_catalog")) {
    							alterExtns.add(extn);
    						}
    					}
    				}
    			}
    		}
    		LOGGER.log(Level.INFO, "Extentions to alter {0}", alterExtns);
    		for (String extn : alterExtns) {
    			String query = "ALTER EXTENSION "+extn+" SET SCHEMA pg_catalog";
    			LOGGER.log(Level.INFO, "Going to execute :: {0}", query);
    			try (final Statement statement = connection.createStatement()) {
    				statement.execute(query);
    			}
    		}
    	} 
    }

    /**
     * Returns -1 when the initializer is not a DefaultPostgresDBInitializer, otherwise whatever
     * that initializer's isPgReady returns.
     */
    public static int isPgReady(final DBInitializer dbInitializer, int port, String host, String userName) throws IOException {
        if (dbInitializer instanceof DefaultPostgresDBInitializer) {
            return ((DefaultPostgresDBInitializer) dbInitializer).isPgReady(port, host, userName);
        }
        return -1;
    }

    /**
     * Adapters other than PostgresDBAdapter are ignored.
     */
    public static void checkAndCreatePostgresExtensions(final DBAdapter dbAdapter, final Connection connection) throws Exception{
        if (dbAdapter instanceof PostgresDBAdapter) {
            ((PostgresDBAdapter) dbAdapter).checkAndCreatePostgresExtensions(connection);
        }
    }
}
