/*
 * Runs the service end to end over HTTP, with a TerminalStandIn on the TCP side. The service is
 * started once for the class with a fixed terminal port and a GUI port. Each test then starts a
 * terminal on that port, posts XML through ServiceRun.send, and checks both the HTTP answer and
 * what the terminal received and saw after its reply. Terminals started through terminal() are
 * recorded and stopped after each test, which frees the port for the next one. GET on / reports
 * whether an exchange is running, and a second POST during an exchange is refused.
 */
package ru.galtatra.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.galtatra.communication.notification.PosExchangeNotification;
import ru.galtatra.connector.core.FactoryExchange;
import ru.galtatra.connector.core.PosExchange;
import ru.galtatra.protocol.sa.SAParam.ID;
import ru.galtatra.service.ServiceRun.Answer;
import ru.galtatra.stubs.TerminalStandIn;
import ru.galtatra.util.Utils;

/**
 * A cash register's requests through the service (ServiceMain, HTTP) to the terminal stand-in over
 * TCP: each test starts its own terminal on the one port the service knows.
 */
public class ServiceExchangeTest {

    /**
     * Shared with ServiceTripleAckTimeoutTest. ServiceRun.request pairs its arguments as id/value,
     * so this is four fields, among them id 0 with 1200 and id 27 with 00000001, which the reply
     * checks below look for.
     */
    static final String SALE = ServiceRun.request("25", "1", "0", "1200", "4", "643", "27", "00000001");
    /**
     * Set once in startService: http is the service's HTTP port, term the port the service dials
     * for its terminal, and gui the port named in IPADDRESSGUI.
     */
    static int http, term, gui;
    /**
     * JUnit creates a new test instance per method, so this list holds only the current test's
     * terminals. A terminal started directly through startTerminal is not in it, and its caller
     * must stop it.
     */
    final List<TerminalStandIn> terminals = new ArrayList<>();

    @BeforeClass
    public static void startService() throws Exception {
        term = ServiceRun.freePort();
        gui = ServiceRun.freePort();
        // Every test shares this one configuration: WAITACK 2, WAITPACKET 10, and a GUI address on
        // the gui port, which only emptyPostSendsTheTestFiles listens on.
        http = ServiceRun.startTcp(term, "<WAITACK>2</WAITACK><WAITPACKET>10</WAITPACKET>"
                + "<IPADDRESSGUI>127.0.0.1:" + gui + "</IPADDRESSGUI>");
    }

    /**
     * Runs after each test so that the next test can bind a new terminal on the same term port.
     */
    @After
    public void stopTerminals() {
        terminals.forEach(TerminalStandIn::stop);
    }

    /**
     * Starts a terminal on the service's terminal port, passing the options on as extra arguments,
     * and registers it for stopTerminals.
     */
    TerminalStandIn terminal(String... options) throws Exception {
        TerminalStandIn t = startTerminal(term, options);
        terminals.add(t);
        return t;
    }

    /** A terminal on the service's terminal port; the last one's listener may take a moment to go. */
    static TerminalStandIn startTerminal(int port, String... options) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList("--port", String.valueOf(port)));
        args.addAll(Arrays.asList(options));
        // Retries on BindException every 100 ms. Attempts 0 to 19 each sleep once, so after 21
        // tries and about 2 s of sleeping, the exception from attempt 20 is rethrown; each try
        // builds a new TerminalStandIn.
        for (int attempt = 0;; attempt++) {
            TerminalStandIn t = new TerminalStandIn(args.toArray(new String[0]));
            try {
                t.start();
                return t;
            } catch (BindException e) {
                if (attempt == 20) throw e;
                Thread.sleep(100);
            }
        }
    }

    /**
     * Polls every 50 ms and returns true as soon as the condition holds. It returns false at the
     * first false check made after the deadline.
     */
    static boolean await(BooleanSupplier condition, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) return false;
        }
        return true;
    }

    /**
     * A GET on / that returns only the status code. Checked exceptions are wrapped so it can be
     * called inside the BooleanSupplier lambdas given to await.
     */
    static int get() {
        try {
            return ServiceRun.send(http, "/", null).code;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void saleAnswersTheTerminalsReply() throws Exception {
        TerminalStandIn t = terminal();
        Answer a = ServiceRun.send(http, "/", SALE);
        // Fields 15 and 14 are not in SALE, so their presence shows the terminal's answer was
        // merged into the reply along with the echoed request fields.
        assertEquals(a.body, 200, a.code);
        assertTrue(a.type, a.type.startsWith("text/xml"));
        for (String field : new String[] { "<state>OK</state>", "<field id=\"0\">1200</field>", "<field id=\"4\">643</field>",
                "<field id=\"25\">1</field>", "<field id=\"27\">00000001</field>", "<field id=\"15\">0</field>",
                "<field id=\"14\">000000000001</field>" }) {
            assertTrue(a.body, a.body.contains(field));
        }
        // The service fills SAF_MODELNO of the request it sends to the terminal with this fixed
        // string.
        assertEquals("CON:SW:DCS;2.0.5.5;SA:;2;", t.getLastRequest().getString(ID.SAF_MODELNO));
        assertTrue(t.awaitEot(3000));
        // After its reply, the terminal must see exactly ACK (0x06) and then EOT (0x04) from the
        // service.
        assertArrayEquals(new byte[] { 0x06, 0x04 }, t.getAfterReply());
    }

    @Test
    public void customizedRequestWithoutAModeIsSent() throws Exception {
        TerminalStandIn t = terminal();
        // A request with only fields 25 and 27 and no mode fields must still reach the terminal
        // exactly once.
        Answer a = ServiceRun.send(http, "/", ServiceRun.request("25", "63", "27", "00000001"));
        assertEquals(a.body, 200, a.code);
        assertEquals(1, t.getRequestCount());
    }

    @Test
    public void getReportsActiveAndASecondPostIsBusyWhileAnExchangeRuns() throws Exception {
        // Only / is served; any other path answers 404.
        assertEquals(404, ServiceRun.send(http, "/favicon.ico", null).code);
        Answer idle = ServiceRun.send(http, "/", null);
        // With no exchange running, a GET answers 404 with WORK in the body; get() == 404 is the
        // idle signal used elsewhere.
        assertEquals(404, idle.code);
        assertEquals("<h1>WORK</h1>", idle.body);
        // --delay 3000 keeps the first POST inside its exchange long enough for the GET and the
        // second POST below.
        TerminalStandIn t = terminal("--delay", "3000");
        CompletableFuture<Answer> first = CompletableFuture.supplyAsync(() -> {
            try {
                return ServiceRun.send(http, "/", SALE);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Waits until the terminal holds the first request, so the service is inside the exchange
        // before it is probed.
        assertTrue(await(() -> t.getRequestCount() == 1, 5000));
        Answer active = ServiceRun.send(http, "/", null);
        assertEquals(200, active.code);
        assertEquals("<h1>ACTIVE</h1>", active.body);
        // The refused POST carries DEVICE_BUSY in both the HTML head and the XML state, and never
        // reaches the terminal, as the final count of 1 confirms.
        Answer busy = ServiceRun.send(http, "/", SALE);
        assertEquals(404, busy.code);
        assertTrue(busy.body, busy.body.startsWith("<h1>DEVICE_BUSY</h1>") && busy.body.contains("<state>DEVICE_BUSY</state>"));
        assertEquals(200, first.get(10, TimeUnit.SECONDS).code);
        assertEquals(1, t.getRequestCount());
    }

    @Test
    public void deviceLoopGivesTheTerminalUpToAPost() throws Exception {
        terminal();
        // the local exchange of the device loop is connected and waits for the terminal
        assertTrue(await(() -> FactoryExchange.getInstance().getStateExchange(PosExchange.Status.WORK), 5000));
        assertEquals(200, ServiceRun.send(http, "/", SALE).code);
    }

    @Test
    public void waitPacketsNakResendAndSohPartsEndInTheReply() throws Exception {
        // Three terminal behaviours run in turn against the shared service; whichever path the
        // protocol takes, the sale answer must be complete and the request sent only once.
        for (String[] options : new String[][] { { "--wait", "2" }, { "--nak", "2" }, { "--soh", "3" } }) {
            TerminalStandIn t = terminal(options);
            Answer a = ServiceRun.send(http, "/", SALE);
            String what = Arrays.toString(options) + " " + a.body;
            assertEquals(what, 200, a.code);
            // The answer must not carry 21 in field 25, so it is the sale's own reply with its
            // amount, field 14 and field 27.
            assertTrue(what, a.body.contains("<field id=\"0\">1200</field>") && a.body.contains("<field id=\"14\">")
                    && a.body.contains("<field id=\"27\">00000001</field>") && !a.body.contains("<field id=\"25\">21<"));
            assertEquals(what, 1, t.getRequestCount());
            // Stopped inside the loop so the next round's terminal can bind the same port.
            t.stop();
        }
    }

    @Test
    public void requestsThatCannotRunAnswerTheirState() throws Exception {
        // Nothing listens on term yet, so the service cannot connect and answers DEVICE_ERROR.
        Answer none = ServiceRun.send(http, "/", SALE); // no terminal listening
        assertEquals(404, none.code);
        assertTrue(none.body, none.body.startsWith("<h1>DEVICE_ERROR</h1>") && none.body.contains("<state>DEVICE_ERROR</state>"));
        TerminalStandIn t = terminal();
        // A request with no fields is rejected with FIELD_ERROR before any terminal traffic, as
        // the count of 0 shows.
        Answer empty = ServiceRun.send(http, "/", "<request></request>");
        assertEquals(404, empty.code);
        assertTrue(empty.body, empty.body.startsWith("<h1>FIELD_ERROR</h1>ERROR. SA data is empty")
                && empty.body.contains("<state>FIELD_ERROR</state>"));
        assertEquals(0, t.getRequestCount());
    }

    @Test
    public void clientHangingUpCancelsTheExchange() throws Exception {
        TerminalStandIn t = terminal("--delay", "8000");
        // A raw socket lets the test write the header and body by hand, read nothing, and drop the
        // connection mid-exchange when the try block closes it.
        try (Socket client = new Socket("127.0.0.1", http)) {
            byte[] body = SALE.getBytes(Utils.defaultCharset());
            OutputStream os = client.getOutputStream();
            os.write(("POST / HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(Utils.defaultCharset()));
            os.write(body);
            // get() returning 200 means the exchange is active, as in the busy test.
            assertTrue(await(() -> t.getRequestCount() == 1 && get() == 200, 5000));
        }
        // long before the terminal answers, the exchange is no longer active
        assertTrue(await(() -> get() == 404, 3000));
    }

    @Test
    public void bodyInTwoPacketsIsReadWhole() throws Exception {
        TerminalStandIn t = terminal();
        // Content-Length announces the whole body, but only the first 20 bytes go before a 500 ms
        // pause. The service must wait for the rest instead of parsing a partial request.
        try (Socket client = new Socket("127.0.0.1", http)) {
            // readAllBytes reads until the service closes the connection; this timeout bounds each
            // wait for data at 20 s.
            client.setSoTimeout(20000);
            byte[] body = SALE.getBytes(Utils.defaultCharset());
            OutputStream os = client.getOutputStream();
            os.write(("POST / HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(Utils.defaultCharset()));
            os.write(body, 0, 20);
            Thread.sleep(500);
            os.write(body, 20, body.length - 20);
            String answer = new String(client.getInputStream().readAllBytes(), Utils.defaultCharset());
            assertTrue(answer, answer.startsWith("HTTP/1.1 200") && answer.contains("<field id=\"0\">1200</field>"));
        }
        assertEquals(1, t.getRequestCount());
    }

    @Test
    public void emptyPostSendsTheTestFiles() throws Exception {
        TerminalStandIn t = terminal();
        // An empty POST on / still reaches the terminal, as a request whose SAF_OPER_ID is 26.
        ServiceRun.send(http, "/", "");
        assertEquals("26", t.getLastRequest().getString(ID.SAF_OPER_ID));
        try (ServerSocket guiServer = new ServerSocket(gui, 1, InetAddress.getByName("127.0.0.1"))) {
            guiServer.setSoTimeout(10000);
            // The POST runs on another thread because this thread must accept the service's
            // connection on the gui port while the POST is pending.
            CompletableFuture<Answer> post = CompletableFuture.supplyAsync(() -> {
                try {
                    return ServiceRun.send(http, "/test", "");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            try (Socket c = guiServer.accept()) {
                c.setSoTimeout(5000);
                InputStream is = c.getInputStream();
                byte[] b = new byte[4096];
                int n = is.read(b);
                // The service must send the GUI XML containing a request element; one byte is
                // written back before the socket closes.
                assertTrue(n > 0 && new String(b, 0, n, Utils.defaultCharset()).contains("<request"));
                c.getOutputStream().write('x');
            }
            post.get(20, TimeUnit.SECONDS);
        }
        // The /test POST added no terminal request; only the first empty POST reached the
        // terminal.
        assertEquals(1, t.getRequestCount());
    }

    @Test
    public void aWatcherSubscribedAgainLeavesOneReader() throws Exception {
        // Collects every thread that calls read on the exchange's stream, so the test can count
        // the readers left after resubscribing.
        Set<Thread> readers = ConcurrentHashMap.newKeySet();
        PosExchange exchange = new PosExchange();
        exchange.setInputStream(new InputStream() { // a client socket with a read timeout that sends nothing
            public int read() throws IOException {
                readers.add(Thread.currentThread());
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                }
                // Each read blocks 20 ms and then throws SocketTimeoutException, like a socket
                // read timeout with no data.
                throw new SocketTimeoutException();
            }
        });
        PosExchangeNotification watcher = new PosExchangeNotification();
        watcher.subscribe(exchange);
        watcher.unsubscribe();
        // Subscribe, unsubscribe, then subscribe again; this second subscribe must return true.
        assertTrue(watcher.subscribe(exchange));
        Thread.sleep(200);
        // Threads recorded so far are forgotten. Only threads reading in the next 200 ms count,
        // and there must be exactly one, so the first subscription's reader is gone.
        readers.clear();
        Thread.sleep(200);
        watcher.unsubscribe();
        assertEquals(1, readers.size());
    }
}
