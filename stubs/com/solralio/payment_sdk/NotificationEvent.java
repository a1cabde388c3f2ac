/*
 * Stand-in for the Solralio payment SDK, which no registry serves: a notification of what the terminal is doing.
 * Only the members that the till calls; the terminal itself is played by SimulatedTerminal.
 */
package com.solralio.payment_sdk;

public class NotificationEvent extends CommerceEvent {
    private final NotificationType notificationType;

    NotificationEvent(NotificationType notificationType, String message) {
        super("NOTIFICATION", 0, message);
        this.notificationType = notificationType;
    }

    public NotificationType getNotificationType() { return notificationType; }
}
