package ru.galtatra.communication.pc;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/**
 * Test helper: a socat pty pair, one end linked as /dev/ttyUSB<n> (a name jssc lists), the other
 * as term<n> in the working folder for the terminal stand-in. close() ends socat and removes both.
 */
public final class PtyPair implements AutoCloseable {

    public final String port;
    public final String term;
    private final Process socat;

    /** n, n+1, .. n+count-1 with no /dev/ttyUSB of theirs (jssc lists 1 to 3 digits). */
    public static int freeNumber(int count) {
        while (true) {
            int n = 40 + new Random().nextInt(900);
            boolean free = true;
            for (int i = 0; i < count; i++) free &= !new File("/dev/ttyUSB" + (n + i)).exists();
            if (free) return n;
        }
    }

    public PtyPair(int n) throws Exception {
        port = "/dev/ttyUSB" + n;
        term = new File("term" + n).getAbsolutePath();
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + term, "pty,raw,echo=0,link=" + port)
                .redirectErrorStream(true).redirectOutput(new File("socat" + n + ".txt")).start();
        for (long end = System.currentTimeMillis() + 5000; !(new File(port).exists() && new File(term).exists());) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("socat made no " + port);
            Thread.sleep(50);
        }
    }

    @Override
    public void close() throws Exception {
        socat.destroy();
        socat.waitFor();
        Files.deleteIfExists(new File(port).toPath());
        Files.deleteIfExists(new File(term).toPath());
    }
}
