package ru.galtatra.service;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

import ru.galtatra.communication.pc.PtyPair;

/**
 * The device loop: a COM port that can't be opened makes it search (Serial.searchCOMPort) and
 * try again every 10 s, so a port that appears later is taken.
 */
public class SerialSearchTest {

    @Test
    public void portThatAppearsLater() throws Exception {
        int n = PtyPair.freeNumber(1);
        ServiceRun.start("<TYPE>COM</TYPE><PORT>/dev/ttyUSB" + n + "</PORT>", "");
        Thread.sleep(2000);
        try (PtyPair pty = new PtyPair(n)) {
            Path pts = Paths.get(pty.port).toRealPath();
            boolean open = false;
            for (long end = System.currentTimeMillis() + 30000; !open && System.currentTimeMillis() < end; Thread.sleep(200)) {
                open = ServiceRun.openFiles().contains(pts);
            }
            assertTrue("the service holds " + pts + " open", open);
        }
    }
}
