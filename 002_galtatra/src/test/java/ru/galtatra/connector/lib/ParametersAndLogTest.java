package ru.galtatra.connector.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.galtatra.connector.lib.PosExchange.ParameterId;
import ru.galtatra.connector.utils.Utils;
import ru.galtatra.protocol.sa.SAParam.ID;
import ru.galtatra.service.ServiceRun;

/** PosExchange.GetParameter/SetParameter and the library's log (LogClear, LogToFile, LogToEmail). */
@RunWith(RobolectricTestRunner.class)
public class ParametersAndLogTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File dir;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.LogSetActivity(null); // the library keeps these in statics: start each test without them
        Utils.LogSetContext(null);
        dir = tmp.newFolder("logs");
        PosExchange.SetParameter(ParameterId.FILE_PATH, dir);
    }

    private static void rejected(ParameterId id, Object value) {
        try {
            PosExchange.SetParameter(id, value);
            fail(id + " took " + value);
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void timeoutsAndAckCountKeepTheirRanges() {
        Object[][] ranges = {{ParameterId.CONNECT_TIMEOUT, 5, 1200}, {ParameterId.RECEIVE_TIMEOUT, 5, 1200},
                {ParameterId.ACK_TIMEOUT, 5, 30}, {ParameterId.ACK_COUNT, 1, 5}};
        for (Object[] r : ranges) {
            ParameterId id = (ParameterId) r[0];
            int min = (Integer) r[1], max = (Integer) r[2];
            PosExchange.SetParameter(id, max);
            assertEquals(max, PosExchange.GetParameter(id));
            PosExchange.SetParameter(id, min);
            for (Object wrong : new Object[] {min - 1, max + 1, (long) max, String.valueOf(max), null}) rejected(id, wrong);
            assertEquals(min, PosExchange.GetParameter(id));
        }
    }

    @Test
    public void objectParametersTakeTheirTypesOnly() throws Exception {
        Application app = activity.getApplication();
        PosExchange.SetParameter(ParameterId.LOG_MODE, PosExchange.LogMode.ERROR);
        rejected(ParameterId.LOG_MODE, 3);
        assertEquals(PosExchange.LogMode.ERROR, Utils.LogGetMode());
        PosExchange.SetParameter(ParameterId.CALLING_ACTIVITY, activity);
        rejected(ParameterId.CALLING_ACTIVITY, app);
        assertSame(activity, Utils.getActivity());
        PosExchange.SetParameter(ParameterId.CALLING_CONTEXT, app);
        rejected(ParameterId.CALLING_CONTEXT, "context");
        assertSame(app, Utils.getContext());
        File sub = new File(dir, "sub");
        PosExchange.SetParameter(ParameterId.FILE_PATH, sub.getPath());
        assertEquals(sub, Utils.getFilePath());
        assertTrue(sub.isDirectory());
        PosExchange.SetParameter(ParameterId.FILE_PATH, dir);
        rejected(ParameterId.FILE_PATH, 1);
        assertEquals(dir, Utils.getFilePath());
        FragmentManager manager = new FragmentManager(activity);
        PosExchange.SetParameter(ParameterId.FRAGMENT_MANAGER, manager);
        rejected(ParameterId.FRAGMENT_MANAGER, activity);
        assertSame(manager, Config.getFragmentManager());
        // these can only be set: three read as 0, three are refused
        for (ParameterId id : new ParameterId[] {ParameterId.LOG_MODE, ParameterId.CALLING_ACTIVITY, ParameterId.IP_ADDRESS_GUI})
            assertEquals(0, PosExchange.GetParameter(id));
        for (ParameterId id : new ParameterId[] {ParameterId.CALLING_CONTEXT, ParameterId.FILE_PATH, ParameterId.FRAGMENT_MANAGER}) {
            try {
                PosExchange.GetParameter(id);
                fail(id.toString());
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void guiAddressIsASocketAddressOrAddressAndPort() {
        InetSocketAddress a = new InetSocketAddress("127.0.0.1", 6001);
        PosExchange.SetParameter(ParameterId.IP_ADDRESS_GUI, a);
        assertEquals(a, Config.getIpAddressGUI());
        PosExchange.SetParameter(ParameterId.IP_ADDRESS_GUI, "127.0.0.1;6000");
        assertEquals(new InetSocketAddress("127.0.0.1", 6000), Config.getIpAddressGUI());
        for (Object wrong : new Object[] {"127.0.0.1", "localhost;6001", "127.0.0.1;port", 6001}) rejected(ParameterId.IP_ADDRESS_GUI, wrong);
        assertEquals(new InetSocketAddress("127.0.0.1", 6000), Config.getIpAddressGUI());
    }

    private static File logFile(File dir) {
        return new File(dir, "dc." + new SimpleDateFormat("yyMMdd").format(new Date()) + ".log");
    }

    @Test
    public void exchangeLogHasLevelLettersAndSensitiveFieldsBySize() throws Exception {
        PosExchange.SetParameter(ParameterId.LOG_MODE, PosExchange.LogMode.ADVANCED);
        int closed = ServiceRun.freePort();
        SAParam sale = new SAParam();
        sale.putString(ID.SAF_OPER_ID, "1");
        sale.putString(ID.SAF_PAN, "4111111111111111");
        PosExchange.Result[] done = new PosExchange.Result[1];
        new PosExchange("127.0.0.1", closed, sale, new PosExchange.IAsynHandler() {
            public void OnProgress(PosExchange.Progress state) { }
            public void OnDone(PosExchange.Result result) { done[0] = result; }
        });
        for (int i = 0; i < 250 && done[0] == null; i++, Thread.sleep(20)) shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PosExchange.Result.DEVICE_CONNECT_ERROR, done[0]);
        String log = new String(Files.readAllBytes(logFile(dir).toPath()), Utils.defaultCharset());
        assertTrue(log, log.contains("E> ") && log.contains("I> PosExchange 127.0.0.1:" + closed));
        assertFalse(log, log.contains("D> "));
        int pan = log.indexOf(ID.SAF_PAN + "(" + ID.SAF_PAN.getValue() + "): data, 16 byte(s)");
        assertTrue(log, pan > 0);
        assertFalse(log, log.substring(pan).split("\n")[1].contains("34 31 31 31")); // "4111" not dumped
        assertTrue(log, log.contains(ID.SAF_OPER_ID + "(25): data, 1 byte(s)\n") && log.contains("I>    31"));
    }

    private File writeLogs() throws Exception {
        PosExchange.SetParameter(ParameterId.LOG_MODE, PosExchange.LogMode.DISABLED);
        Utils.e("off");
        PosExchange.SetParameter(ParameterId.LOG_MODE, PosExchange.LogMode.ERROR);
        Utils.e("first");
        Utils.d("debug");
        Utils.e("second");
        Files.write(new File(dir, "dc.200101.log").toPath(), "old".getBytes());
        Files.write(new File(dir, "other.txt").toPath(), "kept".getBytes());
        return logFile(dir);
    }

    private static List<String> entries(File zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream z = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null;) names.add(e.getName());
        }
        return names;
    }

    @Test
    public void logClearDeletesTheLogsAndTheZip() throws Exception {
        writeLogs();
        PosExchange.LogToFile(new File(dir, Utils.getLogZipName()).getPath());
        PosExchange.LogClear();
        assertArrayEquals(new String[] {"other.txt"}, dir.list());
    }

    @Test
    public void logToFileZipsDeviceInfoAndTheLogs() throws Exception {
        File today = writeLogs();
        File zip = new File(tmp.getRoot(), "out.zip");
        PosExchange.LogToFile(zip.getPath());
        String text = new String(Files.readAllBytes(today.toPath()));
        assertTrue(text, text.contains("first") && text.contains("E> second") && !text.contains("off") && !text.contains("debug"));
        List<String> names = entries(zip);
        assertEquals("device.info", names.get(0));
        assertTrue(names.toString(), names.containsAll(List.of(today.getName(), "dc.200101.log")) && names.size() == 3);
    }

    @Test
    public void logToEmailWithAPathWritesTheZipThere() throws Exception {
        writeLogs();
        PosExchange.SetParameter(ParameterId.CALLING_ACTIVITY, activity);
        PosExchange.SetParameter(ParameterId.FILE_PATH, dir);
        File zip = new File(tmp.getRoot(), "mail.zip");
        PosExchange.LogToEmail(new String[] {zip.getPath()});
        assertEquals(3, entries(zip).size());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void logToEmailStartsASendChooserFromTheActivityOrTheContext() throws Exception {
        writeLogs();
        Application app = activity.getApplication();
        for (Object caller : new Object[] {activity, app}) {
            Utils.LogSetActivity(null);
            PosExchange.SetParameter(caller == app ? ParameterId.CALLING_CONTEXT : ParameterId.CALLING_ACTIVITY, caller);
            PosExchange.SetParameter(ParameterId.FILE_PATH, dir);
            PosExchange.LogToEmail(new String[] {"a@b.c", "d@e.f"});
            Intent chooser = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertArrayEquals(new String[] {"a@b.c", "d@e.f"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
            Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals(new File(dir, Utils.getLogZipName()), new File(zip.getPath()));
            assertEquals(3, entries(new File(zip.getPath())).size());
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }
}
