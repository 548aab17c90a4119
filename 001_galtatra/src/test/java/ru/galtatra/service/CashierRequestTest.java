/*
 * Runs the service over TCP against a terminal started with --cashier and a cashier GUI that
 * answers as setAnswer scripts it. The tests check op 52 both when the terminal asks it in the
 * middle of a sale and when it is POSTed to the service directly. startService passes the
 * terminal's port and the GUI's address into the service's config. answerYes restores the GUI's
 * scripted answer before each test, because postedRequestIsAnsweredByTheGui changes it.
 */
package ru.galtatra.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.protocol.sa.SAParam.ID;
import ru.galtatra.stubs.CashierGuiStandIn;
import ru.galtatra.stubs.TerminalStandIn;

/**
 * Cashier requests (op 52) through the service: asked by the terminal during a sale, or POSTed,
 * answered by the cashier GUI at IPADDRESSGUI.
 */
public class CashierRequestTest {

    /**
     * Started once for the whole class, so every test shares this terminal and GUI, and counters
     * such as getRequestCount() are compared as differences.
     */
    private static TerminalStandIn terminal;
    private static int httpPort;
    private static CashierGuiStandIn gui;

    @BeforeClass
    public static void startService() throws Exception {
        // Port 0 lets the system pick a port; start() returns the port actually bound.
        terminal = new TerminalStandIn("--port", "0", "--cashier");
        int terminalPort = terminal.start();
        gui = new CashierGuiStandIn("--port", "0", "--answer", "2:yes");
        int guiPort = gui.start();
        // startTcp takes the terminal's port and extra config XML, in which IPADDRESSGUI points
        // the service at the GUI, and returns the HTTP port.
        httpPort = ServiceRun.startTcp(terminalPort, "<IPADDRESSGUI>127.0.0.1:" + guiPort + "</IPADDRESSGUI>"
                + "<WAITACK>2</WAITACK><WAITPACKET>3</WAITPACKET><EXCHANGE_TIMEOUT>30</EXCHANGE_TIMEOUT>");
    }

    @Before
    public void answerYes() {
        gui.setAnswer("2:yes");
    }

    /**
     * The same markup the service uses for a field in its answers; for example, field(25, "1")
     * gives <field id="25">1</field>.
     */
    private static String field(int id, String value) {
        return "<field id=\"" + id + "\">" + value + "</field>";
    }

    /** POSTs body; the status line and the body. */
    private static String post(String path, String body) throws Exception {
        ServiceRun.Answer answer = ServiceRun.send(httpPort, path, body);
        return answer.code + " " + answer.body;
    }

    @Test
    public void terminalAsksTheCashierDuringASale() throws Exception {
        // The sale's answer keeps op 25 = 1 and amount 1200, while the terminal's op 52 went to
        // the GUI and the GUI's answer went back to the terminal with result 0.
        String answer = post("/", ServiceExchangeTest.SALE);
        assertTrue(answer, answer.startsWith("200 ") && answer.contains(field(25, "1")) && answer.contains(field(0, "1200")));
        assertTrue(gui.getLastRequestXml(), gui.getLastRequestXml().contains("Confirm amount 12.00?"));
        SAParam reply = terminal.getCashierAnswer();
        assertEquals("52", reply.getString(ID.SAF_OPER_ID));
        assertEquals("0", reply.getString(ID.SAF_RESULT));
        assertEquals("2", reply.getString(ID.SAF_FORCED_REQUEST));
        assertEquals("yes", reply.getString(ID.SAF_FORCED_RESPONSE));
        assertTrue(terminal.awaitEot(3000));
    }

    /** A POSTed op 52 goes to the GUI only; timeout, escape and error answers become results 2, 1, 3. */
    @Test
    public void postedRequestIsAnsweredByTheGui() throws Exception {
        // Read before the loop, so the final check proves that no POSTed op 52 reached the
        // terminal.
        int requests = terminal.getRequestCount();
        // Each row holds the GUI's answer, the expected field 15, and the expected field 19.
        String[][] cases = { { "4", "0", "4" }, { "16", "2", "0" }, { "32", "1", "0" }, { "64", "3", "0" } };
        for (String[] c : cases) {
            gui.setAnswer(c[0]);
            String answer = post("/", ServiceRun.request("25", "52", "27", "00000007", "64", "2", "18", "5", "19", "2^6^Till^Open?"));
            assertTrue(c[0] + ": " + answer, answer.startsWith("200 ") && answer.contains(field(15, c[1]))
                    && answer.contains(field(19, c[2])) && answer.contains(field(27, "00000007")));
        }
        assertTrue(gui.getLastRequestXml(), gui.getLastRequestXml().contains("<timeout>5</timeout>"));
        assertEquals(requests, terminal.getRequestCount());
    }

    /** An empty POST to a URI with "test" in it sends ../test/testGUI.xml. */
    @Test
    public void emptyPostToTestSendsTestGuiXml() throws Exception {
        String answer = post("/test", "");
        assertTrue(answer, answer.startsWith("200 ") && answer.contains(field(25, "52")) && answer.contains(field(19, "2")));
        assertTrue(gui.getLastRequestXml(), gui.getLastRequestXml().contains("<data>2^6^Test^Confirm the test?</data>"));
    }
}
