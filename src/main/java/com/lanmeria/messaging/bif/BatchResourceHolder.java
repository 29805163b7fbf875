/*
 * Keeps one static JDBC connection for a batch job, opened through DriverManager by initialize and
 * returned to every getConnection caller until closeResources closes it. Auto-commit is off, so
 * callers commit or roll back themselves. A job parameter map is stored beside it and is set and
 * read by other classes.
 */
package com.lanmeria.messaging.bif;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A convenience structure for managing common resources.
 * The resources are initialized in the BatchProcessor class.
 */
public final class BatchResourceHolder
{
    private static Connection _connection = null;
    private static Map _jobParameterMap = null;
    private static final Logger _logger = Logger.getLogger(BatchResourceHolder.class);

    public static void initialize(final String username,
                                  final String password,
                                  final String connectionURL,
                                  final String jobName) throws SQLException
    {
        try
        {
            // Loading the driver class lets DriverManager find the Oracle driver; a failure is
            // reported as SQLException.
            Class.forName("oracle.jdbc.OracleDriver");
        }
        catch (Exception e)
        {
            throw new SQLException("Could not load class oracle.jdbc.OracleDriver");
        }

        //Jsub support
        String conURL = connectionURL;
        // Only a user name starting with '[' rewrites the URL, so the name must be non-empty.
        if (username.charAt(0) == '[')
        {
            String ociDriver = "jdbc:oracle:oci:";
            if (connectionURL.indexOf(ociDriver) < 0)
            {
                System.out.println("Only the Oracle OCI driver is supported with Job Submission Proxy");
            }
            else
            {
                // For user [a], password x@y gives jdbc:oracle:oci:[a]/x@y, while password y gives
                // jdbc:oracle:oci:[a]/@y.
                if (password.indexOf('@') != -1)
                {
                    conURL = ociDriver + username + "/" + password;
                }
                else
                {
                    conURL = ociDriver + username + "/@" + password;
                }
            }
        }
        _connection = DriverManager.getConnection(conURL, username, password);
        _connection.setAutoCommit(false);
    }

    /**
     * Throws IllegalStateException until initialize has stored a connection.
     */
    public static Connection getConnection()
    {
    	if (_connection != null) {
            return _connection;
        }
        throw new IllegalStateException("BannerResourceHolder must be initialized");
    }

    public static void closeResources() throws SQLException
    {
        // Also throws IllegalStateException when initialize never ran.
        if(_connection != null)
        {
            _connection.close();
            return;
        }
        throw new IllegalStateException("BannerResourceHolder must be initialized");
    }

    public static Map getJobParameterMap()
    {
        return _jobParameterMap;
    }

    public static void setJobParameterMap(Map map)
    {
        _jobParameterMap = map;
    }
    
}
