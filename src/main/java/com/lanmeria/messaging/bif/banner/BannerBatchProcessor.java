/*
 * Runs a batch job from the command line and gives job classes a default setup on
 * BatchResourceHolder's single connection. main turns four arguments into Properties and
 * instantiates the class named by the batch.processor.class system property. It then calls
 * initialize, processJob and closeResources in that order. initialize opens the connection,
 * enables the job's privileges, loads its parameters and commits; closeResources deletes those
 * parameters unless debug logging is on, and always closes the connection.
 */
package com.lanmeria.messaging.bif.banner;

import com.lanmeria.messaging.bif.BatchProcessor;
import com.lanmeria.messaging.bif.BatchProcessorException;
import com.lanmeria.messaging.bif.BatchResourceHolder;
import com.lanmeria.messaging.bif.banner.security.BatchSecurity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * BannerBatchProcessor provides a default implementation to initialize jobs.
 */
public abstract class BannerBatchProcessor implements BatchProcessor {
    protected String _dbUser;
    protected String _dbPassword;
    protected String _jdbcUrl;
    protected String _jobNumber;
    protected String _jobName;

    private static final String INVALID_NUMBER_OF_ARGUMENTS =
            "FATAL ERROR: Invalid number of command line arguments";
    private static final String BATCH_PROCESSOR_CLASS = "batch.processor.class";
    private static final Logger _logger = Logger.getLogger(BannerBatchProcessor.class);

    /**
     * Keys shared by propsInit, which fills the Properties, and initialize, which reads them.
     */
    protected static final String USER = "USER";
    protected static final String PASSWORD = "PASSWORD";
    protected static final String JDBC_URL = "JDBC_URL";
    protected static final String JOB_NUMBER = "JOB_NUMBER";
    protected static final String JOB_NAME = "JOB_NAME";

    public void initialize(Properties props) throws BatchProcessorException {
        _dbUser = props.getProperty(USER);
        _dbPassword = props.getProperty(PASSWORD);
        _jdbcUrl = props.getProperty(JDBC_URL);
        _jobNumber = props.getProperty(JOB_NUMBER);
        // The upper-cased name is used for the privilege and parameter lookups; a missing JOB_NAME
        // throws NullPointerException.
        _jobName = props.getProperty(JOB_NAME).toUpperCase();
        try {
            // The inner catch wraps connection failures without a rollback, since no connection
            // exists yet; later SQLExceptions reach the outer catch, which rolls back.
            try {
                BatchResourceHolder.initialize(_dbUser, _dbPassword, _jdbcUrl, _jobName);
                _logger.debug("Batch resources initialized");
            } catch (SQLException e) {
                throw new BatchProcessorException(e);
            }
            //Enable appropriate Banner Batch privileges
            _logger.debug("Enabling Banner batch privileges for job " + _jobName);
            BatchSecurity.enablePrivileges(BatchResourceHolder.getConnection(), _jobName);

            //load job parameters
            _logger.debug("Retrieving Jobsub parameters for job number " + _jobNumber);
            BatchResourceHolder.setJobParameterMap(JobSub.getJobParameters(
                    BatchResourceHolder.getConnection(), _jobName, _jobNumber));

            if (_logger.isDebugEnabled()) {
                Map pMap = BatchResourceHolder.getJobParameterMap();
                _logger.debug("Dumping job parameters");
                Iterator i = pMap.keySet().iterator();
                while (i.hasNext()) {
                    String key = (String) i.next();
                    Object value = pMap.get(key);
                    if (value instanceof List) {
                        List list = (List) value;
                        Iterator mv = list.iterator();
                        while (mv.hasNext())
                            _logger.debug(key + " = " + mv.next());
                    } else {
                        _logger.debug(key + " = " + pMap.get(key));
                    }
                }
            }
            // Auto-commit is off, so the setup work is committed explicitly before processJob
            // runs.
            BannerUtils.performCommit(BatchResourceHolder.getConnection());
        }
        catch (SQLException sqle) {
            BannerUtils.performRollback(BatchResourceHolder.getConnection());
            throw new BatchProcessorException("Batch Processor initialization failure", sqle);
        }
    }

    public static void main(String[] args) throws BatchProcessorException {
        // args[0] is user or user/password, args[1] the JDBC URL, args[2] the job number and
        // args[3] the job name.
        if (args.length != 4) {
            System.out.println(INVALID_NUMBER_OF_ARGUMENTS);
            System.exit(1);
        }
        Properties props = propsInit(args);
        String processor = System.getProperty(BATCH_PROCESSOR_CLASS);
        BatchProcessor bp;
        try {
            // An absent property makes Class.forName throw. That, a class without a public
            // no-argument constructor, or a class that is not a BatchProcessor are all wrapped
            // here.
            bp = (BatchProcessor) Class.forName(processor).newInstance();
        } catch (Exception e) {
            throw new BatchProcessorException("Unable to instantiate " + processor, e);
        }
        // initialize runs outside the try, so closeResources is called only after initialize
        // succeeds; it then runs whether processJob returns or throws.
        bp.initialize(props);
        try {
            bp.processJob();
        } finally {
            bp.closeResources();
        }
    }

    public abstract void processJob() throws BatchProcessorException;

    public String getJobName() {
        return _jobName;
    }

    public String getJobNumber() {
        return _jobNumber;
    }

    public void closeResources() throws BatchProcessorException {
        try {
            // The finally closes the connection even when removal fails; if both throw, the
            // exception from closing is the one wrapped.
            try {
                if (!_logger.isDebugEnabled()) {
                    JobSub.removeJobParameters(BatchResourceHolder.getConnection(), _jobName, _jobNumber);
                    BannerUtils.performCommit(BatchResourceHolder.getConnection());
                } else {
                    _logger.debug("Skipping JobSub.removeJobParameters");
                }
            } finally {
                BatchResourceHolder.closeResources();
            }
        } catch (SQLException sqle) {
            throw new BatchProcessorException(sqle);
        }

    }

    private static Properties propsInit(String[] args) throws BatchProcessorException {
        String user;
        String password;
        Properties props = new Properties();

        String userPassword = args[0];
        // Splits at the first '/', so u/p/q gives user u and password p/q.
        int index = userPassword.indexOf('/');

        if (index != -1) {
            user = userPassword.substring(0, index);
            password = userPassword.substring(index + 1);
        } else {
            user = userPassword;
            try {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(System.in))) {
                    // Only the first line of standard input is read, and the stream is then
                    // closed; empty input gives null, which fails just below.
                    password = br.readLine();
                }
                if (password == null)
                    throw new IOException("No password on standard input");
            } catch (Exception e) {
                throw new BatchProcessorException(e.getMessage(), e);
            }
        }
        // look for the credentials in the credential file
        if (password.equalsIgnoreCase("NOTVALIDPASSWD")) {
            try {
                // The first candidate is the job number plus .jcred in user.home. Each system
                // property whose key ends in file.path then names another directory to try, and
                // the loop stops at the first regular file found. With no match, the last
                // candidate tried is read. Properties key order is not defined, so with several
                // such properties the order tried is not fixed.
                Set property_keys = System.getProperties().keySet();
                Iterator iterator = property_keys.iterator();
                String userhome = System.getProperty("user.home");
                File tmpFile = new File(userhome, args[2] + ".jcred");
                String temp_key;

                while (iterator.hasNext()) {
                    temp_key = (String) iterator.next();
                    if (!temp_key.endsWith("file.path"))
                        continue;
                    userhome = System.getProperty(temp_key);
                    tmpFile = new File(userhome, args[2] + ".jcred");
                    if (tmpFile.exists() && !tmpFile.isDirectory()) {
                        break;
                    }
                }

                String userPassword_file = readFileAsString(tmpFile.getAbsolutePath(), null);
                // The file must hold user/password, and both parts are trimmed, which drops a
                // trailing newline; without a '/', index_file is -1 and substring throws an
                // unchecked exception.
                int index_file = userPassword_file.indexOf('/');

                user = userPassword_file.substring(0, index_file).trim();
                password = userPassword_file.substring(index_file + 1).trim();
            } catch (IOException e) {
                throw new BatchProcessorException(e.getMessage(), e);
            }
        }
        props.put(USER, user);
        props.put(PASSWORD, password);
        props.put(JDBC_URL, args[1]);
        props.put(JOB_NUMBER, args[2]);
        props.put(JOB_NAME, args[3]);
        return props;
    }

    private static String readFileAsString(String fileName, String charsetName) throws IOException {
        try (InputStream is = new FileInputStream(fileName)) {
            int bufsize = 4096;
            int available = is.available();

            // Start with the available byte count, but at least bufsize
            byte[] data = new byte[available < bufsize ? bufsize : available];
            int used = 0;
            while (true) {
                // Doubling whenever fewer than bufsize bytes are free leaves at least 4096 free
                // for each read. For example, a 5000-byte file fills a 5000-byte array, which
                // doubles to 10000 before the read that returns -1.
                if (data.length - used < bufsize) {
                    byte[] newData = new byte[data.length << 1];
                    System.arraycopy(data, 0, newData, 0, used);
                    data = newData;
                }

                int got = is.read(data, used, data.length - used);
                // read returns -1 at end of file; 0 cannot occur, because at least bufsize bytes
                // are requested each time.
                if (got <= 0) break;
                used += got;
            }
            return charsetName != null
                    ? new String(data, 0, used, charsetName)
                    : new String(data, 0, used);
        }
    }

}
