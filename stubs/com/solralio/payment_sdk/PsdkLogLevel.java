/*
 * Stand-in for the Solralio payment SDK, which no registry serves: log levels.
 * Only the members that the till calls; the terminal itself is played by SimulatedTerminal.
 */
package com.solralio.payment_sdk;

public enum PsdkLogLevel {
    LOG_TRACE, LOG_DEBUG, LOG_INFO, LOG_WARN, LOG_ERROR
}
