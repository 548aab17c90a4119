package ru.galtatra.dcconsoleservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import ru.galtatra.protocol.sa.SADecoder.DecodeStates;
import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.service.ServiceRun;
import ru.galtatra.stubs.TerminalStandIn;

/** Console as a user runs it: a java process in a folder of its own, against the service and the terminal stand-in. */
public class ConsoleTest {

    /**
     * Lines of result.txt are split and matched with this separator.
     */
    private static final String NL = System.lineSeparator();
    private static TerminalStandIn terminal;
    private static int service;

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    /**
     * Merged output of the last Console run; assertions pass it as their message, so a wrong exit
     * code shows what Console printed.
     */
    private String output;

    @BeforeClass
    public static void startService() throws Exception {
        terminal = new TerminalStandIn("--port", "0");
        // Its return value is the port that the tests give Console as -port; the extra fragment
        // sets EXCHANGE_TIMEOUT to 20.
        service = ServiceRun.startTcp(terminal.start(), "<EXCHANGE_TIMEOUT>20</EXCHANGE_TIMEOUT>");
    }

    @AfterClass
    public static void stopTerminal() {
        terminal.stop();
    }

    /** Runs Console with the arguments; returns its exit code. */
    private int console(Object... args) throws Exception {
        // The test's own java binary and class path, so the child runs the same classes; the
        // working folder is the temporary one, so its files land there.
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), Console.class.getName()));
        for (Object arg : args) cmd.add(String.valueOf(arg));
        Process p = new ProcessBuilder(cmd).directory(dir.getRoot()).redirectErrorStream(true).start();
        // The output is read to its end before waiting, so the child can't block on a full pipe;
        // ISO_8859_1 decodes any byte, whatever charset Console prints in.
        output = new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        // A run longer than 60 seconds fails the test.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return p.exitValue();
    }

    /** Runs Console against an HTTP peer that answers the POST with code and body. */
    private int consoleAgainst(int code, String body) throws Exception {
        HttpServer peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        peer.createContext("/", ex -> {
            byte[] b = body.getBytes(StandardCharsets.US_ASCII);
            // The request body is read fully before the answer is sent.
            ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(code, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        peer.start();
        try {
            // "-o1" gives one field, so the run gets past the check for no fields and reaches the
            // peer.
            return console("-o1", "-ip", "127.0.0.1", "-port", peer.getAddress().getPort());
        } finally {
            peer.stop(0);
        }
    }

    private String file(String name, String charset) throws Exception {
        return new String(Files.readAllBytes(new File(dir.getRoot(), name).toPath()), charset);
    }

    @Test
    public void payment() throws Exception {
        // Options map to field numbers: -a1200 to 0=1200, -c643 to 4=643, -o1 to 25=1, -z00000001
        // to 27=00000001. The receipt field is kept out of result.txt and written to receipt.txt
        // instead.
        assertEquals(output, 0, console("-o1", "-a1200", "-c643", "-z00000001", "-ip", "127.0.0.1", "-port", service));
        List<String> result = Arrays.asList(file("result.txt", "windows-1251").split(NL));
        assertTrue(result.toString(), result.containsAll(Arrays.asList("0=1200", "4=643", "25=1", "27=00000001")));
        assertFalse(result.stream().anyMatch(l -> l.startsWith(SAParam.ID.SAF_RECEIPT_DATA.getValue() + "=")));
        assertTrue(file("receipt.txt", "windows-1251").startsWith("0xDF^^TERMINAL 00000001\nOPERATION 1\nAMOUNT 12.00 643\n~0xDC^^SLIP"));
    }

    @Test
    public void receiptSectionsCharsetAndFieldOptions() throws Exception {
        assertEquals(output, 0, console("-o1", "-a1200", "-c643", "-z00000001", "-ip", "127.0.0.1", "-port", service,
                "-f1", "-cp", "UTF-16LE", "-05f", "7", "-14f", "123"));
        SAParam sent = terminal.getLastRequest();
        assertEquals("7", sent.getString(SAParam.ID.valueOf(5)));
        assertEquals("123", sent.getString(SAParam.ID.valueOf(14)));
        assertEquals("TERMINAL 00000001\nOPERATION 1\nAMOUNT 12.00 643\n" + NL + "RESULT 0 APPROVED\n", file("receipt.txt", "UTF-16LE"));
        assertTrue(file("result.txt", "UTF-16LE").contains("27=00000001" + NL));
    }

    @Test
    public void helpWithoutFieldOptionsExits13() throws Exception {
        assertEquals(13, console());
        // With no arguments the help shows -cp but not the numbered field options.
        assertTrue(output.contains("-cp <") && !output.contains("-14f"));
        assertEquals(13, console("-h"));
    }

    @Test
    public void unknownArgumentExits13() throws Exception {
        assertEquals(13, console("-o1", "-x"));
    }

    @Test
    public void badCharsetExits4() throws Exception {
        assertEquals(4, console("-o1", "-cp", "NO-SUCH-CHARSET"));
    }

    @Test
    public void noFieldExits4() throws Exception {
        assertEquals(4, console("-ip", "127.0.0.1"));
    }

    @Test
    public void unreachableOrNot200Exits13() throws Exception {
        // Nothing listens on a free port, so the connection fails and the run exits 13.
        assertEquals(13, console("-o1", "-ip", "127.0.0.1", "-port", ServiceRun.freePort()));
        // A status other than 200 exits 13, even though the body holds a state.
        assertEquals(13, consoleAgainst(404, "<h1>DEVICE_ERROR</h1>\n<response><state>DEVICE_ERROR</state></response>"));
    }

    @Test
    public void stateNotOkExitsWithItsCode() throws Exception {
        // When the state is not OK, the exit code is that state's ordinal.
        assertEquals(DecodeStates.TIMEOUT.ordinal(), consoleAgainst(200, "<response><state>TIMEOUT</state></response>"));
    }

    @Test
    public void noSaDataExits11AndLeavesNoOldResult() throws Exception {
        // An empty result.txt from before the run must be gone afterwards; an OK answer with no
        // fields exits 11, and the heading before the XML is skipped.
        dir.newFile("result.txt");
        assertEquals(11, consoleAgainst(200, "<h1>OK</h1>\n<?xml version=\"1.0\"?><response><state>OK</state></response>"));
        assertFalse(new File(dir.getRoot(), "result.txt").exists());
    }
}
