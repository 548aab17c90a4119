package ru.galtatra.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.galtatra.connector.lib.PosExchange;
import ru.galtatra.connector.lib.SAParam;

/**
 * The library's example: an Android app's part of a sale over TCP. Robolectric is the host app
 * (its main looper runs the callbacks). With the terminal stand-in listening on 127.0.0.1:47657:
 * mvn -B -q test -Dtest=LibraryExample -Dterminal=127.0.0.1:47657
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    private PosExchange exchange;
    private volatile boolean done;

    @Test
    public void sale() throws Exception {
        String[] terminal = System.getProperty("terminal", "127.0.0.1:47657").split(":");
        Context context = RuntimeEnvironment.getApplication();

        // the app: parameters first, then the exchange; the callbacks come on the main thread
        PosExchange.SetParameter(PosExchange.ParameterId.CALLING_CONTEXT, context);
        PosExchange.SetParameter(PosExchange.ParameterId.FILE_PATH, context.getFilesDir());
        PosExchange.SetParameter(PosExchange.ParameterId.RECEIVE_TIMEOUT, 60);
        SAParam sale = new SAParam();
        sale.putString(SAParam.ID.SAF_OPER_ID, "1");             // sale
        sale.putString(SAParam.ID.SAF_00, "1200");               // amount, 12.00
        sale.putString(SAParam.ID.SAF_04, "643");                // currency
        sale.putString(SAParam.ID.SAF_TERMINAL_ID, "00000001");
        exchange = new PosExchange(terminal[0], Integer.parseInt(terminal[1]), sale, new PosExchange.IAsynHandler() {
            @Override
            public void OnProgress(PosExchange.Progress state) {
                System.out.println("progress " + state);
            }

            @Override
            public void OnDone(PosExchange.Result result) {
                System.out.println("result " + result);
                if (result == PosExchange.Result.DONE) {
                    System.out.println("response" + exchange.GetResponse());
                }
                done = true;
            }
        });

        // the host: runs the main looper until the exchange is over
        while (!done) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }
}
