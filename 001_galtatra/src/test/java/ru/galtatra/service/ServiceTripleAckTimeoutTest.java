/*
 * Starts a second service with TRIPLEACK ON and a 2 s EXCHANGE_TIMEOUT. It checks the extra ACKs
 * sent after a reply, and the TIMEOUT answer for a terminal slower than that limit. Terminals come
 * from ServiceExchangeTest.startTerminal and are stopped by each test itself.
 */
package ru.galtatra.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.galtatra.service.ServiceRun.Answer;
import ru.galtatra.stubs.TerminalStandIn;

/**
 * The service with TRIPLEACK ON and an EXCHANGE_TIMEOUT of 2 s.
 */
public class ServiceTripleAckTimeoutTest {

    static int http, term;

    @BeforeClass
    public static void startService() throws Exception {
        term = ServiceRun.freePort();
        http = ServiceRun.startTcp(term, "<TRIPLEACK>ON</TRIPLEACK><EXCHANGE_TIMEOUT>2</EXCHANGE_TIMEOUT><WAITPACKET>10</WAITPACKET>");
    }

    @Test
    public void twoMoreAcksGoBeforeTheEot() throws Exception {
        // Started directly, so it is not in any list and must be stopped in the finally block.
        TerminalStandIn t = ServiceExchangeTest.startTerminal(term);
        try {
            assertEquals(200, ServiceRun.send(http, "/", ServiceExchangeTest.SALE).code);
            assertTrue(t.awaitEot(3000));
            // Two ACKs more than the single ACK in ServiceExchangeTest, and still exactly one EOT
            // at the end.
            assertArrayEquals(new byte[] { 0x06, 0x06, 0x06, 0x04 }, t.getAfterReply());
        } finally {
            t.stop();
        }
    }

    @Test
    public void aTerminalSlowerThanTheExchangeTimeoutGivesTimeout() throws Exception {
        TerminalStandIn t = ServiceExchangeTest.startTerminal(term, "--delay", "5000");
        try {
            long start = System.currentTimeMillis();
            Answer a = ServiceRun.send(http, "/", ServiceExchangeTest.SALE);
            assertEquals(404, a.code);
            assertTrue(a.body, a.body.startsWith("<h1>TIMEOUT</h1>") && a.body.contains("<state>TIMEOUT</state>"));
            // The answer must come well before the terminal's --delay 5000: the 2 s timeout plus
            // less than 2.5 s of margin.
            assertTrue(System.currentTimeMillis() - start < 4500);
        } finally {
            t.stop();
        }
    }
}
