/*
 * Starts ServiceMain with a config folder whose Connector.XML, in mixed case, sets the log level,
 * path and clear time, while a connector.xml in the working folder names another port. An HTTP
 * answer on the first port and a refused connection on the second show which file was read.
 * Today's log then lacks the version line, CLEARTIME 3 has removed the four-day-old log and kept
 * the three-day-old one, and the default log folder stays empty.
 */
package ru.galtatra.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.time.LocalDate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** connector.xml from the config folder and the LOG settings it gives. */
public class ServiceConfigTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void configFolderFileInAnyCaseWinsAndSetsTheLog() throws Exception {
        File config = tmp.newFolder("config"), defaultLog = tmp.newFolder("default"), log = tmp.newFolder("log");
        // Points configFolder and logFolder at the temporary folders.
        ServiceRun.utilsFolder("configFolder", config);
        ServiceRun.utilsFolder("logFolder", defaultLog);
        File gone = new File(log, "connector_" + LocalDate.now().minusDays(4) + ".log");
        File kept = new File(log, "connector_" + LocalDate.now().minusDays(3) + ".log");
        assertTrue(gone.createNewFile() && kept.createNewFile());
        int port = ServiceRun.freePort(), workingFolderPort = ServiceRun.freePort();
        Files.writeString(new File(config, "Connector.XML").toPath(), "<ROOT><LOG><LEVEL>error</LEVEL><PATH>" + log
                + "</PATH><CLEARTIME>3</CLEARTIME></LOG><DEVICES><DEVICE><CONNECTION><TYPE>IP</TYPE></CONNECTION></DEVICE></DEVICES>"
                + "<IPADDRESS>127.0.0.1:" + workingFolderPort + "</IPADDRESS><OUTPUT><PORT>" + port + "</PORT></OUTPUT></ROOT>");
        // Written in the working folder and deleted as soon as main returns, so no later test
        // reads it.
        File working = new File("connector.xml");
        Files.writeString(working.toPath(), "<ROOT><OUTPUT><PORT>" + workingFolderPort + "</PORT></OUTPUT></ROOT>");
        try {
            ServiceMain.main(new String[0]);
        } finally {
            working.delete();
        }
        assertTrue(ServiceRun.send(port, "/", null).body.contains("<h1>"));
        // A connection to workingFolderPort must be refused; if it succeeds, the working folder's
        // file was used.
        try (Socket s = new Socket("127.0.0.1", workingFolderPort)) {
            throw new AssertionError("the working folder's file was read");
        } catch (ConnectException expected) {
        }
        String text = Files.readString(new File(log, "connector_" + LocalDate.now() + ".log").toPath());
        assertTrue(text, text.contains("openDevice deviceThread"));
        assertFalse(text, text.contains("Service version"));
        assertFalse(gone.exists());
        assertTrue(kept.exists());
        // Empty because PATH sent the log elsewhere.
        assertEquals(0, defaultLog.list().length);
    }
}
