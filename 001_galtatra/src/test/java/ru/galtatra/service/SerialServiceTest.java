/*
 * Runs the service with a COM device on one end of a socat pty pair and a terminal on the other
 * end, then posts sales over HTTP. A second pair carries a terminal that answers after a 3000 ms
 * delay and is reached only when a request names its port. The tests cover a request's own port,
 * baudrate and timeout, a port that does not exist, and a port already held by this service. The
 * pairs, the terminals and the service are shared by all tests, and tearDown stops the terminals
 * and closes the pairs after the class.
 */
package ru.galtatra.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ConnectException;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.galtatra.communication.pc.PtyPair;
import ru.galtatra.stubs.TerminalStandIn;
import ru.galtatra.util.Utils;

/** The service with a terminal on a serial port (CONNECTION_TYPE COM): a pty pair made by socat. */
public class SerialServiceTest {

    /**
     * The sale fields sent in every request; tests put their port settings in front of them.
     */
    static final String FIELDS = "<field id=\"25\">1</field><field id=\"0\">1200</field><field id=\"4\">643</field>"
            + "<field id=\"27\">00000001</field>";
    static final String SALE = "<request>" + FIELDS + "</request>";
    static PtyPair pty, other;
    static TerminalStandIn term, slow;
    static int http;

    @BeforeClass
    public static void setUp() throws Exception {
        // n and n + 1 name the two pty pairs.
        int n = PtyPair.freeNumber(2);
        pty = new PtyPair(n);
        other = new PtyPair(n + 1);
        term = new TerminalStandIn("--serial", pty.term);
        term.start();
        // Answers after 3000 ms, so a request to it with timeout 1 ends in TIMEOUT.
        slow = new TerminalStandIn("--serial", other.term, "--delay", "3000");
        slow.start();
        http = ServiceRun.start("<TYPE>COM</TYPE><PORT>" + pty.port + "</PORT>", "<WAITPACKET>5</WAITPACKET>");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        term.stop();
        slow.stop();
        pty.close();
        other.close();
    }

    @Test
    public void saleOverSerialPort() throws Exception {
        ServiceRun.Answer a = ServiceRun.send(http, "/", SALE);
        assertEquals(a.body, 200, a.code);
        assertTrue(a.body, a.body.contains("<state>OK</state>") && a.body.contains("AMOUNT 12.00 643"));
    }

    /** A bare number N is COMN, which Linux has not: 404 naming it. */
    @Test
    public void missingPort() throws Exception {
        ServiceRun.Answer a = ServiceRun.send(http, "/", "<request><port>7</port>" + FIELDS + "</request>");
        assertEquals(404, a.code);
        assertTrue(a.body, a.body.contains("DEVICE_ERROR") && a.body.contains("COM7"));
    }

    /** port, baudrate and timeout of a request: on that request only. */
    @Test
    public void requestSettings() throws Exception {
        // The request names the slow terminal's port together with its own baudrate and timeout.
        ServiceRun.Answer a = ServiceRun.send(http, "/", "<request><port>" + other.port
                + "</port><baudrate>9600</baudrate><timeout>1</timeout>" + FIELDS + "</request>");
        assertEquals(404, a.code);
        assertTrue(a.body, a.body.contains("TIMEOUT"));
        // The slow terminal still received the request, so the port was opened and written to
        // before the timeout.
        assertNotNull(slow.getLastRequest());
        // stty reads back the speed the port was left at, which must be the request's 9600.
        Process stty = new ProcessBuilder("stty", "-F", other.port, "speed").start();
        assertEquals("9600", new String(stty.getInputStream().readAllBytes()).trim());

        // A plain sale afterwards goes back to the configured port, and the fast terminal's count
        // grows by one.
        int count = term.getRequestCount();
        assertEquals(200, ServiceRun.send(http, "/", SALE).code);
        assertEquals(count + 1, term.getRequestCount());
    }

    /**
     * jssc sets TIOCEXCL on the ports it opens; a later open fails with "Port busy" unless the
     * opener has CAP_SYS_ADMIN. A second service, started without it, on the port this one holds.
     */
    @Test
    public void portHeldByAnotherProgram() throws Exception {
        // The second service runs from its own folder, with its own connector.xml, log path and
        // HTTP port, but on the same pty.port.
        File dir = new File("../busy/bin");
        dir.mkdirs();
        int port = ServiceRun.freePort();
        String xml = "<ROOT><LOG><LEVEL>DEBUG</LEVEL><PATH>" + new File("../busy/log").getCanonicalPath() + "</PATH></LOG>"
                + "<DEVICES><DEVICE><CONNECTION><TYPE>COM</TYPE><PORT>" + pty.port + "</PORT></CONNECTION></DEVICE></DEVICES>"
                + "<OUTPUT><PORT>" + port + "</PORT></OUTPUT></ROOT>";
        Files.write(new File(dir, "connector.xml").toPath(), xml.getBytes(Utils.defaultCharset()));
        // setpriv removes sys_admin from the bounding set and runs the same JVM and class path
        // with ServiceMain.
        Process service = new ProcessBuilder("setpriv", "--bounding-set", "-sys_admin",
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                ServiceMain.class.getName()).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "out.txt")).start();
        try {
            ServiceRun.Answer a = null;
            // Retries for up to 20 s; a ConnectException only means the new process has not bound
            // its port yet.
            for (long end = System.currentTimeMillis() + 20000; a == null && System.currentTimeMillis() < end;) {
                try {
                    a = ServiceRun.send(port, "/", SALE);
                } catch (ConnectException e) {
                    Thread.sleep(200);
                }
            }
            assertNotNull(a);
            assertEquals(404, a.code);
            assertTrue(a.body, a.body.contains("DEVICE_BUSY"));
        } finally {
            // Forced stop and wait, so the process is gone even when an assertion fails.
            service.destroyForcibly().waitFor();
        }
    }
}
