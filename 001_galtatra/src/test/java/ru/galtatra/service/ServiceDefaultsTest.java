/*
 * Runs ServiceMain in two ways. In the first, --VERSION appears in upper case after another
 * argument, and main only prints the version line to System.out. In the second, there is no
 * connector.xml and the default HTTP port is taken, so the log reports the default config and the
 * bind failure, and the HTTP server ends cancelled.
 */
package ru.galtatra.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.LocalDate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.galtatra.parameters.ServiceParameters;
import ru.galtatra.protocol.http.ServiceHttpNanoServer;

/** --version, and a start without connector.xml on a port already taken. */
public class ServiceDefaultsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void versionAnywherePrintsItAndStartsNothing() throws Exception {
        // System.out is swapped for a buffer and restored in finally, even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            ServiceMain.main(new String[] { "-x", "--VERSION" });
        } finally {
            System.setOut(out);
        }
        assertEquals("Service version 2.0.5.5" + System.lineSeparator(), printed.toString());
    }

    @Test
    public void withoutConfigDefaultsStandAndATakenPortStopsTheService() throws Exception {
        File config = tmp.newFolder("config"), log = tmp.newFolder("log");
        ServiceRun.utilsFolder("configFolder", config);
        ServiceRun.utilsFolder("logFolder", log);
        // Removes any working-folder config, so only the defaults apply.
        new File("connector.xml").delete();
        ServerSocket taken = null;
        try {
            // Takes the default port; if another program already holds it, the bind fails all the
            // same, which is all the test needs.
            taken = new ServerSocket(ServiceParameters.DEFAULT_SERVER_PORT);
        } catch (IOException alreadyTaken) {
        }
        try {
            ServiceMain.main(new String[0]);
        } finally {
            if (taken != null) taken.close();
        }
        String text = Files.readString(new File(log, "connector_" + LocalDate.now() + ".log").toPath());
        assertTrue(text, text.contains("Default config"));
        assertTrue(text, text.contains("HTTP server cannot bind to port! Service stopped."));
        assertTrue(ServiceHttpNanoServer.getInstance().isCancelled());
    }
}
