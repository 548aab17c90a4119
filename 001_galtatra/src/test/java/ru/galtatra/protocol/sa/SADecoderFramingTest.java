/*
 * Checks SADecoder's framing against packets built independently here. frame() lays out a head
 * byte, a two-byte body length low byte first, the body, and a CRC16 over everything before it.
 * The tests compare makePacket output with that layout, feed frames to receiveSA, and script the
 * line's answers for sendSA. Line is the shared seam: bytes fed into its queue are what the
 * decoder reads, everything the decoder writes is kept in out, and each multi-byte write counts as
 * a packet and releases the next scripted answer. decoder() switches custom-command waiting off so
 * each test drives one exchange.
 */
package ru.galtatra.protocol.sa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.junit.Test;

import ru.galtatra.communication.IDevice;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.parameters.IParameters;
import ru.galtatra.protocol.sa.SADecoder.DecodeStates;
import ru.galtatra.protocol.sa.SAParam.ID;
import ru.galtatra.util.CrcHelper;

/**
 * The SA framing of SADecoder: STX/SOH, body length low byte first, TLV fields, CRC16, ACK/NAK.
 */
public class SADecoderFramingTest {

    /** A terminal line: bytes queued for reading; each packet written takes the next scripted answer. */
    static class Line implements IDevice {
        /**
         * Bytes the decoder will read, in order; read() drains them, and a read that finds none
         * reports TIMEOUT.
         */
        final Deque<Byte> in = new ArrayDeque<>();
        /**
         * Replies released one per packet write; once they run out, a packet write queues nothing
         * and the decoder's next read sees a timeout.
         */
        final Deque<byte[]> answers = new ArrayDeque<>();
        /**
         * Everything the decoder wrote, its single ACK/NAK bytes and whole packets alike.
         */
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        /**
         * Counts only writes longer than one byte, so the decoder's one-byte ACK/NAK writes are
         * not counted as packets.
         */
        int packets;
        /**
         * Outcome of the latest read, returned by getError().
         */
        ErrorNetwork error = ErrorNetwork.OK;

        Line feed(byte[]... parts) {
            for (byte[] p : parts) for (byte b : p) in.add(b);
            return this;
        }

        /**
         * Copies as many queued bytes as fit: with b of length 3 and 2 bytes queued it returns 2
         * with OK, and with nothing queued it returns 0.
         */
        public int read(byte[] b) {
            int n = 0;
            while (n < b.length && !in.isEmpty()) b[n++] = in.poll();
            // Only an empty read counts as a timeout; a short read is still OK.
            error = n == 0 ? ErrorNetwork.TIMEOUT : ErrorNetwork.OK;
            return n;
        }

        public int write(byte[] b) {
            out.write(b, 0, b.length);
            // A one-byte write is the decoder's own ACK or NAK, so it neither counts as a packet
            // nor releases an answer.
            if (b.length > 1) {
                packets++;
                // The answer becomes readable right after the packet, as if the far side replied
                // at once.
                if (!answers.isEmpty()) feed(answers.poll());
            }
            return b.length;
        }

        /**
         * The device reports itself set up and open, so the decoder's init and open calls succeed
         * without any I/O.
         */
        public boolean init(IParameters param) { return true; }
        public boolean open() { return true; }
        public boolean close() { return true; }
        public ErrorNetwork getError() { return error; }
        public String getName() { return "line"; }
        public String getErrorDescription() { return null; }
        public boolean isOpen() { return true; }
        public boolean isInit() { return true; }
    }

    /**
     * The ASCII acknowledge and negative-acknowledge bytes that answer a packet.
     */
    static final byte[] ACK = { 0x06 }, NAK = { 0x15 };

    /**
     * Decoder over the given line, with ACK and packet waits of 1 and custom-command waiting
     * switched off.
     */
    static SADecoder decoder(Line line) {
        DeviceParameters p = new DeviceParameters();
        p.setWaitACK(1);
        p.setWaitPacket(1);
        SADecoder d = new SADecoder(line, p, "test");
        d.setWaitCustomCommand(false);
        return d;
    }

    /**
     * Takes alternating ID and String arguments; an odd count throws
     * ArrayIndexOutOfBoundsException when it reaches the last ID.
     */
    static SAParam sa(Object... idValue) {
        SAParam sa = new SAParam();
        for (int i = 0; i < idValue.length; i += 2) sa.putString((ID) idValue[i], (String) idValue[i + 1]);
        return sa;
    }

    /**
     * Encodes the fields into exactly getSize() bytes of TLV, the same bytes a frame body carries.
     */
    static byte[] tlv(SAParam sa) {
        byte[] b = new byte[sa.getSize()];
        sa.getBytes(b, 0);
        return b;
    }

    /** Head byte, body length low byte first, body, CRC16 (high byte first) of all before it. */
    static byte[] frame(int head, byte[]... body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] b : body) out.write(b, 0, b.length);
        // len is the body length; the frame adds 5 bytes around it: the head, two length bytes and
        // two CRC bytes.
        int len = out.size();
        byte[] p = new byte[len + 5];
        p[0] = (byte) head;
        // Length low byte first: a 300-byte body gives 0x2C and then 0x01.
        p[1] = (byte) len;
        p[2] = (byte) (len >> 8);
        System.arraycopy(out.toByteArray(), 0, p, 3, len);
        // The CRC covers the head, the length and the body (len + 3 bytes) and fills the last two
        // bytes.
        System.arraycopy(CrcHelper.GetCrc16Msb(p, 0, len + 3), 0, p, len + 3, 2);
        return p;
    }

    /** An SOH part: header length, header (version, part number), then data fields. */
    static byte[] soh(String version, String number, SAParam data) {
        // The header's two fields carry the version and the part number, encoded as TLV like the
        // data.
        byte[] header = tlv(sa(ID.SAF_TRX_ADD_AMOUNT, version, ID.SAF_02_NOT_USED, number));
        // Inside the SOH frame, the body starts with the header length, low byte first, followed
        // by the header and then the data fields.
        return frame(0x01, new byte[] { (byte) header.length, (byte) (header.length >> 8) }, header, tlv(data));
    }

    /**
     * Covers the CRC algorithm, the byte layout of a long field, an ACK for a good packet, silence
     * on a bad CRC, and both length limits.
     */
    @Test
    public void packetLayoutLengthAndCrc() {
        // CRC-16 with polynomial 0x8005, initial value 0, unreflected: the check value of "123456789"
        assertEquals(0xFEE8, CrcHelper.ComputeChecksum("123456789".getBytes(), 0, 9));

        char[] text = new char[300];
        Arrays.fill(text, 'A');
        // A 300-character field needs a field length above 255, which exercises the field's second
        // length byte.
        SAParam request = sa(ID.SAF_OPER_ID, "1", ID.SAF_RECEIPT_DATA, new String(text));
        byte[] p = decoder(new Line()).makePacket(request);
        assertArrayEquals(frame(0x02, tlv(request)), p);
        int receipt = 3; // the receipt's field comes first in field order, its length 300 = 0x012C
        assertArrayEquals(new byte[] { (byte) ID.SAF_RECEIPT_DATA.getValue(), 0x2C, 0x01 }, Arrays.copyOfRange(p, receipt, receipt + 3));

        // The decoder's own packet fed back must decode to the same text and draw exactly one ACK
        // byte.
        Line line = new Line().feed(p);
        SAParam received = new SAParam();
        assertEquals(DecodeStates.OK, decoder(line).receiveSA(received));
        assertEquals(new String(text), received.getString(ID.SAF_RECEIPT_DATA));
        assertArrayEquals(ACK, line.out.toByteArray());

        // Corrupting the CRC's low byte makes receiveSA return CRC_ERROR and write nothing, not
        // even a NAK.
        p[p.length - 1] ^= 0x5a;
        line = new Line().feed(p);
        assertEquals(DecodeStates.CRC_ERROR, decoder(line).receiveSA(new SAParam()));
        assertEquals(0, line.out.size());

        // a length whose packet would pass 0xffff bytes
        assertEquals(DecodeStates.DATA_LEN_ERROR, decoder(new Line().feed(new byte[] { 0x02, (byte) 0xfb, (byte) 0xff })).receiveSA(new SAParam()));
        // fields whose body passes what the two length bytes hold are not sent
        text = new char[40000];
        Arrays.fill(text, 'A');
        line = new Line();
        // Two 40000-character fields give a body above 80000 bytes, more than 0xffff, so sendSA
        // refuses before writing a single byte.
        assertEquals(DecodeStates.DATA_LEN_ERROR, decoder(line).sendSA(sa(ID.SAF_RECEIPT_DATA, new String(text), ID.SAF_FORCED_REQUEST, new String(text))));
        assertEquals(0, line.out.size());
    }

    /**
     * Each NAK makes the decoder resend. Two NAKs and then an ACK succeed on the third packet,
     * while three NAKs give NAK_ERROR after three packets and the trailing ACK is never read.
     */
    @Test
    public void aNakResendsThePacketThreeWritesAtMost() {
        SAParam request = sa(ID.SAF_OPER_ID, "26");
        Line line = new Line();
        line.answers.addAll(Arrays.asList(NAK, NAK, ACK));
        assertEquals(DecodeStates.OK, decoder(line).sendSA(request));
        assertEquals(3, line.packets);

        line = new Line();
        line.answers.addAll(Arrays.asList(NAK, NAK, NAK, ACK));
        assertEquals(DecodeStates.NAK_ERROR, decoder(line).sendSA(request));
        assertEquals(3, line.packets);
    }

    /**
     * After cancel(), receiveSA returns CANCEL even though nothing is queued; only after init()
     * and open() does a queued packet decode OK.
     */
    @Test
    public void aCancelHoldsUntilTheDeviceIsSetUpAgain() {
        Line line = new Line();
        SADecoder d = decoder(line);
        d.getParameters().setConnection(DeviceParameters.Connection.IP);
        d.cancel();
        assertEquals(DecodeStates.CANCEL, d.receiveSA(new SAParam()));
        d.init();
        d.open();
        line.feed(frame(0x02, tlv(sa(ID.SAF_RESULT, "0"))));
        assertEquals(DecodeStates.OK, d.receiveSA(new SAParam()));
    }

    /**
     * Parts 1 and 2 each draw an ACK and add their data fields, and part 0 ends the message, so
     * the line carries three ACKs and the reply holds all five data fields.
     */
    @Test
    public void sohPartsAreAcknowledgedAndJoinedUntilPartZero() {
        Line line = new Line().feed(soh("2", "1", sa(ID.SAF_00, "1200", ID.SAF_04, "643")),
                soh("2", "2", sa(ID.SAF_RESULT, "0")), soh("1", "0", sa(ID.SAF_OPER_ID, "1", ID.SAF_TERMINAL_ID, "00000001")));
        SAParam reply = new SAParam();
        assertEquals(DecodeStates.OK, decoder(line).receiveSA(reply));
        assertArrayEquals(new byte[] { 0x06, 0x06, 0x06 }, line.out.toByteArray());
        // A size equal to the TLV of the five data fields alone shows that no header field was
        // copied into the reply.
        assertEquals(tlv(sa(ID.SAF_00, "1200", ID.SAF_04, "643", ID.SAF_RESULT, "0", ID.SAF_OPER_ID, "1", ID.SAF_TERMINAL_ID, "00000001")).length, reply.getSize());
        assertEquals("1200", reply.getString(ID.SAF_00));
        assertEquals("00000001", reply.getString(ID.SAF_TERMINAL_ID));

        // only versions 1 and 2 are taken, and every header carries a part number
        line = new Line().feed(soh("3", "0", sa(ID.SAF_RESULT, "0")));
        // Version 3 is rejected with PACKET_ERROR before any ACK is written.
        assertEquals(DecodeStates.PACKET_ERROR, decoder(line).receiveSA(new SAParam()));
        assertEquals(0, line.out.size());
        // A header carrying only the version field, with no part-number field.
        byte[] header = tlv(sa(ID.SAF_TRX_ADD_AMOUNT, "2"));
        line = new Line().feed(frame(0x01, new byte[] { (byte) header.length, 0 }, header, tlv(sa(ID.SAF_RESULT, "0"))));
        assertEquals(DecodeStates.PACKET_ERROR, decoder(line).receiveSA(new SAParam()));
    }
}
