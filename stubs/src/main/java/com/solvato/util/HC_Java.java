// Stand-in for the player program's class com.solvato.util.HC_Java.
package com.solvato.util;

public class HC_Java {

    /**
     * "1.8" and every later version ("9", "17", ...) count.
     */
    public static boolean isJava18OrHigher() {
        String version = System.getProperty("java.specification.version", "0");
        if (version.startsWith("1.")) {
            return Integer.parseInt(version.substring(2)) >= 8;
        }
        return Integer.parseInt(version) >= 9;
    }
}
