/*
 * Runs a request that the terminal, started with --cashier, turns into a cashier GUI exchange. The
 * GUI is first a socket that accepts but never replies, which must give result 2 in field 15 and
 * take at least 5.5 s. After that socket is closed, a plain sale must still succeed, and
 * getCashierAnswer must show the service's answer to the terminal with result 3.
 */
package ru.galtatra.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.protocol.sa.SAParam.ID;
import ru.galtatra.stubs.TerminalStandIn;

/**
 * A cashier GUI that takes the request but never answers, then one that is gone: the first gives
 * the timeout result 2, the second the error result 3, and the sale goes on.
 */
public class SilentCashierGuiTest {

    @Test
    public void guiThatDoesNotAnswerGivesResult2() throws Exception {
        TerminalStandIn terminal = new TerminalStandIn("--port", "0", "--cashier");
        int terminalPort = terminal.start();
        int httpPort;
        // On loopback with a backlog of 5, the system queues the service's connection, but nothing
        // ever accepts or reads it, so the GUI send gets no reply.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            httpPort = ServiceRun.startTcp(terminalPort, "<IPADDRESSGUI>127.0.0.1:" + silent.getLocalPort() + "</IPADDRESSGUI>"
                    + "<WAITACK>2</WAITACK><WAITPACKET>3</WAITPACKET><EXCHANGE_TIMEOUT>30</EXCHANGE_TIMEOUT>");
            long start = System.currentTimeMillis();
            ServiceRun.Answer answer = ServiceRun.send(httpPort, "/", ServiceRun.request("25", "52", "16", "77", "27", "00000007",
                    "18", "1", "19", "2^6^Till^Anyone?"));
            long took = System.currentTimeMillis() - start;
            assertTrue("answered after " + took + " ms, before the card timeout (1 s) + 5 s", took >= 5500);
            assertEquals(answer.body, 200, answer.code);
            // Everything up to the state element is cut away, so only the tail from state to the
            // closing response tag is compared exactly.
            assertEquals(answer.body.replaceAll(".*<state>", "<state>"), "<state>OK</state><field id=\"15\">2</field>"
                    + "<field id=\"16\">77</field><field id=\"25\">52</field><field id=\"27\">00000007</field>"
                    + "<field id=\"64\">1</field></response>");
        }
        // The silent socket is closed by now, so the GUI connection for this sale is refused.
        ServiceRun.Answer answer = ServiceRun.send(httpPort, "/", ServiceRun.request("25", "1", "0", "300", "4", "643", "27",
                "00000001"));
        assertEquals(answer.body, 200, answer.code);
        assertTrue(answer.body, answer.body.contains("<field id=\"0\">300</field>"));
        SAParam reply = terminal.getCashierAnswer();
        assertEquals("3", reply.getString(ID.SAF_RESULT));
        assertEquals("2", reply.getString(ID.SAF_CMD_MODE1));
        // The answer to the terminal must carry a terminal id and no forced-request field.
        assertFalse(reply.toString(), reply.isEmpty(ID.SAF_TERMINAL_ID) || !reply.isEmpty(ID.SAF_FORCED_REQUEST));
    }
}
