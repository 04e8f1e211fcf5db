package com.adventnet.passtrix.utils.SQL;

import com.adventnet.passtrix.constants.SQLConfigurationConstants;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import org.json.JSONObject;

/**
 * A JDBC connection to a database server built from the connection settings of a task (keys of
 * {@link SQLConfigurationConstants}): the driver class, the connection URL, the connection properties
 * (user, password, ...) and the system properties the driver needs.
 */
public class SQLInstance implements AutoCloseable {
    private Connection connection;

    public SQLInstance build(JSONObject connectionJson) throws Exception {
        JSONObject systemProps = connectionJson.optJSONObject(SQLConfigurationConstants.SYSTEM_PROPERTIES);
        if (systemProps != null) {
            for (String key : systemProps.keySet()) {
                System.setProperty(key, systemProps.getString(key));
            }
        }
        String driver = connectionJson.optString(SQLConfigurationConstants.DRIVER_CLASS_NAME, "");
        if (!driver.isEmpty()) {
            Class.forName(driver);
        }
        Properties props = new Properties();
        JSONObject connProps = connectionJson.optJSONObject(SQLConfigurationConstants.CONNECTION_PROPERTIES);
        if (connProps != null) {
            for (String key : connProps.keySet()) {
                props.setProperty(key, String.valueOf(connProps.get(key)));
            }
        }
        connection = DriverManager.getConnection(connectionJson.getString(SQLConfigurationConstants.JDBC_CONNECTION_URL), props);
        return this;
    }

    public Connection getConnection() {
        return connection;
    }

    @Override
    public void close() throws Exception {
        if (connection != null && !connection.isClosed()) {
            connection.close();
        }
    }
}
