package ru.galtatra.service;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.galtatra.util.Utils;

/**
 * Test helper: starts the service as a user does, with a connector.xml in the working folder (the
 * surefire run folder target/test-run/bin), and talks HTTP to it.
 */
public final class ServiceRun {

    public static class Answer {
        public int code;
        public String type;
        public String body;
    }

    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Writes connector.xml (log in target/test-run/log, the given CONNECTION children and other
     * top-level settings) and runs ServiceMain.main. Returns the HTTP port.
     */
    public static int start(String connection, String settings) throws Exception {
        int port = freePort();
        String xml = "<ROOT><LOG><LEVEL>DEBUG</LEVEL><PATH>" + new File("../log").getCanonicalPath() + "</PATH></LOG>"
                + "<DEVICES><DEVICE><CONNECTION>" + connection + "</CONNECTION></DEVICE></DEVICES>"
                + "<OUTPUT><PORT>" + port + "</PORT></OUTPUT>" + settings + "</ROOT>";
        Files.write(new File("connector.xml").toPath(), xml.getBytes(Utils.defaultCharset()));
        ServiceMain.main(new String[0]);
        return port;
    }

    /** Sets a folder Utils caches: configFolder (/etc on Linux) or logFolder (/var/log/dualconnector). */
    public static void utilsFolder(String field, File folder) throws Exception {
        java.lang.reflect.Field f = Utils.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, folder.getPath());
    }

    /** What this process has open: the targets of /proc/self/fd (a descriptor itself if it went meanwhile). */
    public static List<Path> openFiles() throws Exception {
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.map(fd -> {
                try {
                    return Files.readSymbolicLink(fd);
                } catch (Exception closed) {
                    return fd;
                }
            }).collect(Collectors.toList());
        }
    }

    /** A terminal over TCP on 127.0.0.1. */
    public static int startTcp(int terminalPort, String settings) throws Exception {
        return start("<TYPE>IP</TYPE>", "<IPADDRESS>127.0.0.1:" + terminalPort + "</IPADDRESS>" + settings);
    }

    /** A request of field id/value pairs. */
    public static String request(String... idValue) {
        StringBuilder sb = new StringBuilder("<request>");
        for (int i = 0; i + 1 < idValue.length; i += 2) {
            sb.append("<field id=\"").append(idValue[i]).append("\">").append(idValue[i + 1]).append("</field>");
        }
        return sb.append("</request>").toString();
    }

    /** POSTs body (GET when null) to the service. */
    public static Answer send(int port, String path, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        conn.setReadTimeout(120000);
        if (body != null) {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes(Utils.defaultCharset()));
            }
        }
        Answer answer = new Answer();
        answer.code = conn.getResponseCode();
        answer.type = conn.getContentType();
        try (InputStream is = answer.code < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (is != null) is.transferTo(out);
            answer.body = new String(out.toByteArray(), Utils.defaultCharset());
        }
        return answer;
    }
}
