/*
 * Keeps batch resources in static fields shared by the whole process: an Oracle data source built
 * by initialize, plus the job name and a job parameter map set by callers. initialize must run
 * first. Each getSecuredConnection call then takes a new connection from the data source, with
 * manual commit and the job's privileges enabled. closeResources closes the data source.
 */
package com.lanmeria.messaging.bif;

import com.lanmeria.messaging.bif.banner.security.BatchSecurity;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import oracle.jdbc.pool.OracleDataSource;

import org.apache.log4j.Logger;

public final class BatchMultiResourceHolder {

	protected static final String POOL_MIN_IDLE = "pool.min.idle";
	protected static final String POOL_MAX_IDLE = "pool.max.idle";
	protected static final String POOL_MAX_CONN = "pool.max.conn";
	private static final String POOL_MAX_WAIT_MS = "pool.max.wait.ms";
	private static final String DRIVER = "oracle.jdbc.OracleDriver";

	/**
	 * Replaced on every initialize call; the other methods use the last one built.
	 */
	private static OracleDataSource dataSource;
	private static Map _jobParameterMap = null;
	private static Logger _logger = Logger.getLogger(BatchResourceHolder.class);
	private static String _jobName = null;

	public static void initialize(String username, String password, String connectionURL, String jobName,
			int connMaxWaitInMs) throws SQLException {
		_logger.debug("INIT DATASOURCE");
		_jobName = jobName;

		dataSource = new OracleDataSource();

		dataSource.setURL(getConnectionURL(username, password, connectionURL));
		dataSource.setUser(username);
		dataSource.setPassword(password);
		// The login timeout is in seconds; a part of a second counts as a whole one.
		dataSource.setLoginTimeout((connMaxWaitInMs + 999) / 1000);
		// the data source URL may embed the password, so only the configured URL is logged
		_logger.debug("DATASOURCE: " + connectionURL + "  " + dataSource.getServerName());
		
	}

	/**
	 * The caller owns the returned connection and must close it; readOnly is unboxed, so passing
	 * null fails.
	 */
	public static Connection getSecuredConnection(Boolean readOnly) throws SQLException {

		Connection con = dataSource.getConnection();
		con.setAutoCommit(false);
		con.setReadOnly(readOnly); 
		BatchSecurity.enablePrivileges(con, _jobName);
		return con;
	}

	public static void closeResources() throws SQLException {
		dataSource.close();
		_logger.info("CLOSE RESOURCEs");

	}

	public static Map getJobParameterMap() {
		return _jobParameterMap;
	}

	public static void setJobParameterMap(Map map) {
		_jobParameterMap = map;
	}

	public static String getJobName() {
		return _jobName;
	}

	private static String getConnectionURL(String username, String password, String connectionURL) {
		String ret = connectionURL;
		// Only a user name starting with '[' changes the URL, so the name must be non-empty. If
		// the configured URL lacks the OCI prefix, a message is printed and the URL is returned as
		// given.
		if (username.charAt(0) == '[') {
			String ociDriver = "jdbc:oracle:oci:";
			if (connectionURL.indexOf(ociDriver) < 0) {
				System.out.println("Only the Oracle OCI driver is supported with Job Submission Proxy");
			} else {
				// User [a] with password x@y gives jdbc:oracle:oci:[a]/x@y; with password y it
				// gives jdbc:oracle:oci:[a]/@y.
				ret = ociDriver + username + ((password.indexOf('@') != -1) ? "/" : "/@") + password;
			}
		}
		return ret;
	}

	private static int getSysPropAsInt(String key, int defVal) {
		String val = System.getProperty(key);
		return val == null ? defVal : Integer.parseInt(val);
	}

	private static long getSysPropAsLong(String key, long defVal) {
		String val = System.getProperty(key);
		return val == null ? defVal : Integer.parseInt(val);
	}

}
