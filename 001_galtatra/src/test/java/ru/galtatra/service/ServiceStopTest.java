/*
 * Checks the service's start and stop entry points and its SIGTERM shutdown, against a
 * TerminalStandIn on a port the system picks. appStartsAndStopsTheService reads connector.xml from
 * a config folder set by reflection. It then checks that stopping closes the HTTP port, closes the
 * day's log file, and makes FactoryCommunication hand out a new device object.
 * restartLeavesOneDeviceLoop counts threads named local after a stop and start.
 * sigtermStopsTheService runs ServiceMain in a child JVM and ends it with SIGTERM.
 */
package ru.galtatra.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.galtatra.communication.FactoryCommunication;
import ru.galtatra.communication.IDevice;
import ru.galtatra.parameters.ServiceParameters;
import ru.galtatra.stubs.TerminalStandIn;

/** serviceStartServer / serviceStopServer as an app calls them, and the shutdown hook on SIGTERM. */
public class ServiceStopTest {

    /**
     * A fresh folder tree per test, removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * As with ServiceRun.startTcp, IPADDRESS sits at the top level; the log path is the given
     * folder and no LEVEL is set.
     */
    private static String config(int port, int terminalPort, File log) {
        return "<ROOT><LOG><PATH>" + log + "</PATH></LOG><DEVICES><DEVICE><CONNECTION><TYPE>IP</TYPE></CONNECTION></DEVICE></DEVICES>"
                + "<IPADDRESS>127.0.0.1:" + terminalPort + "</IPADDRESS><OUTPUT><PORT>" + port + "</PORT></OUTPUT></ROOT>";
    }

    /**
     * Passes only when the connection is refused; any accepted connection fails the test.
     */
    private static void assertClosed(int port) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            throw new AssertionError("port " + port + " still open");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void appStartsAndStopsTheService() throws Exception {
        File config = tmp.newFolder("config"), log = tmp.newFolder("log");
        ServiceRun.utilsFolder("configFolder", config);
        // Port 0 lets the system choose a free port, which start returns.
        TerminalStandIn terminal = new TerminalStandIn("--port", "0");
        int terminalPort = terminal.start(), port = ServiceRun.freePort();
        Files.writeString(new File(config, "connector.xml").toPath(), config(port, terminalPort, log));
        try {
            ServiceMain.serviceStartServer(new String[0]);
            ServiceRun.send(port, "/", null);
            ServiceParameters device = new ServiceParameters();
            device.fill(Map.of("CONNECTION_TYPE", "IP", "IPADDRESS", "127.0.0.1:" + terminalPort));
            // Kept so it can be compared with what the factory returns for the same parameters
            // after the stop.
            IDevice kept = FactoryCommunication.getInstance().getCommunication(device);
            // The log file name ends with today's date as LocalDate.toString writes it, for
            // example connector_2024-01-31.log.
            Path file = new File(log, "connector_" + LocalDate.now() + ".log").toPath();
            // openFiles reads /proc/self/fd, so this check runs only where that exists, as on
            // Linux.
            assertTrue(ServiceRun.openFiles().contains(file));

            ServiceMain.serviceStopServer(new String[0]);
            assertClosed(port);
            assertFalse(ServiceRun.openFiles().contains(file));
            // After a stop, the factory must build a new object for the same device parameters.
            assertNotSame(kept, FactoryCommunication.getInstance().getCommunication(device));
        } finally {
            terminal.stop();
        }
    }

    /** A stop and start while the device loop waits 10 s for an absent port leave one device loop. */
    @Test
    public void restartLeavesOneDeviceLoop() throws Exception {
        // The COM device path is one that nothing provides, so the device loop keeps waiting for
        // it.
        ServiceRun.start("<TYPE>COM</TYPE><PORT>/dev/ttyUSB97</PORT>", "");
        Thread.sleep(1000);
        ServiceMain.serviceStopServer(new String[0]);
        ServiceMain.serviceStartServer(new String[0]);
        // Sleeping past the loop's 10 s wait gives any loop left from before the stop time to show
        // up as a second thread named local.
        Thread.sleep(10000);
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("local")).count());
        ServiceMain.serviceStopServer(new String[0]);
    }

    @Test
    public void sigtermStopsTheService() throws Exception {
        File bin = tmp.newFolder("bin"), log = tmp.newFolder("log"), out = tmp.newFile("out.txt");
        TerminalStandIn terminal = new TerminalStandIn("--port", "0");
        int terminalPort = terminal.start(), port = ServiceRun.freePort();
        Files.writeString(new File(bin, "connector.xml").toPath(), config(port, terminalPort, log));
        // Uses the same java binary and class path as this test, working in bin so the
        // connector.xml written there is read.
        Process service = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), ServiceMain.class.getName()).directory(bin)
                .redirectErrorStream(true).redirectOutput(out).start();
        try {
            // Up to 101 GETs 100 ms apart; a refused connection means the child JVM is not
            // listening yet.
            for (int i = 0; ; i++) {
                try {
                    ServiceRun.send(port, "/", null);
                    break;
                } catch (ConnectException notYet) {
                    if (i == 100) throw notYet;
                    Thread.sleep(100);
                }
            }
            service.destroy(); // SIGTERM
            assertTrue(service.waitFor(20, TimeUnit.SECONDS));
            // 143 is 128 plus signal 15, the exit status a JVM reports when SIGTERM ends it.
            assertEquals(143, service.exitValue());
            String text = Files.readString(new File(log, "connector_" + LocalDate.now() + ".log").toPath());
            // Both lines come from the shutdown path, showing that it ran before the process
            // exited.
            assertTrue(text, text.contains("FactoryCommunications free'd") && text.contains("executorService shutdown"));
            assertClosed(port);
        } finally {
            // Ends the child if an assertion failed before it exited.
            service.destroyForcibly();
            terminal.stop();
        }
    }
}
