// Stand-in for the player program's class com.bley.java.io.FileOperations_HC.
package com.bley.java.io;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

public class FileOperations_HC {

    /**
     * Deletes the entries of dir that the filter accepts (all of them for a null filter), folders
     * with everything in them, and dir itself only when deleteDir is true.
     */
    public static void deleteDirectoryAndContents(File dir, FilenameFilter filter, boolean deleteDir) throws IOException {
        File[] entries = dir.listFiles(filter);
        if (entries != null) {
            for (File entry : entries) {
                if (entry.isDirectory()) {
                    deleteDirectoryAndContents(entry, null, true);
                } else if (!entry.delete()) {
                    throw new IOException("Can not delete " + entry);
                }
            }
        }
        if (deleteDir && !dir.delete()) {
            throw new IOException("Can not delete " + dir);
        }
    }
}
