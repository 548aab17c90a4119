package ru.galtatra.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import ru.galtatra.connector.core.ConfirmOperationData;
import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.stubs.TerminalStandIn;
import ru.galtatra.util.AndroidContextProvider;
import ru.galtatra.util.Utils;

/**
 * The service inside an Android app (Robolectric as the host): config from the files folder, log in
 * the cache folder, SAF_MODELNO tagged with the app's string_androidServiceVersion.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidServiceTest {

    @Test
    public void appStartsServiceThatRunsASale() throws Exception {
        // what the Android runtime reports; read by Utils.getOSType on its first use
        System.setProperty("java.specification.vendor", "The Android Project");
        Application app = RuntimeEnvironment.getApplication();
        AndroidContextProvider.getInstance().setContext(app);
        TerminalStandIn terminal = new TerminalStandIn("--port", "0");
        // The service listens on this port, written as OUTPUT/PORT, and the sale is sent to it.
        int port = ServiceRun.freePort();
        String xml = "<ROOT><LOG><LEVEL>DEBUG</LEVEL></LOG><DEVICES><DEVICE><CONNECTION><TYPE>IP</TYPE></CONNECTION></DEVICE></DEVICES>"
                + "<OUTPUT><PORT>" + port + "</PORT></OUTPUT><IPADDRESS>127.0.0.1:" + terminal.start() + "</IPADDRESS>"
                + "<WAITPACKET>5</WAITPACKET></ROOT>";
        Files.write(new File(app.getFilesDir(), "connector.xml").toPath(), xml.getBytes(Utils.defaultCharset()));
        try {
            ServiceMain.serviceStartServer(new String[0]);
            ServiceRun.Answer answer = ServiceRun.send(port, "/", ServiceExchangeTest.SALE);
            assertTrue(answer.body, answer.body.contains("<state>OK</state>") && answer.body.contains("<field id=\"0\">1200</field>"));
            // The terminal's last request shows the model number after the service tagged it.
            assertEquals("CON:SW:DCS;2.0.5.5;SA:;2;", terminal.getLastRequest().getString(SAParam.ID.SAF_MODELNO));
            assertEquals(app.getCacheDir().getAbsolutePath(), Utils.getCurrentFolder());
            String[] logs = app.getCacheDir().list((dir, name) -> name.startsWith("connector_"));
            // Exactly one connector_ log must exist in the cache folder.
            assertEquals(1, logs.length);
        } finally {
            ServiceMain.serviceStopServer(new String[0]);
            terminal.stop();
        }
    }

    @Test
    public void emptyConfirmListReplacesTheSavedOne() throws Exception {
        File file = new File(Files.createTempDirectory("cod").toFile(), ConfirmOperationData.FILE_NAME);
        LinkedList<ConfirmOperationData> list = new LinkedList<>(List.of(new ConfirmOperationData("1", "1", "1")));
        ConfirmOperationData.saveConfirms(file, list);
        // The same list is cleared and saved, so the second file holds no entries.
        list.clear();
        ConfirmOperationData.saveConfirms(file, list);
        // Loading into the empty list and finding it still empty shows that the first entry was
        // not kept.
        ConfirmOperationData.loadConfirms(file, list);
        assertEquals(List.of(), list);
    }
}
