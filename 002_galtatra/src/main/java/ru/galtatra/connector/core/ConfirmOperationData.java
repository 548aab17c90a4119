package ru.galtatra.connector.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;

/**
 * Serializable record of terminal, slip and status. It is saved alone in cod.dat or as a list in a
 * file the caller chooses. Equality covers all three fields.
 */
public class ConfirmOperationData implements Serializable {
    private static Log logger = Log.getInstance(); 

    @Override
    public String toString() {
        return "Terminal: " + terminalID + " Response: " + termResponseStatus + " Slip: " + slipNumber;
    }

    public static final String FILE_NAME = "cod.dat";

    /**
     * Defaults to the current folder. setDefaultFilePath restores that default whenever the field
     * is null.
     */
    private static File dataFolder= new File(Utils.getCurrentFolder());

    public String terminalID;
    public String slipNumber;
    public String termResponseStatus;

    /**
     * конструктор класса для подтверждения операции
     *
     * @param id          номер терминала
     * @param slip        номер слипа
     * @param reqResponse статус запроса
     */
    public ConfirmOperationData(String id, String slip, String reqResponse) {
        // A null or empty id is stored as the text "null". Lookups by a null terminalID therefore
        // never match it, but lookups by "null" do.
        if (Utils.isNullOrEmpty(id))
            terminalID = "null";
        else
            terminalID = id;

        if (Utils.isNullOrEmpty(slip))
            slipNumber = "0";
        else
            slipNumber = slip;

        // The status is kept as given and may be null.
        termResponseStatus = reqResponse;
    }

    /**
     * функция поиска для последнего добавленного элемента в списке подтверждения
     *
     * @param listConfirm список запросов
     * @return последний элемент в списке
     */
    public static ConfirmOperationData getLast(LinkedList<ConfirmOperationData> listConfirm) {
        ConfirmOperationData cod = null;
        if (listConfirm != null) {
            // peekLast gives null for an empty list.
            cod = listConfirm.peekLast();
        }
        return cod;
    }

    /**
     * Функция возвращает экземпляр для заданного terminalID в списке подтверждения. Если не нашли и terminalID не указан, то
     * возвращаем последний
     *
     * @param listConfirm список подтверждения операций
     * @param terminalID  номер терминала, для которого нужно найти запрос подтверждения
     * @return экземпляр с соответствующим terminalID
     */
    public static ConfirmOperationData getLast(LinkedList<ConfirmOperationData> listConfirm, String terminalID) {
        ConfirmOperationData cod = null;
        if (listConfirm != null) {
            // Scans from newest to oldest, so the most recent match wins.
            for (Iterator<ConfirmOperationData> it = listConfirm.descendingIterator(); it.hasNext(); ) {
                ConfirmOperationData i = it.next();
                if (i.terminalID != null && i.terminalID.equals(terminalID)) {
                    cod = i;
                    break;
                }
            }
            if ((cod == null) && (!listConfirm.isEmpty())) {
                // Falls back to the newest record only when no terminal was asked for. A terminal
                // that is not found gives null.
                if (terminalID == null || terminalID.isEmpty())
                    cod = listConfirm.getLast();
            }
        }
        return cod;
    }

    /**
     * функция добавления элемента в список подтверждения операций
     *
     * @param listConfirm список подтверждения операций
     * @param add         экземпляр для добавления
     * @return true - успех, false - неуспех
     */
    public static boolean addLast(LinkedList<ConfirmOperationData> listConfirm, ConfirmOperationData add) {
        // Returns false for a null list or for a record equal to one already present. The scan
        // does not stop at the first match.
        boolean isExist = false;

        if (listConfirm != null) {
            for (Iterator<ConfirmOperationData> it = listConfirm.descendingIterator(); it.hasNext(); ) {
                ConfirmOperationData i = it.next();
                if (i.equals(add))
                    isExist = true;
            }

            return !isExist && listConfirm.offer(add);
        }
        return false;
    }

    /**
     * функция удаления элемента из списка подтверждения операций
     *
     * @param listConfirm список подтверждений
     * @param cod         экземпляр для удаления
     */
    public static void deleteLast(LinkedList<ConfirmOperationData> listConfirm, ConfirmOperationData cod) {
        if (listConfirm != null && !listConfirm.isEmpty() && cod != null) {
            // Removes every record equal to cod, not only the last one. Null entries met along the
            // way are dropped as well.
            for (Iterator<ConfirmOperationData> it = listConfirm.descendingIterator(); it.hasNext(); ) {
                ConfirmOperationData i = it.next();
                if (i != null) {
                    if (i.equals(cod))
                        it.remove();
                } else {
                    it.remove();
                }
            }
        }
    }

    /**
     * функция задания пути сохранения файла подтверждения
     *
     * @param folder полный путь к папке, где сохраняется файл
     */
    public static void setFilePath(File folder) {
        // A null folder is accepted. Load and save then revert to the current folder, but
        // deleteConfirmOperation does nothing.
        dataFolder = folder;
        logger.e("Confirm Data setFilePath = " + dataFolder);
    }

    /**
     * функция задания значения для пути по умолчанию - текущая директория
     */
    private static void setDefaultFilePath() {
        if (dataFolder == null) dataFolder = new File(Utils.getCurrentFolder());
    }

    /**
     * функция возвращает файл, содержащий данные для подтверждения операции (конструкция файла)
     *
     * @return файл, содержащий данные для подтверждения операции
     */
    private static File getDataFile() {
        // For example, folder "/data" gives "/data/cod.dat" on a '/'-separator system.
        return new File(dataFolder.getPath() + File.separator + ConfirmOperationData.FILE_NAME);
    }

    /**
     * функция чтения файла с информацией для подтверждения операции (десериализация класса из файла)
     *
     * @return экземпляр для подтверждения операции
     */
    public static ConfirmOperationData loadConfirmOperation() {
        // Returns null when the file is missing, cannot be read, or holds an object of another
        // type.
        ConfirmOperationData cod = null;

        setDefaultFilePath();
        if (dataFolder != null) {

            File dataFile = getDataFile();
            if (dataFile.exists())
                try (ObjectInputStream is = new ObjectInputStream(new FileInputStream(dataFile))) {
                    Object result = is.readObject();
                    if (result instanceof ConfirmOperationData)
                        cod = (ConfirmOperationData) result;
                    logger.e("cod is " + cod);
                } catch (IOException | ClassNotFoundException e) {
                    logger.e(e.getMessage(), e);
                }
        }
        return cod;
    }

    /**
     * функция удаления файла, содержащего данные для подтверждения операции
     */
    public static void deleteConfirmOperation() {

        // Unlike load and save, this does not restore the default folder first.
        if (dataFolder != null) {
            File dataFile = getDataFile();
            if (dataFile.exists()) dataFile.delete();
        }
    }

    /**
     * процедура записи экземпляра класса для подтверждения операции
     *
     * @param cod экземпляр для записи
     */
    public static void saveConfirmOperation(ConfirmOperationData cod) {

        // Overwrites the file, so the saved record replaces any earlier one. A null cod writes
        // nothing.
        setDefaultFilePath();
        if (dataFolder != null) {
            if (cod != null) {
                File dataFile = getDataFile();
                try {
                    if (!dataFile.exists())
                        dataFile.createNewFile();

                    ObjectOutputStream oos;
                    oos = null;
                    try {
                        oos = new ObjectOutputStream(new FileOutputStream(dataFile, false));
                        oos.writeObject(cod);
                    } catch (IOException e) {
                        logger.e(e.getMessage(), e);
                    } finally {
                        // Closed in finally so the file handle is released even when writeObject
                        // fails.
                        if (oos != null) oos.close();
                    }
                } catch (IOException e) {
                    logger.e(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * процедура загрузки данных подтверждения операций
     *
     * @param file        путь файла, который содержит сохраненные запросы подтверждения
     * @param listConfirm список подтверждений
     */
    public static void loadConfirms(File file, LinkedList<ConfirmOperationData> listConfirm) {
        // Merges the saved list into listConfirm, skipping records already contained by equals. A
        // null file or list, or an unknown class, ends in the outer catch and is only logged.
        logger.v("loadConfirms");

        try {
            if (file.exists()) {
                logger.v("load data from file, file exists");
                try(FileInputStream fileInputStream = new FileInputStream(file)) {
                    // A zero-length file is skipped, because ObjectInputStream fails reading the
                    // stream header of an empty file.
                    if (fileInputStream.available() > 0) {
                        try(ObjectInputStream ois = new ObjectInputStream(fileInputStream)) {
                            LinkedList<ConfirmOperationData> listData = (LinkedList<ConfirmOperationData>) ois.readObject();

                            for (ConfirmOperationData data : listData) {
                                if (!listConfirm.contains(data)) {
                                    listConfirm.offer(data);
                                }
                                logger.v("TID = " + data.terminalID + " num = " +
                                         data.slipNumber + " status = " +
                                         data.termResponseStatus);
                            }
                        } catch (IOException ioe) {
                            logger.e(ioe.getMessage(), ioe);
                        }
                    } else {
                        logger.v("file is empty");
                    }
                } catch (IOException ioe2) {
                    logger.e(ioe2.getMessage(), ioe2);
                } catch (NullPointerException e) {
                    logger.e(e.getMessage(), e);
                }
            } else {
                logger.v("loadDataFromFile file don`t exists");
            }
        } catch (Exception e) {
            logger.v("FileNotFoundException " + e.getMessage());
        }
    }

    /**
     * процедура сохранения списка подтверждений
     *
     * @param file        путь к файлу, в который сохраняется список подтверждений
     * @param listConfirm список подтверждений
     */
    public static void saveConfirms(File file, LinkedList<ConfirmOperationData> listConfirm) {
        // Writes the whole list, replacing the file's contents, an empty list too.
        logger.v("saveConfirms");

        try {
            if (!file.exists()) {
                logger.v("create file");
                file.createNewFile();
            }

            if (!listConfirm.isEmpty()) {
                // Logs from newest to oldest. The list itself is written in its own order.
                for (Iterator<ConfirmOperationData> it = listConfirm.descendingIterator(); it.hasNext(); ) {
                    ConfirmOperationData i = it.next();
                    logger.v("TID = " + i.terminalID + " num = " + i.slipNumber + " status = " + i.termResponseStatus);
                }
            }
            try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file, false))) {
                if (oos != null) {
                    oos.writeObject(listConfirm);
                    logger.v("save to file");
                }
            } catch (IOException e) {
                logger.e(e.getMessage(), e);
            }
        } catch (NullPointerException | IOException e) {
            logger.e(e.getMessage(), e);
        }
    }

    /**
     * метод equals
     *
     * @param o    сравниваемое значение
     * @return true - объекты равны
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ConfirmOperationData that = (ConfirmOperationData) o;

        // Null-safe comparison, so two records with null fields of the same kind are equal.
        if (terminalID != null ? !terminalID.equals(that.terminalID) : that.terminalID != null) return false;
        if (slipNumber != null ? !slipNumber.equals(that.slipNumber) : that.slipNumber != null) return false;
        return termResponseStatus != null ? termResponseStatus.equals(that.termResponseStatus) : that.termResponseStatus == null;

    }
}
