/*
 * Loads SQL statements from a properties file on the classpath and returns them by key, caching
 * one instance per package name. The DATABASE_JOB_VENDOR environment variable is compared to SAAS,
 * ignoring case. A match selects sql/saas.properties and the PostgreSQL driver name; otherwise
 * sql/oracle.properties and the Oracle driver name are used. A non-empty package name is prefixed
 * to the path as a directory.
 */
package com.lanmeria.messaging.bif;

import com.lanmeria.messaging.bif.banner.BannerDebugger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class SqlResolver {

    /**
     * computeIfAbsent builds at most one resolver per package name; if the constructor throws,
     * nothing is cached and the exception reaches the getInstance caller.
     */
    private static Map<String, SqlResolver> instances = new ConcurrentHashMap<>();

    private static final String SAAS_VENDOR = "SAAS";
    private static final String DATABASE_JOB_VENDOR_ENV = "DATABASE_JOB_VENDOR";
    private static final String ORA_PROPERTIES_RESOURCE_PATH = "sql/oracle.properties";
    private static final String SAAS_PROPERTIES_RESOURCE_PATH = "sql/saas.properties";
    private static final String ORACLE_DRIVER_NAME = "oracle.jdbc.OracleDriver";
    private static final String SAAS_DRIVER_NAME = "org.postgresql.Driver";

    private Properties sqlProperties;

    /**
     * Field initializers run before the constructor body, so this is already set when the
     * constructor picks a file.
     */
    private boolean isSaas = isSaasDatabaseVendor();

    private SqlResolver(String packageName) {

        InputStream inputStream;
        if (isSaas) {
            inputStream = this.getClass().getClassLoader().getResourceAsStream(getResourcePath(packageName, SAAS_PROPERTIES_RESOURCE_PATH));
            if (BannerDebugger.getInstance().withDebugMode()) {
                System.out.println("init saas version");
            }
        } else {
            inputStream = this.getClass().getClassLoader().getResourceAsStream(getResourcePath(packageName, ORA_PROPERTIES_RESOURCE_PATH));
            if (BannerDebugger.getInstance().withDebugMode()) {
                System.out.println("init ora version");
            }
        }

        if (inputStream != null) {
            sqlProperties = new Properties();
            try (InputStream is = inputStream) {
                sqlProperties.load(is);
                if (BannerDebugger.getInstance().withDebugMode()) {
                    System.out.println("init resources files - ok");
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else {
            // With the empty package name a missing file is accepted and sqlProperties stays null;
            // with a named package it is an error.
            if (!packageName.isEmpty()) {
                throw new RuntimeException("missing sql files");
            }
        }
    }

    private String getResourcePath(String packageName, String propertiesPath) {
        if (!packageName.isEmpty()) {
            // Package a.b turns sql/oracle.properties into a/b/sql/oracle.properties.
            packageName = packageName.replace('.', '/');
            propertiesPath = String.format("%s/%s", packageName, propertiesPath);
        }
        return propertiesPath;
    }

    private boolean isSaasDatabaseVendor() {
        String vendor = System.getenv(DATABASE_JOB_VENDOR_ENV);
        if (vendor == null) {
            return false;
        }
        return SAAS_VENDOR.equalsIgnoreCase(vendor);
    }

    public static SqlResolver getInstance(String packageName) {
        return instances.computeIfAbsent(packageName, n -> new SqlResolver(n));
    }

    /**
     * Looks the file up at the classpath root.
     */
    public static SqlResolver getInstance() {
        return getInstance("");
    }

    /**
     * Returns null for a key the loaded file does not contain.
     */
    public String getSql(String key) {
        return sqlProperties.getProperty(key);
    }

    public boolean isSaas() {
        return isSaas;
    }

    public String getDriverName() {
        return isSaas ? SAAS_DRIVER_NAME : ORACLE_DRIVER_NAME;
    }
}
