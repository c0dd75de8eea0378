/*
 * Returns the firmware root directory from a system property, or null if the property is unset.
 */
package com.obvaren.upgrader;

public class UpgraderProperties {

    public static String getSwRootPath() {
        return System.getProperty("com.obvaren.upgrader.fw.path");
    }

}
