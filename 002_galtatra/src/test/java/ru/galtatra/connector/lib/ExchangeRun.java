package ru.galtatra.connector.lib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ru.galtatra.protocol.sa.SAParam.ID;

/** Test helper: a sale as an app asks the library for it, and the app's main looper while it runs. */
public final class ExchangeRun {

    /** A sale of 12.00 on the given terminal. */
    public static SAParam sale(String terminalId) {
        SAParam sale = new SAParam();
        sale.putString(ID.SAF_OPER_ID, "1");
        sale.putString(ID.valueOf(0), "1200");
        sale.putString(ID.SAF_TERMINAL_ID, terminalId);
        return sale;
    }

    /** Idles the main looper, where the exchange calls its handler, until done or ms have passed. */
    public static void idleUntil(BooleanSupplier done, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean() && System.currentTimeMillis() < end;) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }
}
