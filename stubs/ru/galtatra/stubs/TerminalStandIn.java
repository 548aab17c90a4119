/*
 * Stands in for a POS terminal (hardware, not part of this project): it speaks the SA framing that
 * SADecoder (service) and CommonPosExchange (library) speak, over TCP on 127.0.0.1 or over a
 * serial line / pty, and answers each request with a reply computed from it (operation, amount,
 * currency, terminal id and STAN echoed, SAF_RESULT, RRN/auth code/slip number from a counter, a
 * receipt text in "~"-separated "0xNN^^text" sections, 0xDF and 0xDA as Console -f1 keeps them).
 * A program, and an API for tests: new TerminalStandIn("--port", "0", ...).start().
 *   --port N        TCP port on 127.0.0.1, 0 = any free one (printed, returned by start())
 *   --serial DEV    a serial device or pty instead, e.g. one end of
 *                   socat pty,raw,echo=0,link=/tmp/ttyTERM pty,raw,echo=0,link=/dev/ttyUSB9
 *   --wait N        N WAIT packets (op 21) before the result
 *   --cashier       a cashier request (op 52) before the result; the connector's answer is logged
 *   --custom H:P    op 63 commands before the result, modes --modes (16,17,50,18): host H:P (16),
 *                   --key K (17), --data D (50), each in SAF_FORCED_REQUEST as CustomCommand reads it
 *   --idle MS       on the first link silent for MS ms, the op 63 commands unasked (the device loop)
 *   --soh PARTS     the result in PARTS SOH packets;   --batch   WAITs and result in one write
 *   --badcrc        the result sent first with a bad CRC;   --nak K   NAK the first K requests
 *   --delay MS      wait before answering;   --result CODE   SAF_RESULT of the reply (default 0)
 */
package ru.galtatra.stubs;

import java.io.*;
import java.net.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;
import ru.galtatra.protocol.sa.SAException;
import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.protocol.sa.SAParam.ID;
import ru.galtatra.util.CrcHelper;

public class TerminalStandIn {

    static final int SOH = 0x01, STX = 0x02, EOT = 0x04, ACK = 0x06, NAK = 0x15;
    static final int ACK_TIMEOUT = 5000;     // ms for an ACK/NAK and between the bytes of a packet
    static final int ANSWER_TIMEOUT = 60000; // ms for the connector's answer to op 52 / op 63
    static final ID AMOUNT = ID.valueOf(0), CURRENCY = ID.valueOf(4), AUTH_CODE = ID.valueOf(13), RRN = ID.valueOf(14),
            TRX_NUMBER = ID.valueOf(26);
    /** The op 63 field of host:port (16), key (17) and data (50), as connector.core.CustomCommand reads it. */
    static final ID CMD_FIELD = ID.SAF_FORCED_REQUEST;
    static final String USAGE = "TerminalStandIn [--port N (0 = any) | --serial DEVICE] [--wait N] [--cashier]"
            + " [--custom HOST:PORT [--key K] [--data D] [--modes 16,17,50,18]] [--idle MS] [--soh PARTS] [--batch]"
            + " [--badcrc] [--nak K] [--delay MS] [--result CODE]";

    private int port = 0, waitPackets = 0, delayMs = 0, sohParts = 0, idleMs = -1;
    private String serial, customHost, customKey = "00112233445566778899AABBCCDDEEFF", customData = "PING", resultCode = "0";
    private String[] customModes = { "16", "17", "50", "18" };
    private boolean cashier, badCrc, batch;

    private volatile boolean running, tail, eotSeen, idleDone;
    private ServerSocket server;
    private SerialPort serialPort;
    private final List<Socket> sockets = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger counter = new AtomicInteger(), naksLeft = new AtomicInteger(), requests = new AtomicInteger();
    private final ByteArrayOutputStream afterReply = new ByteArrayOutputStream();
    private volatile SAParam lastRequest, lastCashierAnswer;
    private final List<SAParam> customAnswers = Collections.synchronizedList(new ArrayList<>());

    /** Options as on the command line (USAGE). */
    public TerminalStandIn(String... args) {
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
            case "--port": port = Integer.parseInt(args[++i]); break;
            case "--serial": serial = args[++i]; break;
            case "--wait": waitPackets = Integer.parseInt(args[++i]); break;
            case "--cashier": cashier = true; break;
            case "--custom": customHost = args[++i]; break;
            case "--key": customKey = args[++i]; break;
            case "--data": customData = args[++i]; break;
            case "--modes": customModes = args[++i].split(","); break;
            case "--idle": idleMs = Integer.parseInt(args[++i]); break;
            case "--soh": sohParts = Math.max(2, Integer.parseInt(args[++i])); break;
            case "--batch": batch = true; break;
            case "--badcrc": badCrc = true; break;
            case "--nak": naksLeft.set(Integer.parseInt(args[++i])); break;
            case "--delay": delayMs = Integer.parseInt(args[++i]); break;
            case "--result": resultCode = args[++i]; break;
            default: throw new IllegalArgumentException("unknown option " + args[i] + "\n" + USAGE);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        new TerminalStandIn(args).start();
        Thread.sleep(Long.MAX_VALUE);
    }

    /** Starts listening (TCP) or opens the serial device; returns the bound TCP port, 0 for serial. */
    public int start() throws IOException {
        running = true;
        if (serial != null) {
            serialPort = new SerialPort(serial);
            try {
                serialPort.openPort();
                serialPort.setParams(SerialPort.BAUDRATE_115200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE); // a pty refuses some settings: the result is not needed
            } catch (SerialPortException e) {
                throw new IOException(e.getMessage(), e);
            }
            Link link = new Link(serial, b -> {
                try {
                    b[0] = serialPort.readBytes(1, 500)[0];
                    return 1;
                } catch (SerialPortTimeoutException e) {
                    return running ? 0 : -1;
                }
            }, serialPort::writeBytes);
            thread(() -> session(link), "term-serial");
            log("serial " + serial + " open");
            return 0;
        }
        server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        thread(this::acceptLoop, "term-accept");
        log("listening on 127.0.0.1:" + server.getLocalPort());
        return server.getLocalPort();
    }

    public void stop() {
        running = false;
        try {
            if (server != null) server.close();
            for (Socket s : sockets.toArray(new Socket[0])) s.close();
            if (serialPort != null && serialPort.isOpened()) serialPort.closePort();
        } catch (IOException | SerialPortException e) {
            log("stop: " + e);
        }
    }

    /** A copy of the last request received (null before any). */
    public SAParam getLastRequest() { return copy(lastRequest); }
    public int getRequestCount() { return requests.get(); }
    /** The connector's answer to the last op 52 sent. */
    public SAParam getCashierAnswer() { return copy(lastCashierAnswer); }
    /** The connector's answers to the op 63 commands sent, in order. */
    public List<SAParam> getCustomAnswers() { return new ArrayList<>(customAnswers); }
    /** The bytes received from the last frame of the last reply on (its ACK, more ACKs, EOT). */
    public byte[] getAfterReply() { synchronized (afterReply) { return afterReply.toByteArray(); } }

    /** Waits until an EOT follows the last reply. */
    public boolean awaitEot(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; !eotSeen && System.currentTimeMillis() < end;) Thread.sleep(20);
        return eotSeen;
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = server.accept();
                sockets.add(s);
                log("connection from " + s.getRemoteSocketAddress());
                OutputStream out = s.getOutputStream();
                Link link = new Link("tcp" + s.getPort(), s.getInputStream()::read, b -> { out.write(b); out.flush(); });
                thread(() -> {
                    session(link);
                    try { s.close(); } catch (IOException ignore) { }
                    sockets.remove(s);
                    log("connection " + s.getPort() + " closed");
                }, "term-" + s.getPort());
            } catch (IOException e) {
                if (running) log("accept: " + e);
            }
        }
    }

    /** Serves one connection (or the serial line) until it ends. */
    private void session(Link link) {
        boolean fresh = true; // nothing received yet on this link
        try {
            while (running) {
                boolean idle = idleMs >= 0 && !idleDone && fresh;
                int b = link.read(idle ? idleMs : 1000);
                if (b == -2) break;
                if (b == -1 && idle) {
                    idleDone = true;
                    log("idle: starting custom commands");
                    customCommands(link);
                }
                if (b == -1) continue;
                fresh = false;
                SAParam req = b == STX ? receive(link, b) : null;
                if (b != STX) control(link, b);
                if (req == null) continue;
                if (naksLeft.getAndUpdate(n -> Math.max(n - 1, 0)) > 0) {
                    link.write(NAK, "NAK (option --nak)");
                    continue;
                }
                link.write(ACK, "ACK");
                lastRequest = copy(req);
                requests.incrementAndGet();
                answer(link, req);
            }
        } catch (Exception e) {
            log(link.name + ": " + e);
        }
    }

    /** Logs a byte outside a packet; after a reply, also keeps it for getAfterReply(). */
    private void control(Link link, int b) {
        log(link.name + " <- " + name(b));
        if (tail) {
            synchronized (afterReply) { afterReply.write(b); }
            if (b == EOT) { eotSeen = true; tail = false; }
        }
    }

    private void answer(Link link, SAParam req) throws Exception {
        if (delayMs > 0) Thread.sleep(delayMs);
        List<byte[]> frames = new ArrayList<>();
        for (int i = 0; i < waitPackets; i++) frames.add(stx(sa(ID.SAF_OPER_ID, "21", ID.SAF_TERMINAL_ID, req.getString(ID.SAF_TERMINAL_ID))));
        if (!batch) {
            for (byte[] f : frames) if (!send(link, f, false)) return;
            frames.clear();
        }
        if (cashier) { // a confirmation dialog (type 2), data icon^buttons (YES|CANCEL)^title^message
            SAParam q = sa(ID.SAF_OPER_ID, "52", ID.SAF_STAN, req.getString(ID.SAF_STAN), ID.SAF_TERMINAL_ID, req.getString(ID.SAF_TERMINAL_ID),
                    ID.SAF_CMD_MODE1, "2", ID.SAF_CARD_TIMEOUT, "30",
                    ID.SAF_FORCED_REQUEST, "2^6^Cashier^Confirm amount " + money(req.getString(AMOUNT)) + "?");
            if ((lastCashierAnswer = exchange(link, q)) == null) return;
        }
        if (customHost != null && !customCommands(link)) return;
        SAParam r = reply(req);
        if (sohParts > 0) frames.addAll(soh(r, sohParts));
        else frames.add(stx(r));
        synchronized (afterReply) { afterReply.reset(); }
        eotSeen = false;
        if (batch) { // all frames in one write, then an ACK for each
            tail = true;
            byte[] p = cat(frames.toArray(new byte[0][]));
            if (badCrc) p[p.length - 1] ^= 0x5a;
            link.write(p, frames.size() + " frames in one write" + (badCrc ? ", the last with a bad CRC" : ""));
            for (int i = 0; i < frames.size() && awaitControl(link) >= 0; i++) { }
        } else for (int i = 0; i < frames.size(); i++) {
            tail = i == frames.size() - 1;
            if (!send(link, frames.get(i), tail && badCrc)) return;
        }
    }

    private boolean customCommands(Link link) throws Exception {
        for (String mode : customModes) {
            SAParam a = exchange(link, sa(ID.SAF_OPER_ID, "63", ID.SAF_CMD_MODE2, mode,
                    CMD_FIELD, mode.equals("16") ? customHost : mode.equals("17") ? customKey : mode.equals("50") ? customData : null));
            if (a == null) return false;
            customAnswers.add(a);
        }
        return true;
    }

    /** The reply computed from a request. */
    SAParam reply(SAParam req) {
        int n = counter.incrementAndGet();
        SAParam r = sa(ID.SAF_STAN, req.isEmpty(ID.SAF_STAN) ? String.valueOf(n) : req.getString(ID.SAF_STAN),
                ID.SAF_RESULT, resultCode, AUTH_CODE, String.format("%06d", n), RRN, String.format("%012d", n),
                TRX_NUMBER, String.valueOf(n), ID.SAF_SETT_CRED_VOID_CNT, String.valueOf(n)); // the slip number, for confirmations
        for (ID id : new ID[] { ID.SAF_OPER_ID, AMOUNT, CURRENCY, ID.SAF_TERMINAL_ID, ID.SAF_CMD_MODE2 }) r.putString(id, req.getString(id));
        r.putString(ID.SAF_RECEIPT_DATA, "0xDF^^TERMINAL " + r.getString(ID.SAF_TERMINAL_ID)
                + "\nOPERATION " + r.getString(ID.SAF_OPER_ID)
                + "\nAMOUNT " + money(r.getString(AMOUNT)) + " " + r.getString(CURRENCY)
                + "\n~0xDC^^SLIP " + n + " RRN " + r.getString(RRN) + " AUTH " + r.getString(AUTH_CODE)
                + "\n~0xDA^^RESULT " + resultCode + ("0".equals(resultCode) ? " APPROVED" : " DECLINED") + "\n");
        return r;
    }

    /** Sends a command, then receives and acknowledges the connector's answer. */
    private SAParam exchange(Link link, SAParam command) throws Exception {
        if (!send(link, stx(command), false)) return null;
        long end = System.currentTimeMillis() + ANSWER_TIMEOUT;
        for (int b; System.currentTimeMillis() < end;) {
            if ((b = link.read(1000)) == -2) return null;
            if (b >= 0 && b != STX) control(link, b);
            if (b == EOT) return null;
            SAParam a = b == STX ? receive(link, b) : null;
            if (a == null) continue;
            link.write(ACK, "ACK");
            log(link.name + " answer to op " + command.getString(ID.SAF_OPER_ID) + ": result " + a.getString(ID.SAF_RESULT));
            return a;
        }
        log(link.name + " no answer to" + flat(command));
        return null;
    }

    /** Writes a frame and waits for ACK; resends on NAK (3 writes at most). */
    private boolean send(Link link, byte[] frame, boolean corruptFirst) throws Exception {
        for (int attempt = 0; attempt < 3; attempt++) {
            byte[] p = corruptFirst && attempt == 0 ? frame.clone() : frame;
            if (p != frame) p[p.length - 1] ^= 0x5a;
            link.write(p, p != frame ? "with a bad CRC (option --badcrc)" : null);
            int b = awaitControl(link);
            if (b == ACK) return true;
            if (b != NAK) return false;
        }
        return false;
    }

    /** Reads up to ACK, NAK or EOT and returns it; -1 on timeout or end. */
    private int awaitControl(Link link) throws InterruptedException {
        while (true) {
            int b = link.read(ACK_TIMEOUT);
            if (b < 0) return -1;
            control(link, b);
            if (b == ACK || b == NAK || b == EOT) return b;
        }
    }

    /** Reads the rest of a packet after its head byte; NAKs a bad CRC or field layout. */
    private SAParam receive(Link link, int head) throws Exception {
        int lo = link.read(ACK_TIMEOUT), hi = lo < 0 ? -1 : link.read(ACK_TIMEOUT);
        if (hi < 0) return null;
        int len = lo | hi << 8;
        byte[] p = cat(new byte[] { (byte) head, (byte) lo, (byte) hi }, new byte[len + 2]);
        for (int i = 3, b; i < p.length; p[i++] = (byte) b) {
            if ((b = link.read(ACK_TIMEOUT)) < 0) return null;
        }
        SAParam sa = new SAParam();
        try {
            byte[] crc = CrcHelper.GetCrc16Msb(p, 0, len + 3);
            if (crc == null || crc[0] != p[len + 3] || crc[1] != p[len + 4]) throw new SAException("bad CRC in " + p.length + " bytes");
            sa.init(p, 3, len);
        } catch (SAException e) {
            link.write(NAK, "NAK: " + e.getMessage());
            return null;
        }
        log(link.name + " <- STX " + p.length + " bytes" + flat(sa));
        return sa;
    }

    static byte[] stx(SAParam sa) {
        return frame(STX, fields(sa));
    }

    /** The reply as SOH parts split at field boundaries; headers: version "2", number (0 = the last). */
    static List<byte[]> soh(SAParam sa, int parts) {
        List<byte[]> f = new ArrayList<>(), out = new ArrayList<>();
        for (ID id : ID.values()) if (sa.getBytes(id) != null) f.add(fields(sa, id));
        for (int i = 0; i < parts; i++) {
            byte[] h = fields(sa(ID.SAF_TRX_ADD_AMOUNT, "2", ID.SAF_02_NOT_USED, String.valueOf(i == parts - 1 ? 0 : i + 1)));
            byte[] data = cat(f.subList(i * f.size() / parts, (i + 1) * f.size() / parts).toArray(new byte[0][]));
            out.add(frame(SOH, cat(new byte[] { (byte) h.length, (byte) (h.length >> 8) }, h, data)));
        }
        return out;
    }

    /** The TLVs (id, length low byte first, value) of the given fields, or of all, in field order. */
    static byte[] fields(SAParam sa, ID... only) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (ID id : only.length > 0 ? only : ID.values()) {
            byte[] v = sa.getBytes(id);
            if (v != null) out.writeBytes(cat(new byte[] { (byte) id.getValue(), (byte) v.length, (byte) (v.length >> 8) }, v));
        }
        return out.toByteArray();
    }

    /** Head byte, body length (low byte first), body, CRC16 of all before it. */
    static byte[] frame(int head, byte[] body) {
        byte[] p = cat(new byte[] { (byte) head, (byte) body.length, (byte) (body.length >> 8) }, body, new byte[2]);
        System.arraycopy(CrcHelper.GetCrc16Msb(p, 0, body.length + 3), 0, p, body.length + 3, 2);
        return p;
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] b : parts) out.writeBytes(b);
        return out.toByteArray();
    }

    /** A field set from id, value pairs (a null value leaves the field out). */
    static SAParam sa(Object... pairs) {
        SAParam sa = new SAParam();
        for (int i = 0; i < pairs.length; i += 2) sa.putString((ID) pairs[i], (String) pairs[i + 1]);
        return sa;
    }

    private static String money(String amount) {
        return amount != null && amount.matches("\\d{1,15}") ? Long.parseLong(amount) / 100 + String.format(".%02d", Long.parseLong(amount) % 100) : amount;
    }

    private static SAParam copy(SAParam sa) {
        SAParam c = new SAParam();
        if (sa != null) sa.copy(c);
        return sa != null ? c : null;
    }

    private static String flat(SAParam sa) { return sa.toString().replace("\n", "; "); }

    private static String name(int b) {
        return b == ACK ? "ACK" : b == NAK ? "NAK" : b == EOT ? "EOT" : b == SOH ? "SOH" : b == STX ? "STX" : String.format("0x%02X", b);
    }

    private static void thread(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    static void log(String s) {
        System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " term " + s);
    }

    interface Source { int read(byte[] b) throws Exception; } // bytes read, 0 for none yet, -1 at the end
    interface Sink { void write(byte[] b) throws Exception; }

    /** A byte stream with read timeouts: a reader thread fills a queue. */
    private final class Link {
        final String name;
        private final Sink out;
        private final BlockingQueue<Integer> in = new LinkedBlockingQueue<>();
        private boolean ended;

        Link(String name, Source source, Sink out) {
            this.name = name;
            this.out = out;
            thread(() -> {
                try {
                    byte[] buf = new byte[4096];
                    for (int n; (n = source.read(buf)) >= 0;) for (int i = 0; i < n; i++) in.add(buf[i] & 0xff);
                } catch (Exception e) {
                    if (running) log(name + " read: " + e.getMessage());
                }
                in.add(-2);
            }, name + "-reader");
        }

        /** A byte; -1 on timeout; -2 when the stream has ended. */
        int read(long ms) throws InterruptedException {
            Integer b = ended ? Integer.valueOf(-2) : in.poll(ms, TimeUnit.MILLISECONDS);
            ended |= b != null && b == -2;
            return b == null ? -1 : b;
        }

        void write(int b, String what) throws Exception {
            log(name + " -> " + what);
            out.write(new byte[] { (byte) b });
        }

        void write(byte[] p, String note) throws Exception {
            SAParam sa = new SAParam();
            try {
                if (p[0] == STX) sa.init(p, 3, p.length - 5); // throws on more than one frame
            } catch (SAException ignore) { }
            log(name + " -> " + name(p[0]) + " " + p.length + " bytes" + (note != null ? " " + note : "") + flat(sa));
            out.write(p);
        }
    }
}
