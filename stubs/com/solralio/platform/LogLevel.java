/*
 * Stand-in for the Solralio platform library, which no registry serves: log levels.
 * Only the values that the SDK files use.
 */
package com.solralio.platform;

public enum LogLevel {
    LOG_ERROR, LOG_INFO, LOG_DEBUG
}
