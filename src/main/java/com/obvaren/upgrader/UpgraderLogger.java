/*
 * Holds one java.util.logging Logger named "com.obvaren.upgrader", created on the first
 * getInstance call and shared by the firmware and resource classes.
 */
package com.obvaren.upgrader;

import java.util.logging.Logger;

/**
 * Singleton Classe
 */
public class UpgraderLogger {

    private static UpgraderLogger instance = null;

    private Logger logger;


    private UpgraderLogger() {
        this.logger = Logger.getLogger("com.obvaren.upgrader");
    }


    public static UpgraderLogger getInstance() {
        if (instance == null) {
            instance = new UpgraderLogger();
        }
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

}
