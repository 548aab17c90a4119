package ru.galtatra.protocol.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

import fi.iki.elonen.NanoHTTPD;

/**
 * Runs each HTTP client of the server on the service's thread pool instead of a new thread.
 */
public class BoundRunner implements NanoHTTPD.AsyncRunner {

    private final ExecutorService executorService;
    private final List<NanoHTTPD.ClientHandler> running = Collections.synchronizedList(new ArrayList<NanoHTTPD.ClientHandler>());

    public BoundRunner(ExecutorService executorService) {
        this.executorService = executorService;
    }

    /**
     * Closes the connections of the clients still running; called when the server stops.
     */
    @Override
    public void closeAll() {
        List<NanoHTTPD.ClientHandler> handlers;
        synchronized (running) {
            handlers = new ArrayList<>(running);
        }
        for (NanoHTTPD.ClientHandler handler : handlers) {
            handler.close();
        }
    }

    @Override
    public void closed(NanoHTTPD.ClientHandler clientHandler) {
        running.remove(clientHandler);
    }

    /**
     * The handler is listed before it is started, because it calls closed() when it ends.
     */
    @Override
    public void exec(NanoHTTPD.ClientHandler clientHandler) {
        running.add(clientHandler);
        executorService.submit(clientHandler);
    }
}
