/*
 * Sets up and tears down a batch job like BannerBatchProcessor, but on BatchMultiResourceHolder's
 * data source instead of one shared connection. initialize stores the job settings and builds the
 * data source, taking the login wait from the db.conn.max.wait.ms system property. It then loads
 * the job parameters over a short-lived secured connection and commits. closeResources deletes
 * those parameters over another such connection unless debug logging is on, then closes the data
 * source; processJob is left to subclasses.
 */
package com.lanmeria.messaging.bif.banner;

import com.lanmeria.messaging.bif.BatchMultiResourceHolder;
import com.lanmeria.messaging.bif.BatchProcessorException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public abstract class  BannerBatchMultiProcessor extends BannerBatchProcessor
{
    /**
     * These private fields hide the protected fields of the same names in BannerBatchProcessor,
     * which this initialize does not set; getJobName and getJobNumber return these.
     */
    private String _dbUser;
    private String _dbPassword;
    private String _jdbcUrl;
    private String _jobNumber;
    private String _jobName;
    private static final String INVALID_NUMBER_OF_ARGUMENTS =
            "FATAL ERROR: Invalid number of command line arguments";
    private static final String BATCH_PROCESSOR_CLASS = "batch.processor.class";
    private static final String DB_CONN_MAX_WAIT_IN_MS = "db.conn.max.wait.ms";
    private static final Logger _logger = Logger.getLogger(BannerBatchMultiProcessor.class);

    public void initialize(Properties props) throws BatchProcessorException {
    	
        _dbUser = props.getProperty(USER);
        _dbPassword = props.getProperty(PASSWORD);
        _jdbcUrl = props.getProperty(JDBC_URL);
        _jobNumber = props.getProperty(JOB_NUMBER);
        // A missing JOB_NAME fails here with NullPointerException, before any resource is created.
        _jobName = props.getProperty(JOB_NAME).toUpperCase();
        Connection conn = null;
        try {
        	
        	// The default 5000 ms becomes a 5 second login timeout; a non-numeric value throws
        	// NumberFormatException, which the SQLException catch below does not handle.
        	int connMaxWaitInMs = Integer.parseInt(System.getProperty(DB_CONN_MAX_WAIT_IN_MS, "5000"));
        
        	BatchMultiResourceHolder.initialize(_dbUser, _dbPassword, _jdbcUrl, _jobName, connMaxWaitInMs);
        	
            conn =  BatchMultiResourceHolder.getSecuredConnection(false);
            
            BatchMultiResourceHolder.setJobParameterMap(JobSub.getJobParameters(conn, _jobName, _jobNumber));
            
            if (_logger.isDebugEnabled()) {
                Map pMap = BatchMultiResourceHolder.getJobParameterMap();
                // A size of -1 in this message marks a null map.
                _logger.debug("Dumping job parameters " +  (pMap != null ? pMap.size() : -1));
                if (pMap != null) {
                    Iterator i = pMap.keySet().iterator();
                    while (i.hasNext()) {
                        String key = (String) i.next();
                        Object value = pMap.get(key);
                        // A multi-valued parameter is logged as one line per value.
                        if (value instanceof List) {
                            List list = (List) value;
                            for (Object o : list) {
                                _logger.debug(key + " = " + o);
                            }
                        } else {
                            _logger.debug(key + " = " + pMap.get(key));
                        }
                    }
                }
            }
            
            BannerUtils.performCommit(conn);
            
        } catch(SQLException e) {
        	_logger.error("Failed to initialize job", e);
                // conn is still null here when the failure came before a connection was opened.
                BannerUtils.performRollback(conn);
               throw new BatchProcessorException("Batch Processor initialization failure", e);
        } finally {
            // The connection used to read the parameters is closed once it is done with.
            try {
                if (conn != null) conn.close();
            } catch (SQLException e) {
                // A failed close leaves nothing to undo
            }
        }
    }
    
    public void closeResources() throws BatchProcessorException
    {
    	_logger.debug("CLOSE RESOURCES");
        try
        {
            // job parameters are kept when debugging
            if (!_logger.isDebugEnabled())
            {
                // try-with-resources closes this connection even when the removal or the commit
                // throws.
                try (Connection conn = BatchMultiResourceHolder.getSecuredConnection(false)) {
                    JobSub.removeJobParameters(conn, _jobName, _jobNumber);
                    BannerUtils.performCommit(conn);
                }
            }
            
            BatchMultiResourceHolder.closeResources();       
        }
        catch(SQLException e)
        {
        	_logger.error("Failed to close resources", e);
            throw new BatchProcessorException(e);
        }
    }
    
    public String getJobName()
    {
        return _jobName;
    }

    public String getJobNumber()
    {
        return _jobNumber;
    }
   
}
