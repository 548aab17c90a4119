package ru.galtatra.communication.notification;

/**
 * A watcher of one object. subscribe() keeps the object with setObject() and, when condition()
 * holds, calls check() until it returns false or unsubscribe() is called.
 */
public interface ISubscriber {

    boolean subscribe(Object obj);

    boolean unsubscribe();

    boolean condition();

    boolean check();

    boolean setObject(Object obj);
}
