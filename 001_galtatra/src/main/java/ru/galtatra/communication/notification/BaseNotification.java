/*
 * Runs a background watcher for one subscribed object. subscribe accepts the object through the
 * subclass's setObject and condition, then starts a daemon thread that calls check in a loop. The
 * loop ends when check returns false, when cancel is set, or when notificationThread no longer
 * refers to that thread. unsubscribe only signals the thread and forgets it; it does not wait.
 */
package ru.galtatra.communication.notification;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.galtatra.util.Utils;

abstract class BaseNotification implements ISubscriber {

    protected volatile Thread notificationThread = null;
    protected AtomicBoolean cancel = new AtomicBoolean(false);
    protected static Utils.OSType os;

    public boolean subscribe(Object obj) {

        // setObject runs before condition, so condition may rely on the stored object; a recorded
        // thread makes a second subscribe fail.
        boolean result = (notificationThread == null) && setObject(obj) && condition();

        if (result) {

            cancel.set(false);
            notificationThread = new Thread() {
                public void run() {
                    // A thread left by unsubscribe() also stops when subscribe() has reset cancel.
                    while (!cancel.get() && notificationThread == this) {
                        if (!check()) {
                            break;
                        }
                    }
                }
            };
            notificationThread.setDaemon(true);
            notificationThread.start();
        }

        return result;
    }

    public boolean unsubscribe(){

        if (notificationThread != null) {

            cancel.set(true);

            notificationThread = null;

            return true;
        }

        return false;
    }

}
