// Stand-in for the player program's class com.bley.javax.swing.SwingFactory_HC: only its message
// look-up, read from /messages.properties on the class path.
package com.bley.javax.swing;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SwingFactory_HC {

    private static SwingFactory_HC instance;

    private final Properties messages = new Properties();

    private SwingFactory_HC() {
        try (InputStream in = SwingFactory_HC.class.getResourceAsStream("/messages.properties")) {
            if (in != null) {
                messages.load(in);
            }
        } catch (IOException ex) {
        }
    }

    public static synchronized SwingFactory_HC getInstance() {
        if (instance == null) {
            instance = new SwingFactory_HC();
        }
        return instance;
    }

    /**
     * The message text for a path such as "waveform/zoom/in", or null when there is none.
     */
    public String createMessageNew(String path) {
        return messages.getProperty(path);
    }
}
