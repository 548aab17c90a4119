/*
 * Runs the service over TCP with a loopback echo host and, in each test, a terminal that issues op
 * 63 custom commands. The echo host records accept and close times in opened and closed. The tests
 * check the sequence of mode and result pairs the terminal received, the echoed data, the gap
 * before a reconnect, and commands the terminal starts with no request pending. The service and
 * the echo host live for the whole class, while each test starts its own terminal, which
 * stopTerminal stops afterwards.
 */
package ru.galtatra.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.protocol.sa.SAParam.ID;
import ru.galtatra.stubs.TerminalStandIn;

/**
 * The terminal's custom commands (op 63) through the service: connector.core.CustomCommand opens a
 * TCP session to the host the command names (here an echo server), relays data, closes.
 */
public class CustomCommandTest {

    private static int terminalPort, httpPort;
    private static ServerSocket host;
    /** Times (ms) the echo host accepted a session and saw it closed. */
    private static final List<Long> opened = new ArrayList<>(), closed = new ArrayList<>();
    private TerminalStandIn terminal;

    @BeforeClass
    public static void startService() throws Exception {
        // An ephemeral port with a backlog of 5, bound to loopback only.
        host = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread echo = new Thread(() -> {
            // Loops until stopHost closes the socket; accept then throws, and isClosed ends the
            // loop.
            while (!host.isClosed()) {
                try {
                    Socket s = host.accept();
                    synchronized (opened) { opened.add(System.currentTimeMillis()); }
                    // One thread per session, so several sessions can echo at the same time.
                    new Thread(() -> {
                        try (Socket c = s; InputStream in = c.getInputStream()) {
                            byte[] b = new byte[256];
                            // Sends each chunk straight back until the client closes its side and
                            // read returns -1.
                            for (int n; (n = in.read(b)) > 0;) c.getOutputStream().write(b, 0, n);
                        } catch (Exception ignore) {
                        }
                        // Recorded after try-with-resources has closed the socket, also when the
                        // session ended with an exception.
                        synchronized (opened) { closed.add(System.currentTimeMillis()); }
                    }).start();
                } catch (Exception ignore) {
                }
            }
        });
        // Daemon, so the accept loop does not keep the JVM alive.
        echo.setDaemon(true);
        echo.start();
        // Only a free port number is chosen here, because each test starts its own terminal on it
        // later.
        terminalPort = ServiceRun.freePort();
        // RECONNECTION_DELAY 2 is what the first test's reconnect gap of at least 1900 ms is
        // checked against.
        httpPort = ServiceRun.startTcp(terminalPort, "<WAITACK>2</WAITACK><WAITPACKET>2</WAITPACKET>"
                + "<EXCHANGE_TIMEOUT>30</EXCHANGE_TIMEOUT><RECONNECTION_DELAY>2</RECONNECTION_DELAY>");
    }

    @AfterClass
    public static void stopHost() throws Exception {
        host.close();
    }

    @After
    public void stopTerminal() {
        terminal.stop();
    }

    /** A terminal on the service's terminal port; the device loop finds it within a few seconds. */
    private void terminal(String... options) throws Exception {
        terminal = ServiceExchangeTest.startTerminal(terminalPort, options);
        Thread.sleep(1000); // the device loop finds it
    }

    private static ServiceRun.Answer sale() throws Exception {
        return ServiceRun.send(httpPort, "/", ServiceExchangeTest.SALE);
    }

    /**
     * modeResult holds one pair per answer, CMD_MODE2 then RESULT, in order, and every answer must
     * be op 63; for example, "16","0","17","0" expects exactly two answers.
     */
    private static void assertAnswers(List<SAParam> answers, String... modeResult) {
        assertEquals(modeResult.length / 2, answers.size());
        for (int i = 0; i < answers.size(); i++) {
            SAParam a = answers.get(i);
            assertEquals(a.toString(), "63", a.getString(ID.SAF_OPER_ID));
            assertEquals(a.toString(), modeResult[2 * i], a.getString(ID.SAF_CMD_MODE2));
            assertEquals(a.toString(), modeResult[2 * i + 1], a.getString(ID.SAF_RESULT));
        }
    }

    /** Two sales, each with open, key, data, close; the second open waits RECONNECTION_DELAY. */
    @Test
    public void saleRelaysTheTerminalsDataToItsHost() throws Exception {
        terminal("--custom", "127.0.0.1:" + host.getLocalPort(), "--data", "PING-1");
        // A baseline, so sessions from earlier tests are not counted.
        int sessions = opened.size();
        for (int i = 0; i < 2; i++) {
            ServiceRun.Answer answer = sale();
            assertEquals(answer.body, 200, answer.code);
            assertTrue(answer.body, answer.body.contains("<field id=\"0\">1200</field>"));
        }
        List<SAParam> answers = terminal.getCustomAnswers();
        // Each sale gives four commands, modes 16, 17, 50 and 18 in that order, each with result
        // 0.
        assertAnswers(answers, "16", "0", "17", "0", "50", "0", "18", "0", "16", "0", "17", "0", "50", "0", "18", "0");
        // The third answer, mode 50, carries the terminal's data as echoed by the host.
        assertEquals("PING-1", answers.get(2).getString(ID.SAF_FORCED_REQUEST));
        assertTrue(terminal.awaitEot(3000));
        synchronized (opened) {
            assertEquals(sessions + 2, opened.size());
            long reopened = opened.get(sessions + 1);
            // The gap runs from the latest close at or before the second open to that open, and
            // must be at least 1900 ms.
            long gap = reopened - closed.stream().filter(t -> t <= reopened).max(Long::compare).get();
            assertTrue("reopened " + gap + " ms after the close", gap >= 1900);
        }
    }

    /** A host that can't be reached: open fails, data has no session. The sale still finishes. */
    @Test
    public void unreachableHostGivesNonZeroResults() throws Exception {
        // A port freePort just found unused, so the connect fails; the terminal sends only modes
        // 16, 50 and 18.
        terminal("--custom", "127.0.0.1:" + ServiceRun.freePort(), "--modes", "16,50,18");
        ServiceRun.Answer answer = sale();
        assertEquals(answer.body, 200, answer.code);
        // Open gives result 2, data gives 3 because it has no session, and close gives 0.
        assertAnswers(terminal.getCustomAnswers(), "16", "2", "50", "3", "18", "0");
    }

    /** The terminal starts the commands itself while the service's device loop waits for it. */
    @Test
    public void terminalStartsCommandsWhileTheServiceWaits() throws Exception {
        // --idle 300 lets the terminal start the commands on its own, with no sale posted.
        terminal("--custom", "127.0.0.1:" + host.getLocalPort(), "--idle", "300", "--data", "IDLE");
        // Polls for up to 10 s until the four answers arrive, instead of sleeping a fixed time.
        for (long end = System.currentTimeMillis() + 10000; terminal.getCustomAnswers().size() < 4
                && System.currentTimeMillis() < end;) {
            Thread.sleep(50);
        }
        List<SAParam> answers = terminal.getCustomAnswers();
        assertAnswers(answers, "16", "0", "17", "0", "50", "0", "18", "0");
        assertEquals("IDLE", answers.get(2).getString(ID.SAF_FORCED_REQUEST));
        // No request ever reached the terminal, so the commands were served while the service was
        // only waiting.
        assertEquals(0, terminal.getRequestCount());
    }
}
