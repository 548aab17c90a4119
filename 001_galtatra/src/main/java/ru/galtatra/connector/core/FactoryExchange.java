package ru.galtatra.connector.core;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.galtatra.communication.IDevice;
import ru.galtatra.util.logging.Log;

/**
 * Keeps one exchange per device, so only one exchange at a time talks to a terminal.
 */
public class FactoryExchange {

    /**
     * How long getExchange waits for a cancelled exchange to stop, and how often it looks.
     */
    private static final long STOP_WAIT = 5000;
    private static final long STOP_POLL = 100;

    private static FactoryExchange instance;
    private static Log logger = Log.getInstance();

    private final Map<IDevice, PosExchange> exchanges = new ConcurrentHashMap<>();

    private FactoryExchange() {
    }

    public static synchronized FactoryExchange getInstance() {
        if (instance == null) {
            instance = new FactoryExchange();
        }
        return instance;
    }

    /**
     * Gives a new exchange for the device when it has none or its exchange has stopped. One not
     * started yet (INIT) is given up to STOP_WAIT to start. An exchange that waits for the
     * terminal (WORK and cancelable: the device loop) is cancelled first, and the new one is given
     * once it has stopped. null when the device is busy: its exchange is talking to the terminal,
     * did not start, or did not stop within STOP_WAIT after the cancel.
     */
    public synchronized PosExchange getExchange(IDevice device) {
        if (device == null) {
            return null;
        }
        PosExchange running = exchanges.get(device);
        waitWhileRunning(running, true);
        if (running != null && !running.isStop()) {
            if (running.getStatus() != PosExchange.Status.WORK || !running.isCancelable()) {
                logger.d(getClass().getSimpleName() + " device " + device.getName() + " is busy, exchange " + running.getStatus());
                return null;
            }
            logger.d(getClass().getSimpleName() + " cancel the exchange waiting on " + device.getName());
            running.cancel();
            waitWhileRunning(running, false);
            if (!running.isStop()) {
                logger.e(getClass().getSimpleName() + " the exchange on " + device.getName() + " did not stop");
                return null;
            }
        }
        PosExchange exchange = new PosExchange();
        exchanges.put(device, exchange);
        return exchange;
    }

    /**
     * Waits up to STOP_WAIT while the exchange has not stopped (with starting: while it is INIT).
     */
    private void waitWhileRunning(PosExchange exchange, boolean starting) {
        long to = System.currentTimeMillis() + STOP_WAIT;
        try {
            while (exchange != null && !exchange.isStop() && (!starting || exchange.getStatus() == PosExchange.Status.INIT)
                    && to > System.currentTimeMillis()) {
                Thread.sleep(STOP_POLL);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Forgets the exchange, so its device gets a new one on the next getExchange.
     */
    public synchronized void delete(PosExchange exchange) {
        Iterator<PosExchange> iterator = exchanges.values().iterator();
        while (iterator.hasNext()) {
            if (iterator.next() == exchange) {
                iterator.remove();
            }
        }
    }

    /**
     * true when some kept exchange is in that status.
     */
    public boolean getStateExchange(PosExchange.Status status) {
        for (PosExchange exchange : exchanges.values()) {
            if (exchange.getStatus() == status) {
                return true;
            }
        }
        return false;
    }
}
