/*
 * Keeps one process-wide table from session ID to a START, WAIT or END state, reached only through
 * static synchronized accessors, so every caller shares the same map and the singleton instance
 * holds nothing itself. A null or empty ID is skipped on write and reads back as having no state.
 */
package ru.galtatra.connector.core;

import java.util.Hashtable;

import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;

public class Sessions {

    private final static Sessions ourInstance = new Sessions();
    private static Hashtable<String, State> map = new Hashtable<>();
    private static Log logger = Log.getInstance();

    public enum State {START, WAIT, END}

    public static Sessions getInstance() { return ourInstance; }

    private Sessions() {}

    /**
     * Returns null both for an unknown ID and for a null or empty one, so callers cannot tell the
     * two apart.
     */
    synchronized private static State getState(String SID){
        if (!Utils.isNullOrEmpty(SID)){
            return map.get(SID);
        }
        return null;
    }

    synchronized private static void setState(String SID, State state){
        if (!Utils.isNullOrEmpty(SID)) {
            logger.v("setState " + SID + " - " + state);
            map.put(SID, state);
        }
    }

    public static void add(String SID){
        setState(SID, State.START);
    }

    public static void setWait(String SID){
        setState(SID, State.WAIT);
    }

    public static void setEnd(String SID){
        setState(SID, State.END);
    }

    /**
     * True for any stored state, END included, because setEnd overwrites the entry rather than
     * removing it.
     */
    public static boolean isUsing(String SID){
        return getState(SID) != null;
    }

    public static boolean isWait(String SID) {
        return Sessions.State.WAIT.equals(getState(SID));
    }

    public static boolean isEnd(String SID) {
        return Sessions.State.END.equals(getState(SID));
    }

}
