/*
 * Reads the JOB_DEBUG environment variable once, when the class is initialized, into one shared
 * instance; withDebugMode is true only when the value equals TRUE in any letter case, and false
 * when it is unset.
 */
package com.lanmeria.messaging.bif.banner;

public class BannerDebugger {

    private static final String JOB_DEBUG = "JOB_DEBUG";
    private static final String DEBUG_TRUE = "TRUE";

    private static final BannerDebugger instance = new BannerDebugger();

    private boolean debugMode;

    private BannerDebugger() {

        String envFlag = System.getenv(JOB_DEBUG);

        if (envFlag == null) {
            debugMode = false;
        } else {
            if (envFlag.toUpperCase().equals(DEBUG_TRUE)) {
                debugMode = true;
            } else {
                debugMode = false;
            }
        }
    }

    public static BannerDebugger getInstance() {
        return instance;
    }

    public boolean withDebugMode() {
        return debugMode;
    }

}
