package ru.galtatra.communication.notification;

/**
 * Told by a watcher that its link is lost.
 */
public interface INotification {

    void notification();
}
