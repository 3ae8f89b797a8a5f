// Stand-in for the player program's class com.solvato.util.HC_OS.
package com.solvato.util;

public class HC_OS {

    public static boolean isMacOSX() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
    }
}
