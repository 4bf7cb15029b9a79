/*
 * Holds database and HTTP listener settings in static fields shared by the whole process, filled
 * from a properties file. initFromFile finds and loads the file, then passes the Properties to
 * initFromProperties. That method trims each value, requires the four database keys, defaults the
 * pool size and leaves the address and port optional. Getters return whatever the last load set;
 * reset nulls them again.
 */
package com.obtavio.actitime;

import com.obtavio.actitime.util.Assert;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

/**
 * class for keeping actiTIME configuration settings
 */
public class ATConfig {

    private final static String DBUSER_PROP_NAME = "DBuser";
    private final static String DBPASS_PROP_NAME = "DBpassword";
    private final static String DBDRIVER_PROP_NAME = "DBdriver";
    private final static String DBURL_PROP_NAME = "DBurl";
    private final static String MAXCON_PROP_NAME = "DBmaxConn";
    private final static String IP_ADDRESS_PROP_NAME = "IPaddress";
    private final static String HTTP_PORT_PROP_NAME = "HTTPPort";

    public final static String DEFAULT_PAGE_ENCONDING = "UTF-8";

    private static String dbUser = null;
    private static String dbPass = null;
    private static String dbUrl = null;
    private static String dbDriverClassName = null;
    private static Integer dbMaxConnectionsInPool = null;
    private static Integer HTTPPort = null;
    private static String IPAddress = null;

    private static boolean demoMode = false;

    public static String getDbUser() {
        return dbUser;
    }

    public static String getDbPass() {
        return dbPass;
    }

    public static String getDbUrl() {
        return dbUrl;
    }

    public static String getDbDriverClassName() {
        return dbDriverClassName;
    }

    /**
     * Unboxes without a null check, so calling this before any load or after reset throws
     * NullPointerException; after a load it is 8 whenever the key is absent or not a number.
     */
    public static int getDbMaxConnectionsInPool() {
        return dbMaxConnectionsInPool.intValue();
    }


    public static String getIPAddress() {
        return IPAddress;
    }

    /**
     * Zero stands for an absent or non-numeric HTTPPort, which server startup treats as missing
     * configuration.
     */
    public static int getHTTPPort() {
        if (HTTPPort == null)
            return 0;
        return HTTPPort.intValue();
    }

    public static boolean isDemoMode() {
        return demoMode;
    }

    /**
     * With a null webappDir a relative path resolves against the working directory, because File
     * with a null parent acts like the one-argument constructor. A file that disappears between
     * the isFile check and the open gets the same failure message.
     */
    public static void initFromFile(String configFilePath, String webappDir) {
        Properties props = new Properties();
        File file = new File(configFilePath);
        if (!file.isAbsolute()) {
            // relative paths are resolved against the webapp directory
            file = new File(webappDir, configFilePath);
        }
        if (!file.isFile()) {
            throwFailedToLoadConfigException(file);
        }
        try (FileInputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (FileNotFoundException e) {
            throwFailedToLoadConfigException(file);
        } catch (IOException e) {
            throw new RuntimeException("Input / output error on attempt to load actiTIME configuration file: "
                    + file.getAbsolutePath());
        }
        initFromProperties(props);
    }

    private static void throwFailedToLoadConfigException(File file) {
        throw new RuntimeException("Failed to load actiTIME configuration file. Path \"" + file.getAbsolutePath() + "\" does not exist or is not a file.");
    }

    protected static void initFromProperties(Properties props) {
        Assert.notNull(props);
        // Required keys are checked in this order, so the exception names the first missing one;
        // fields assigned before a failed check keep their new values.
        dbUrl = safeGetStringProperty(props, DBURL_PROP_NAME, true);
        dbUser = safeGetStringProperty(props, DBUSER_PROP_NAME, true);
        dbPass = safeGetStringProperty(props, DBPASS_PROP_NAME, true);
        dbDriverClassName = safeGetStringProperty(props, DBDRIVER_PROP_NAME, true);
        dbMaxConnectionsInPool = safeGetIntegerProperty(props, MAXCON_PROP_NAME, false);
        // Absent and unparsable values both arrive here as null, e.g. DBmaxConn=abc gives a pool
        // of 8.
        if (dbMaxConnectionsInPool == null) {
            dbMaxConnectionsInPool = new Integer(8);
        }
        IPAddress = safeGetStringProperty(props, IP_ADDRESS_PROP_NAME, false);
        HTTPPort = safeGetIntegerProperty(props, HTTP_PORT_PROP_NAME, false);
    }

    /**
     * Only null fails the required check, so a key with an empty value passes.
     */
    private static String safeGetStringProperty(Properties props, String name, boolean throwIfNotExist) {
        String result = props.getProperty(name);
        if (result != null)
            result = result.trim();
        if (throwIfNotExist) {
            checkFieldIsNotNull(result, name);
        }
        return result;
    }

    private static Integer safeGetIntegerProperty(Properties props, String name, boolean throwIfNotExist) {
        String strValue = safeGetStringProperty(props, name, throwIfNotExist);
        Integer result = null;
        try {
            // A missing optional key reaches here as null, which Integer.valueOf rejects with
            // NumberFormatException, so absent and malformed optional values both return null; for
            // required keys only a malformed value reaches the throw below. Example: " 8080 " is
            // trimmed and parses to 8080.
            result = Integer.valueOf(strValue);
        } catch (NumberFormatException e) {
            if (throwIfNotExist)
                throw new RuntimeException("actiTIME configuration is invalid. " + name + " property is invalid.");
        }
        return result;
    }

    private static void checkFieldIsNotNull(String str, String propName) {
        if (str == null)
            throw new RuntimeException("actiTIME configuration is invalid. " + propName + " property does not exist.");
    }

    public static void setDemoMode(boolean dm) {
        demoMode = dm;
    }

    /**
     * reset the loaded configuration values and the cached message resource
     */
    public static void reset() {
        // demoMode is not cleared here and keeps its value across resets.
        dbUser = null;
        dbPass = null;
        dbDriverClassName = null;
        dbUrl = null;
        dbMaxConnectionsInPool = null;
        IPAddress = null;
        HTTPPort = null;

        FilterMessageResource.messageResource = null;
    }

}
