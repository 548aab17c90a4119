/*
 * Stands in for the cashier GUI (a separate program, not part of this project): listens on the GUI
 * address (the service's IPADDRESSGUI, the library's IP_ADDRESS_GUI), reads the <request> that
 * GUIXmlDialog.saToXmlDialog writes (the writer keeps its socket open, so the request ends at
 * </request>), parses it with connector.posgui.xml.Request, shows it on the console, takes the
 * cashier's button code and text from standard input (or a fixed answer) and writes the <response>
 * that GUIXmlDialog.xmlToSA reads, then closes the connection (the reader parses to the end of the
 * stream). Run: CashierGuiStandIn [--port N (0 = any)] [--answer CODE[:TEXT]]
 */
package ru.galtatra.stubs;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import ru.galtatra.connector.posgui.PosGUIData;
import ru.galtatra.connector.posgui.xml.Request;
import ru.galtatra.connector.posgui.xml.XMLCommon;
import ru.galtatra.connector.utils.Utils;

public class CashierGuiStandIn {

    /** The code the GUI answers when the cashier gives none within the request's timeout. */
    static final String TIMEOUT_CODE = "16";
    static final int REQUEST_READ_TIMEOUT = 10000;

    private int port = 0;
    private String answer;
    private volatile boolean running;
    private ServerSocket server;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final AtomicInteger requests = new AtomicInteger();
    private volatile String lastRequestXml;

    /** Options as on the command line: --port N, --answer CODE[:TEXT] (no standard input then). */
    public CashierGuiStandIn(String... args) {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[++i]);
            else if (args[i].equals("--answer")) answer = args[++i];
            else throw new IllegalArgumentException("unknown option " + args[i]
                    + "\nCashierGuiStandIn [--port N] [--answer CODE[:TEXT]]");
        }
    }

    public static void main(String[] args) throws Exception {
        CashierGuiStandIn gui = new CashierGuiStandIn(args);
        gui.start();
        synchronized (gui) {
            gui.wait();
        }
    }

    /** Starts listening on 127.0.0.1; returns the bound port. */
    public int start() throws IOException {
        running = true;
        server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        if (answer == null) {
            thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                    String line;
                    while ((line = in.readLine()) != null) lines.add(line.trim());
                } catch (IOException e) {
                    log("stdin: " + e.getMessage());
                }
            }, "gui-stdin");
        }
        thread(() -> {
            while (running) {
                try (Socket s = server.accept()) {
                    serve(s);
                } catch (Exception e) {
                    if (running) log("connection: " + e);
                }
            }
        }, "gui-accept");
        log("listening on 127.0.0.1:" + server.getLocalPort());
        return server.getLocalPort();
    }

    public void stop() {
        running = false;
        try {
            server.close();
        } catch (IOException ignore) {
        }
    }

    /** Sets the answer given to the next requests instead of standard input: CODE[:TEXT]. */
    public void setAnswer(String answer) { this.answer = answer; }
    public int getRequestCount() { return requests.get(); }
    /** The last request as read from the socket. */
    public String getLastRequestXml() { return lastRequestXml; }

    private void serve(Socket s) throws Exception {
        s.setSoTimeout(REQUEST_READ_TIMEOUT);
        byte[] xml = readRequest(s.getInputStream());
        lastRequestXml = new String(xml, Utils.defaultCharset());
        PosGUIData d = new Request().getData(new ByteArrayInputStream(xml));
        requests.incrementAndGet();
        PosGUIData.DialogData dd = d.getDialogData();
        log("request from " + s.getRemoteSocketAddress() + ": type " + d.getDialogType() + ", timeout " + d.getTimeout() + " s");
        if (dd != null) {
            log("  icon " + dd.getDialogIconType() + ", buttons " + buttons(dd.getButtons()) + ", title \"" + dd.getTitle()
                    + "\", message \"" + dd.getMessage() + "\", data \"" + d.getData() + "\"");
        }
        if (d.getAdata() != null) log("  adata \"" + d.getAdata() + "\"");
        String a = answer;
        if (a == null) {
            log("answer CODE[:TEXT] (1 OK, 2 YES, 4 CANCEL, 8 NO, 16 TIMEOUT, 32 ESCAPE, 64 ERROR) > ");
            a = lines.poll(d.getTimeout() > 0 ? d.getTimeout() : 30, TimeUnit.SECONDS);
            if (a == null) {
                log("no answer within the timeout: " + TIMEOUT_CODE);
                a = TIMEOUT_CODE;
            }
        }
        int colon = a.indexOf(':');
        byte[] rsp = new Answer(d.getDialogType() == null ? null : d.getType(), colon < 0 ? a : a.substring(0, colon), colon < 0 ? null : a.substring(colon + 1)).xml();
        String responseXml = new String(rsp, Utils.defaultCharset());
        s.getOutputStream().write(rsp);
        s.getOutputStream().flush();
        s.shutdownOutput();
        log("response " + responseXml);
    }

    /** Reads up to the end of the root element (or the end of the stream). */
    private static byte[] readRequest(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        try {
            int n;
            while ((n = in.read(b)) > 0) {
                buf.write(b, 0, n);
                String text = buf.toString(StandardCharsets.ISO_8859_1);
                if (text.contains("</request>") || text.contains("<request/>")) break;
            }
        } catch (SocketTimeoutException e) {
            log("request not complete after " + REQUEST_READ_TIMEOUT + " ms");
        }
        return buf.toByteArray();
    }

    private static String buttons(int b) {
        StringBuilder sb = new StringBuilder();
        if ((b & PosGUIData.DIALOG_BUTTON_TYPE_OK) != 0) sb.append("OK ");
        if ((b & PosGUIData.DIALOG_BUTTON_TYPE_YES) != 0) sb.append("YES ");
        if ((b & PosGUIData.DIALOG_BUTTON_TYPE_CANCEL) != 0) sb.append("CANCEL ");
        if ((b & PosGUIData.DIALOG_BUTTON_TYPE_NO) != 0) sb.append("NO ");
        return sb.length() == 0 ? "NONE" : sb.toString().trim();
    }

    private static void thread(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    static void log(String s) {
        System.out.println("gui " + s);
    }

    /** The <response>: type echoed, data = the button code, adata = the text. */
    private static final class Answer extends XMLCommon {
        Answer(String type, String code, String text) {
            super("response");
            posGUIData.setType(type);
            posGUIData.setData(code);
            posGUIData.setAdata(text);
        }

        byte[] xml() {
            DataToXML();
            return output.toByteArray();
        }
    }
}
