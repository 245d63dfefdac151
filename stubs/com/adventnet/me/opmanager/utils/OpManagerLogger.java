/* Stand-in for the host server's logger class: logs through java.util.logging. */
package com.adventnet.me.opmanager.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OpManagerLogger {

    public static final OpManagerLogger DISTERR = new OpManagerLogger("DISTERR");

    private final Logger logger;

    private OpManagerLogger(String name) {
        logger = Logger.getLogger(name);
    }

    public void fail(String message, Throwable error) {
        logger.log(Level.SEVERE, message, error);
    }
}
