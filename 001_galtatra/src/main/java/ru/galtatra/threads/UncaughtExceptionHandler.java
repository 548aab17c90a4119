package ru.galtatra.threads;

import ru.galtatra.util.logging.Log;

/**
 * Logs an exception that no code caught, with the thread it ended.
 */
public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static Log logger = Log.getInstance();

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        logger.e("Uncaught exception in thread " + thread.getName() + " (" + thread.getId() + "): ", throwable);
    }
}
