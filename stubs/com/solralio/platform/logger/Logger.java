/*
 * Stand-in for the Solralio platform library, which no registry serves: its logger.
 * Writes through SLF4J, as the till's own code does.
 */
package com.solralio.platform.logger;

import com.solralio.platform.LogLevel;

import org.slf4j.LoggerFactory;

public final class Logger {
    private static final org.slf4j.Logger LOG = LoggerFactory.getLogger("Solralio");

    private Logger() {
    }

    public static void log(LogLevel level, String message) {
        switch (level) {
            case LOG_ERROR -> LOG.error(message);
            case LOG_INFO -> LOG.info(message);
            default -> LOG.debug(message);
        }
    }
}
