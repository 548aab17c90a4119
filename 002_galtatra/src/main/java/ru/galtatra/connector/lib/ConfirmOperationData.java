/*
 * Holds one terminal confirmation record (terminal ID, slip number, response status), plus static
 * helpers for a LinkedList of such records and for Java-serializing them to disk. The list helpers
 * scan newest-first from the tail and match records by value through equals over all three fields.
 * A single record is saved to and loaded from a fixed file name in a cache directory. That
 * directory is set by setFilePath, or filled from Utils.getFilePath on the first load or save.
 * Whole lists go to a file the caller supplies. I/O failures are caught and printed or logged, so
 * callers get null or an unchanged list instead of an exception.
 */
package ru.galtatra.connector.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import ru.galtatra.connector.utils.Utils;

public class ConfirmOperationData implements Serializable {

    private static String logName = "ConfirmOperationData: ";

    public String terminalID;
    public String slipNumber;
    public String termResponseStatus;
    /**
     * File name joined to cacheDir by the single-record load, save and delete methods.
     */
    public static final String FILE_NAME = "cod.dat";

    /**
     * Stays null until setFilePath runs, or until a load or save calls setDefaultFilePath.
     */
    private static File cacheDir = null;


    public ConfirmOperationData(String terminal, String slip, String status) {
        terminalID = terminal;
        slipNumber = slip;
        termResponseStatus = status;
    }

    /**
     * A null or empty list yields null.
     */
    public static ConfirmOperationData getLast(LinkedList<ConfirmOperationData> listConfirm) {
        if (listConfirm != null)
            return listConfirm.peekLast();
        else
            return null;
    }

    /**
     * Walks from the tail, so the newest record whose terminalID equals the argument wins; records
     * with a null terminalID never match. Given [A(t1), B(t2)], asking for "t1" returns A and
     * asking for "t3" returns null.
     */
    public static ConfirmOperationData getLast(LinkedList<ConfirmOperationData> listConfirm, String terminalID) {
        if (listConfirm != null) {
            Iterator<ConfirmOperationData> iterator;
            iterator = listConfirm.descendingIterator();
            while (iterator.hasNext()) {
                ConfirmOperationData data;

                data = iterator.next();
                if (data.terminalID != null && data.terminalID.equals(terminalID))
                    return data;
            }
            // Fallback used only when nothing matched: a null or empty ID then returns the tail
            // record, so asking for "" on the list above returns B.
            if (!listConfirm.isEmpty() && (terminalID == null || terminalID.isEmpty()))
                return listConfirm.getLast();
        }
        return null;
    }

    /**
     * Appends only when no equal record is already present. Returns true if added, and false for a
     * duplicate or a null list.
     */
    public static boolean addLast(LinkedList<ConfirmOperationData> listConfirm, ConfirmOperationData add) {
        boolean finded;
        if (listConfirm != null) {
            Iterator<ConfirmOperationData> iterator;
            finded = false;
            iterator = listConfirm.descendingIterator();
            while (iterator.hasNext()) {
                ConfirmOperationData data;

                data = iterator.next();
                if (data.equals(add)) {
                    finded = true;
                }
            }
            if (!finded) {
                // offer appends at the tail, which keeps the newest-at-tail order the getLast
                // methods rely on.
                listConfirm.offer(add);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Removes every record equal to cod, not just one, in a single pass from the tail; does
     * nothing for a null or empty list or a null cod.
     */
    public static void deleteLast(LinkedList<ConfirmOperationData> listConfirm, ConfirmOperationData cod) {
        Iterator<ConfirmOperationData> iterator;
        ConfirmOperationData i;
        if (listConfirm != null && !listConfirm.isEmpty() && cod != null) {
            iterator = listConfirm.descendingIterator();
            while (iterator.hasNext()) {
                i = iterator.next();
                if (i != null) {
                    if (i.equals(cod)) {
                        iterator.remove();
                    }
                } else {
                    // Null entries met during the same pass are dropped too.
                    iterator.remove();
                }
            }
        }
    }


    public static void setFilePath(File file) {
        cacheDir = file;
        Utils.e("Confirm Data setFilePath = " + cacheDir);
    }

    /**
     * Fills the directory only when nothing is set, so a path from setFilePath is never
     * overridden.
     */
    private static void setDefaultFilePath() {
        if (cacheDir == null) {
            cacheDir = Utils.getFilePath();
        }
    }

    public static ConfirmOperationData loadConfirmOperation() {

        ConfirmOperationData cod = null;
        setDefaultFilePath();
        if (cacheDir != null) {
            String path = cacheDir.getPath() + "/" + FILE_NAME;
            File f = new File(path);

            if (f.exists()) {
                try (ObjectInputStream objectInputStream = new ObjectInputStream(new FileInputStream(f))) {
                    Object obj = objectInputStream.readObject();
                    // Any other object type in the file leaves cod null, the same result as a
                    // missing file or a read error.
                    if (obj instanceof ConfirmOperationData)
                        cod = (ConfirmOperationData) obj;
                    Utils.e("cod is " + cod);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return cod;
    }

    /**
     * Does not look up the default path, so it acts only after setFilePath or a load or save has
     * set cacheDir.
     */
    public static void deleteConfirmOperation() {
        if (cacheDir != null) {
            String path = cacheDir.getPath() + "/" + FILE_NAME;
            File f = new File(path);
            if (f.exists()) {
                f.delete();
            }
        }
    }

    public static void saveConfirmOperation(ConfirmOperationData cod) {
        setDefaultFilePath();
        if (cacheDir != null && cod != null) {
            String path = cacheDir.getPath() + "/" + FILE_NAME;
            File f = new File(path);
            ObjectOutputStream oos = null;
            try {
                if (!f.exists()) {
                    f.createNewFile();
                }
                try {
                    // Opening with append false truncates the file, so it only ever holds the most
                    // recently saved record.
                    oos = new ObjectOutputStream(new FileOutputStream(f, false));
                    oos.writeObject(cod);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Closing happens in finally; an IOException from close is caught by the outer
                    // handler.
                    if (oos != null) oos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Merges the serialized list from file into listConfirm by appending, at the tail, each stored
     * record not already present. Existing entries keep their order. A missing file is only
     * logged.
     */
    public static void loadConfirms(File file, LinkedList<ConfirmOperationData> listConfirm) {

        Utils.d(logName + "loadConfirms");
        try {
            if (file.exists()) {
                LinkedList<ConfirmOperationData> listData;
                Utils.d(logName + "load data from file, file exists");
                try (ObjectInputStream os = new ObjectInputStream(new FileInputStream(file))) {
                    // Unchecked cast: a file holding some other type throws ClassCastException,
                    // which the outer catch-all logs, leaving listConfirm unchanged.
                    listData = (LinkedList<ConfirmOperationData>)os.readObject();
                    for (ConfirmOperationData data :listData) {
                        // contains uses equals, so a record equal to one already in memory is
                        // skipped rather than duplicated.
                        if (!listConfirm.contains(data)) {
                            listConfirm.offer(data);
                            Utils.d(logName + "added");
                        }
                        Utils.d(logName + "TID = " + data.terminalID + " num = " + data.slipNumber + " status = " + data.termResponseStatus);
                    }
                } catch (IOException e) {
                    Utils.e(logName + "ClassNotFoundException " + e.getMessage());
                } catch (NullPointerException e) {
                    Utils.e(logName + "NullPointerException " + e.getMessage());
                }
            } else {
                Utils.d(logName + "loadDataFromFile file don`t exists");
            }
        } catch (Exception e) {
            Utils.e(logName + "FileNotFoundException " + e.getMessage());
        }
    }

    /**
     * A null listConfirm throws NullPointerException at isEmpty, which is caught and logged before
     * the file is written.
     */
    public static void saveConfirms(File file, LinkedList<ConfirmOperationData> listConfirm) {
        Iterator<ConfirmOperationData> iterator;

        Utils.d(logName + "saveConfirms");
        try {
            // The whole list replaces the file's contents, an empty list too.
            if (!file.exists()) {
                Utils.d(logName + "create file");
                file.createNewFile();
            }
            if (!listConfirm.isEmpty()) {
                // This pass only logs each record, newest first; the writing happens below.
                iterator = listConfirm.descendingIterator();
                while (iterator.hasNext()) {
                    ConfirmOperationData data;

                    data = iterator.next();
                    Utils.d(logName + "TID = " + data.terminalID + " num = " + data.slipNumber + " status = " + data.termResponseStatus);
                }
            }

            try (ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(file, false))) {
                if (os != null) {
                    // Writes the LinkedList object itself, which is the shape loadConfirms casts
                    // back to when reading.
                    os.writeObject(listConfirm);
                    Utils.d(logName + "save to file");
                }
            } catch (IOException e) {
                Utils.e(logName + "FileNotFoundException " + e.getMessage());
            }
        } catch (NullPointerException e) {
            Utils.e(logName + "NullPointerException " + e.getMessage());
        } catch (FileNotFoundException e) {
            Utils.e(logName + "FileNotFoundException " + e.getMessage());
        } catch (IOException e) {
            Utils.e(logName + "FileNotFoundException " + e.getMessage());
        }
    }

    @Override
    public String toString() {
        return "Terminal: " +  terminalID + " Response: "+ termResponseStatus + " Slip: " + slipNumber;
    }

    /**
     * Compares all three fields, treating two nulls as equal. ("T1","5","00") equals a separate
     * ("T1","5","00"), so addLast rejects the second one and deleteLast removes both.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ConfirmOperationData that = (ConfirmOperationData) o;

        if (terminalID != null ? !terminalID.equals(that.terminalID) : that.terminalID != null) return false;
        if (slipNumber != null ? !slipNumber.equals(that.slipNumber) : that.slipNumber != null) return false;
        return termResponseStatus != null ? termResponseStatus.equals(that.termResponseStatus) : that.termResponseStatus == null;

    }
}
