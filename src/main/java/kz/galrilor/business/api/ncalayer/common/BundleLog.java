/*
 * Wraps one java.util.logging Logger named after the module package in the single shared LOG
 * instance; info writes at INFO, and error writes at SEVERE together with the throwable's stack
 * trace.
 */
package kz.galrilor.business.api.ncalayer.common;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Module log written through java.util.logging.
 */
public final class BundleLog {
    public static final BundleLog LOG = new BundleLog(Logger.getLogger("kz.galrilor.business.api.ncalayer"));

    private final Logger logger;

    private BundleLog(Logger logger) {
        this.logger = logger;
    }

    public void info(String message) {
        logger.info(message);
    }

    public void error(String message, Throwable error) {
        logger.log(Level.SEVERE, message, error);
    }
}
