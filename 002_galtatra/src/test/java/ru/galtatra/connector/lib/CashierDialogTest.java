package ru.galtatra.connector.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.galtatra.connector.posgui.PosGUIData;
import ru.galtatra.connector.posgui.xml.Request;
import ru.galtatra.protocol.sa.SAParam.ID;
import ru.galtatra.stubs.TerminalStandIn;

/** Cashier requests (op 52) shown by PosGUI on the activity given as FRAGMENT_MANAGER. */
@RunWith(RobolectricTestRunner.class)
public class CashierDialogTest {

    private FragmentManager manager;
    private CashierRequest cashier;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new FragmentManager(activity);
        cashier = new CashierRequest(manager, null);
    }

    /** The request as the terminal sends it, answered on a worker thread as the exchange does. */
    private Future<SAParam> ask(CashierRequest cr, String type, String data, String adata, String timeout) {
        SAParam q = new SAParam();
        q.putString(ID.SAF_OPER_ID, "52");
        q.putString(ID.SAF_CMD_MODE1, type);
        q.putString(ID.SAF_FORCED_REQUEST, data);
        q.putString(ID.SAF_FORCED_RESPONSE, adata);
        q.putString(ID.SAF_CARD_TIMEOUT, timeout);
        SAParam a = new SAParam();
        return Executors.newSingleThreadExecutor().submit(() -> { cr.start(q, a); return a; });
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog shown() throws InterruptedException {
        for (int i = 0; i < 250; i++, Thread.sleep(20)) {
            idle();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d != null && d.isShowing()) return d;
        }
        throw new AssertionError("no dialog");
    }

    private static SAParam answer(Future<SAParam> f) throws Exception {
        for (int i = 0; i < 250 && !f.isDone(); i++, Thread.sleep(20)) idle(); // a timeout closes on the main looper
        SAParam a = f.get(5, TimeUnit.SECONDS);
        assertEquals("52", a.getString(ID.SAF_OPER_ID));
        return a;
    }

    private static void click(AlertDialog d, int which, String text) {
        assertEquals(text, d.getButton(which).getText().toString());
        d.getButton(which).performClick();
        idle();
    }

    @Test
    public void terminalConfirmIsAnsweredByTheCashier() throws Exception {
        PosExchange.SetParameter(PosExchange.ParameterId.FRAGMENT_MANAGER, manager);
        TerminalStandIn terminal = new TerminalStandIn("--port", "0", "--cashier");
        int port = terminal.start();
        PosExchange.Result[] done = new PosExchange.Result[1];
        PosExchange ex = new PosExchange("127.0.0.1", port, ExchangeRun.sale("00000001"), new PosExchange.IAsynHandler() {
            public void OnProgress(PosExchange.Progress state) { }
            public void OnDone(PosExchange.Result result) { done[0] = result; }
        });
        AlertDialog d = shown();
        ShadowAlertDialog s = shadowOf(d);
        assertEquals("Cashier", s.getTitle().toString());
        assertEquals("Confirm amount 12.00?", s.getMessage().toString());
        assertFalse(d.getButton(AlertDialog.BUTTON_NEUTRAL).isShown());
        assertEquals("Отмена", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        click(d, AlertDialog.BUTTON_POSITIVE, "Да");
        for (int i = 0; i < 250 && done[0] == null; i++, Thread.sleep(20)) idle();
        assertEquals(PosExchange.Result.DONE, done[0]);
        ru.galtatra.protocol.sa.SAParam a = terminal.getCashierAnswer();
        assertEquals("2", a.getString(ID.SAF_FORCED_REQUEST));
        assertEquals("0", a.getString(ID.SAF_RESULT));
        assertEquals("2", a.getString(ID.SAF_CMD_MODE1));
        assertEquals("1", ex.GetResponse().getString(ID.SAF_OPER_ID));
        terminal.stop();
    }

    @Test
    public void infoIsShownAndNotWaitedFor() throws Exception {
        SAParam a = answer(ask(cashier, "1", "3^0^Info^Card accepted", null, "0"));
        assertEquals("0", a.getString(ID.SAF_FORCED_REQUEST));
        ShadowAlertDialog s = shadowOf(shown());
        assertEquals("Info", s.getTitle().toString());
        assertEquals("Card accepted", s.getMessage().toString());
        assertEquals(android.R.drawable.ic_dialog_alert, s.getIconId());
    }

    @Test
    public void printShowsItsButtonsAndAnswersOk() throws Exception {
        Future<SAParam> f = ask(cashier, "5", "1^9^Slip^Print the slip?", null, "0");
        AlertDialog d = shown();
        assertEquals("Print the slip?", shadowOf(d).getMessage().toString());
        assertEquals(android.R.drawable.ic_dialog_info, shadowOf(d).getIconId());
        assertEquals("Нет", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        click(d, AlertDialog.BUTTON_POSITIVE, "OK");
        SAParam a = answer(f);
        assertEquals("1", a.getString(ID.SAF_FORCED_REQUEST));
        assertEquals("5", a.getString(ID.SAF_CMD_MODE1));
        a = answer(ask(cashier, "1", "3^0^Info^Printed", null, "0")); // the next dialog answers its own defaults
        assertEquals("0", a.getString(ID.SAF_FORCED_REQUEST));
        assertEquals("1", a.getString(ID.SAF_CMD_MODE1));
    }

    @Test
    public void selectAnswersTheIndexAsABit() throws Exception {
        Future<SAParam> f = ask(cashier, "3", "2^8^Pay by^choose one", "Card;Cash;QR", "0");
        AlertDialog d = shown();
        ShadowAlertDialog s = shadowOf(d);
        assertEquals("Pay by\nchoose one", ((TextView) s.getCustomTitleView()).getText().toString());
        assertEquals("[Card, Cash, QR]", java.util.Arrays.toString(s.getItems()));
        s.clickOnItem(2);
        click(d, AlertDialog.BUTTON_NEGATIVE, "Нет");
        SAParam a = answer(f);
        assertEquals("8", a.getString(ID.SAF_FORCED_REQUEST));
        assertEquals("4", a.getString(ID.SAF_FORCED_RESPONSE));
    }

    @Test
    public void inputTakesTheTextWithinAdataFilters() throws Exception {
        Future<SAParam> f = ask(cashier, "4", "4^5^Code^Enter 4 digits", "0000", "0");
        AlertDialog d = shown();
        EditText e = (EditText) ((LinearLayout) shadowOf(d).getView()).getChildAt(0);
        for (char c : "12-34567".toCharArray()) e.append(String.valueOf(c)); // typed key by key
        assertEquals("1234", e.getText().toString());
        click(d, AlertDialog.BUTTON_NEGATIVE, "Отмена");
        SAParam a = answer(f);
        assertEquals("4", a.getString(ID.SAF_FORCED_REQUEST));
        assertEquals("1234", a.getString(ID.SAF_FORCED_RESPONSE));
    }

    @Test
    public void timeoutClosesWithACountdownAndAnswersResult2() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Kolkata")); // UTC+5:30
        Future<SAParam> f = ask(cashier, "2", "1^1^Wait^Closing soon", null, "2");
        AlertDialog d = shown();
        TextView label = (TextView) shadowOf(d).getView();
        assertTrue(label.getText().toString().matches("00:0[12]"));
        SAParam a = answer(f);
        assertEquals("0", a.getString(ID.SAF_FORCED_REQUEST));
        assertEquals("2", a.getString(ID.SAF_RESULT));
        idle();
        assertFalse(d.isShowing());
    }

    @Test
    public void noCardTimeoutCountsDown30Seconds() throws Exception {
        Future<SAParam> f = ask(cashier, "2", "1^1^Wait^No timeout given", null, null);
        AlertDialog d = shown();
        TextView label = (TextView) shadowOf(d).getView();
        assertTrue(label.getText().toString(), label.getText().toString().matches("00:(29|30)"));
        click(d, AlertDialog.BUTTON_POSITIVE, "OK");
        assertEquals("1", answer(f).getString(ID.SAF_FORCED_REQUEST));
    }

    @Test
    public void backAnswersResult1() throws Exception {
        Future<SAParam> f = ask(cashier, "2", "1^1^Back^Press back", null, "0");
        AlertDialog d = shown();
        assertTrue(shadowOf(d).isCancelableOnTouchOutside()); // a touch outside cancels as back does
        d.onBackPressed();
        SAParam a = answer(f);
        assertEquals("0", a.getString(ID.SAF_FORCED_REQUEST));
        assertEquals("1", a.getString(ID.SAF_RESULT));
    }

    @Test
    public void unknownTypeShowsTheErrorDialog() throws Exception {
        Future<SAParam> f = ask(cashier, "9", "1^1^T^M", null, "0");
        AlertDialog d = shown();
        assertEquals("Ошибка диалога", shadowOf(d).getTitle().toString());
        assertEquals("Диалог не задан", shadowOf(d).getMessage().toString());
        click(d, AlertDialog.BUTTON_POSITIVE, "Ok");
        SAParam a = answer(f);
        assertEquals("0", a.getString(ID.SAF_FORCED_REQUEST));
        assertEquals("0", a.getString(ID.SAF_RESULT));
    }

    @Test
    public void guiErrorCode64AnswersResult3() throws Exception {
        CashierRequest cr;
        try (ServerSocket gui = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            cr = new CashierRequest(null, gui.getLocalSocketAddress());
            Future<SAParam> f = ask(cr, "2", "1^1^T^M", null, "1");
            try (Socket s = gui.accept()) {
                InputStream in = s.getInputStream();
                StringBuilder q = new StringBuilder();
                while (!q.toString().contains("</request>")) q.append((char) in.read());
                s.getOutputStream().write("<response><type>2</type><data>64</data></response>".getBytes());
                s.shutdownOutput();
                SAParam a = answer(f);
                assertEquals("0", a.getString(ID.SAF_FORCED_REQUEST));
                assertEquals("3", a.getString(ID.SAF_RESULT));
            }
        }
        assertEquals("3", answer(ask(cr, "2", "1^1^T^M", null, "1")).getString(ID.SAF_RESULT)); // the GUI is gone
    }

    @Test
    public void guiThatDoesNotAnswerGivesResult2() throws Exception {
        try (ServerSocket gui = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            Future<SAParam> f = ask(new CashierRequest(null, gui.getLocalSocketAddress()), "2", "1^1^T^M", null, "0");
            try (Socket s = gui.accept()) {
                assertEquals("2", answer(f).getString(ID.SAF_RESULT)); // after the card timeout (0 s) + 5 s
            }
        }
    }

    @Test
    public void commentsInTheDialogXmlAreSkipped() throws Exception {
        PosGUIData q = new Request().getData(new ByteArrayInputStream("<request><!-- till --><type>2</type><data>1^1^T^M</data></request>".getBytes()));
        assertEquals("M", q.getDialogData().getMessage());
        SAParam a = new SAParam();
        ru.galtatra.xml.GUIXmlDialog.xmlToSA(new ByteArrayInputStream("<response><!-- gui --><type>2</type><data>4</data></response>".getBytes()), a);
        assertEquals("4", a.getString(ID.SAF_FORCED_REQUEST));
    }
}
