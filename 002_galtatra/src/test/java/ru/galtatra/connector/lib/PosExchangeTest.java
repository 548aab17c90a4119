package ru.galtatra.connector.lib;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.galtatra.communication.android.TcpClient;
import ru.galtatra.connector.utils.Utils;
import ru.galtatra.protocol.sa.SAParam.ID;
import ru.galtatra.service.ServiceRun;
import ru.galtatra.stubs.CashierGuiStandIn;
import ru.galtatra.stubs.TerminalStandIn;

/** The library's exchange over TCP (PosExchange as an app calls it) against the terminal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PosExchangeTest {

    private TerminalStandIn terminal;
    /**
     * States from OnProgress in call order for the current run only.
     */
    private final List<PosExchange.Progress> progress = new ArrayList<>();
    /**
     * Null until OnDone fires; run waits on exactly this.
     */
    private PosExchange.Result done;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own directory, so a confirm record the library writes there in one
        // test cannot reach the next test's first request.
        dir = Files.createTempDirectory("lib").toFile();
        PosExchange.SetParameter(PosExchange.ParameterId.FILE_PATH, dir);
        PosExchange.SetParameter(PosExchange.ParameterId.RECEIVE_TIMEOUT, 5);
        // The sale test's expected bytes after the reply, three ACKs then EOT, match this count of
        // 3.
        PosExchange.SetParameter(PosExchange.ParameterId.ACK_COUNT, 3);
    }

    @After
    public void tearDown() {
        if (terminal != null) terminal.stop();
    }

    /**
     * The smallest sale request the tests use; only the terminal id varies, so a record can be
     * told apart by it.
     */
    private static SAParam sale(String tid) {
        SAParam sa = new SAParam();
        sa.putString(ID.SAF_OPER_ID, "1");
        sa.putString(ID.SAF_00, "1200");
        sa.putString(ID.SAF_04, "643");
        sa.putString(ID.SAF_TERMINAL_ID, tid);
        return sa;
    }

    /** Runs one exchange against a new stand-in started with args (null: no terminal at all). */
    private PosExchange run(SAParam request, String... args) throws Exception {
        int port;
        if (args == null) {
            port = ServiceRun.freePort();
        } else {
            if (terminal != null) terminal.stop();
            List<String> a = new ArrayList<>(List.of("--port", "0"));
            a.addAll(List.of(args));
            port = (terminal = new TerminalStandIn(a.toArray(new String[0]))).start();
        }
        return run(request, port);
    }

    /** Runs one exchange with the terminal on the given port. */
    private PosExchange run(SAParam request, int port) throws Exception {
        // Reset so that assertions see only this exchange's callbacks.
        progress.clear();
        done = null;
        // No start call follows: constructing the PosExchange begins the exchange, and the handler
        // fills progress and done.
        PosExchange ex = new PosExchange("127.0.0.1", port, request, new PosExchange.IAsynHandler() {
            public void OnProgress(PosExchange.Progress state) { progress.add(state); }
            public void OnDone(PosExchange.Result result) { done = result; }
        });
        // After OnDone, GetResult must agree with the value the callback delivered.
        ExchangeRun.idleUntil(() -> done != null, 30000);
        assertEquals(done, ex.GetResult());
        return ex;
    }

    /** A terminal that answers the first request with the given bytes, then reads to the end; returns its port. */
    private static int terminalAnswering(byte[] answer) throws Exception {
        // Created before the thread starts so the port can be returned at once; it listens on
        // loopback only.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (ServerSocket s = server; Socket c = s.accept()) {
                DataInputStream in = new DataInputStream(c.getInputStream());
                // Reads one request frame laid out as frame() writes it: STX, the length as low
                // then high byte, the fields, then 2 CRC bytes. For a length of 40, another 42
                // bytes are read after the 3 header bytes.
                byte[] head = new byte[3];
                in.readFully(head);
                in.readFully(new byte[Utils.BinToInt(head, 1, 2) + 2]);
                // The answer is sent as given, whatever the request held.
                c.getOutputStream().write(answer);
                // Draining until the client closes keeps the socket open while the library reads
                // and sends its own bytes.
                while (in.read() >= 0) { }
            } catch (Exception ignore) { }
        }).start();
        return server.getLocalPort();
    }

    /** STX, length, the fields, CRC. */
    private static byte[] frame(SAParam sa) {
        // Fields plus 5: STX, 2 length bytes and 2 CRC bytes. A size of 300 gives f[1] = 44 and
        // f[2] = 1.
        byte[] f = new byte[sa.getSize() + 5];
        f[0] = CommonPosExchange.STX;
        f[1] = (byte) sa.getSize();
        f[2] = (byte) (sa.getSize() >> 8);
        sa.getBytes(f, 3);
        // The CRC covers everything before the last two bytes and is written into them.
        Utils.Crc16(f, 0, f.length - 2, f.length - 2);
        return f;
    }

    @Test
    public void saleIsAnsweredAcknowledgedAndConfirmedInTheNextRequest() throws Exception {
        PosExchange ex = run(sale("00000001"));
        assertEquals(PosExchange.Result.DONE, done);
        assertEquals(List.of(PosExchange.Progress.SENDING, PosExchange.Progress.CONNECTING, PosExchange.Progress.CONNECTED,
                PosExchange.Progress.RECEIVING, PosExchange.Progress.DISCONNECTING, PosExchange.Progress.DISCONNECTED), progress);
        assertEquals("0", ex.GetResponse().getString(ID.SAF_RESULT));
        assertEquals("1200", ex.GetResponse().getString(ID.SAF_00));
        // The library fills SAF_MODELNO in the request itself; the test only supplied four fields.
        assertEquals("CON:SW:DCA;2.0.18.0;SA:;2;", terminal.getLastRequest().getString(ID.SAF_MODELNO));
        // "0" here because the fresh directory holds no earlier record.
        assertEquals("0", terminal.getLastRequest().getString(ID.SAF_SETT_CRED_VOID_CNT));
        assertTrue(terminal.awaitEot(3000));
        assertArrayEquals(new byte[] { 6, 6, 6, 4 }, terminal.getAfterReply()); // the frame's ACK, 2 more, EOT
        // A successful exchange leaves a confirm file in the FILE_PATH directory.
        assertTrue(new File(dir, ConfirmOperationData.FILE_NAME).exists());

        String slip = ex.GetResponse().getString(ID.SAF_SETT_CRED_VOID_CNT);
        // The second request must carry the first response's SAF_SETT_CRED_VOID_CNT value and "1"
        // in SAF_SETT_DEB_VOID_CNT.
        run(sale("00000001"), "--result", "5");
        assertEquals(slip, terminal.getLastRequest().getString(ID.SAF_SETT_CRED_VOID_CNT));
        assertEquals("1", terminal.getLastRequest().getString(ID.SAF_SETT_DEB_VOID_CNT));
    }

    @Test
    public void failedExchangeSavesAnUnconfirmedRecord() throws Exception {
        run(sale("00000002"), (String[]) null);
        assertEquals(PosExchange.Result.DEVICE_CONNECT_ERROR, done);
        ConfirmOperationData cod = ConfirmOperationData.loadConfirmOperation();
        // Even a failed connect stores a record: the terminal id with 0 for both slip and status.
        assertEquals("00000002 0 0", cod.terminalID + " " + cod.slipNumber + " " + cod.termResponseStatus);
    }

    @Test
    public void waitPacketAndSohPartsInOneRead() throws Exception {
        SAParam r = run(sale("1"), "--wait", "1", "--soh", "3", "--batch").GetResponse();
        assertEquals("1200", r.getString(ID.SAF_00));
        assertEquals("0xDF^^TERMINAL 1", r.getString(ID.SAF_RECEIPT_DATA).split("\n")[0]);
    }

    @Test
    public void customCommandsReachTheHost() throws Exception {
        // This socket plays the custom host; a single accept is enough, because the three modes
        // must share one connection.
        try (ServerSocket host = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            List<Socket> peers = new ArrayList<>();
            Thread t = new Thread(() -> {
                try { peers.add(host.accept()); } catch (Exception ignore) { }
            });
            t.start();
            run(sale("1"), "--custom", "127.0.0.1:" + host.getLocalPort(), "--modes", "16,17,18");
            t.join(5000);
            assertEquals(PosExchange.Result.DONE, done);
            assertEquals(1, peers.size());
            assertEquals(-1, peers.get(0).getInputStream().read()); // closed by mode 18
            List<ru.galtatra.protocol.sa.SAParam> answers = terminal.getCustomAnswers();
            assertEquals(3, answers.size());
            for (ru.galtatra.protocol.sa.SAParam a : answers) assertEquals("0", a.getString(ID.SAF_RESULT));
        }
    }

    @Test
    public void cashierRequestIsAnsweredThroughTheGui() throws Exception {
        CashierGuiStandIn gui = new CashierGuiStandIn("--port", "0", "--answer", "2");
        // The GUI address must be set before the exchange starts. The finally block stops the GUI
        // even when run throws.
        PosExchange.SetParameter(PosExchange.ParameterId.IP_ADDRESS_GUI, new InetSocketAddress("127.0.0.1", gui.start()));
        try {
            run(sale("1"), "--cashier");
        } finally {
            gui.stop();
        }
        assertEquals(PosExchange.Result.DONE, done);
        assertEquals(1, gui.getRequestCount());
        // The GUI's button code travels back to the terminal as SAF_FORCED_REQUEST.
        assertEquals("2", terminal.getCashierAnswer().getString(ID.SAF_FORCED_REQUEST));
    }

    @Test
    public void secondOpenWaitsTheWholeConnectTimeoutAgain() throws Exception {
        // Set before the client is created.
        PosExchange.SetParameter(PosExchange.ParameterId.CONNECT_TIMEOUT, 5);
        // a full backlog holds a connect until the connections queued in it are accepted
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
                Socket q1 = new Socket("127.0.0.1", s.getLocalPort()); Socket q2 = new Socket("127.0.0.1", s.getLocalPort())) {
            TcpClient client = new TcpClient("127.0.0.1", s.getLocalPort());
            client.init();
            // The backlog is already full with q1 and q2, so this open fails.
            assertFalse(client.open());
            // Accepting both queued connections 500 into the second wait frees the backlog. The
            // open can then succeed only if it waits a whole timeout again rather than what was
            // left of the first.
            new Thread(() -> {
                try { Thread.sleep(500); s.accept().close(); s.accept().close(); } catch (Exception ignore) { }
            }).start();
            assertTrue(client.open());
            client.close();
        }
    }

    @Test
    public void confirmListHelpers() {
        ConfirmOperationData a = new ConfirmOperationData("A", "1", "1"), b = new ConfirmOperationData("B", "2", "1");
        LinkedList<ConfirmOperationData> list = new LinkedList<>();
        assertTrue(ConfirmOperationData.addLast(list, a));
        assertTrue(ConfirmOperationData.addLast(list, b));
        // A record equal in all three fields to one already listed is refused.
        assertFalse(ConfirmOperationData.addLast(list, new ConfirmOperationData("A", "1", "1")));
        assertSame(b, ConfirmOperationData.getLast(list));
        assertSame(a, ConfirmOperationData.getLast(list, "A"));
        // An empty terminal id matches the last record of any terminal; an unknown id gives null.
        assertSame(b, ConfirmOperationData.getLast(list, ""));
        assertNull(ConfirmOperationData.getLast(list, "C"));
        File file = new File(dir, "list.dat");
        ConfirmOperationData.saveConfirms(file, list);
        ConfirmOperationData.deleteLast(list, a);
        assertEquals(List.of(b), list);
        ConfirmOperationData.loadConfirms(file, list);
        // [b, a] shows that loaded records go after what the list already holds, and b is not
        // repeated.
        assertEquals(List.of(b, a), list);
        list.clear();
        // An empty list round-trips to an empty list.
        ConfirmOperationData.saveConfirms(file, list);
        ConfirmOperationData.loadConfirms(file, list);
        assertEquals(List.of(), list);
    }

    @Test
    public void wrongArgumentsAreRefused() {
        // Three refusals: a request with no fields, an empty host and port 65536, one past the
        // largest TCP port. fail() throws an AssertionError, which the catch does not swallow.
        for (Runnable r : new Runnable[] {
                () -> new PosExchange("127.0.0.1", 1, new SAParam(), null),
                () -> new PosExchange("", 1, sale("1"), null),
                () -> new PosExchange("127.0.0.1", 65536, sale("1"), null) }) {
            try {
                r.run();
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void terminalErrors() throws Exception {
        run(sale("1"), "--badcrc");
        assertEquals(PosExchange.Result.CRC_ERROR, done);
        run(sale("1"), "--nak", "3");
        assertEquals(PosExchange.Result.NAK_ERROR, done);
        assertEquals(0, terminal.getRequestCount());
        // The 7000 delay outlasts the receive timeout set in setUp, so the result is ERROR with no
        // response.
        PosExchange ex = run(sale("1"), "--delay", "7000");
        assertEquals(PosExchange.Result.ERROR, done);
        assertNull(ex.GetResponse());
    }

    @Test
    public void badCrcOfAFrameFollowedByAnotherInTheSameRead() throws Exception {
        byte[] reply = frame(sale("1")), bad = reply.clone();
        // Flipping the last CRC byte leaves the frame's layout intact, so only the CRC check can
        // reject it.
        bad[bad.length - 1] ^= 0x5a;
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        answer.write(CommonPosExchange.ACK);
        answer.write(bad);
        answer.write(reply);
        // ACK, bad frame and good frame arrive in one write; the bad CRC must decide the result
        // even though a valid frame follows in the same read.
        run(sale("1"), terminalAnswering(answer.toByteArray()));
        assertEquals(PosExchange.Result.CRC_ERROR, done);
    }

    @Test
    public void exceptionAfterAReceivedPacketEndsInError() throws Exception {
        SAParam cashier = sale("1");
        // The terminal's answer is a cashier request (operation 52) whose mode cannot be turned
        // into a dialog. The library's exception after a received packet must end the exchange in
        // ERROR with no response.
        cashier.putString(ID.SAF_OPER_ID, "52");
        cashier.putString(ID.SAF_CMD_MODE1, "A"); // not a dialog type: the cashier request throws
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        answer.write(CommonPosExchange.ACK);
        answer.write(frame(cashier));
        PosExchange ex = run(sale("1"), terminalAnswering(answer.toByteArray()));
        assertEquals(PosExchange.Result.ERROR, done);
        assertNull(ex.GetResponse());
    }
}
