/*
 * Holds the exchange settings as static fields shared across the process, with defaults of a 30 s
 * connect timeout, a 60 s receive timeout, a 5 s ACK timeout and 3 ACKs. SetParameter checks the
 * type and range for each parameter id and throws IllegalArgumentException when it rejects the
 * value or does not know the id. Some ids are handed on to Utils rather than stored here.
 * GetParameter returns the four numeric settings, which CommonPosExchange multiplies by 1000 to
 * get milliseconds.
 */
package ru.galtatra.connector.lib;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.text.ParseException;

import ru.galtatra.connector.utils.Utils;

/**
 * Настройки обмена с терминалом
 *
 */
public class Config {

    /**
     * интервал ожидания таймаута подключения
     */
    private static int connectTimeout = 30;
    /**
     * интервал ожидания ответа данных
     */
    private static int recvTimeout = 60;
    /**
     * интервал ожидания ACK
     */
    private static int ackTimeout = 5;
    /**
     * количество ACK
     */
    private static int ackCount = 3;
    /**
     * SocketAddress for local GUI
     */
    private static SocketAddress ipAddressGUI = null;

    /**
     * Set only through SetParameter with FRAGMENT_MANAGER; null until then.
     */
    private static FragmentManager fragmentManager = null;

    /**
     * Get parameters
     *
     * @param parameterId ParameterId
     *
     * @return parameter
     *
     * @throws IllegalArgumentException  возвращает если задан не верный код параметра
     */
    public static int GetParameter(PosExchange.ParameterId parameterId) throws IllegalArgumentException {
        // LOG_MODE, CALLING_ACTIVITY and IP_ADDRESS_GUI always return 0 here, and ids that
        // SetParameter accepts, such as CALLING_CONTEXT, FILE_PATH or FRAGMENT_MANAGER, reach the
        // throw below.
        if (parameterId == PosExchange.ParameterId.CONNECT_TIMEOUT) {
            return connectTimeout;
        }
        if (parameterId == PosExchange.ParameterId.RECEIVE_TIMEOUT) {
            return recvTimeout;
        }
        if (parameterId == PosExchange.ParameterId.ACK_TIMEOUT) {
            return ackTimeout;
        }
        if (parameterId == PosExchange.ParameterId.ACK_COUNT) {
            return ackCount;
        }
        if (parameterId == PosExchange.ParameterId.LOG_MODE) {
            return 0;
        }
        if (parameterId == PosExchange.ParameterId.CALLING_ACTIVITY) {
            return 0;
        }
        if (parameterId == PosExchange.ParameterId.IP_ADDRESS_GUI) {
            return 0;
        }

        throw new IllegalArgumentException("parameter not valid");
    }

    /**
     * Set parameter
     *
     * @param parameterId ParameterId
     * @param parameterValue Object, возможные значения в требованиях к {@link PosExchange.ParameterId}
     *
     * @throws IllegalArgumentException  возвращает если задано значение параметра или тип параметра не верный
     */
    public static void SetParameter(PosExchange.ParameterId parameterId, Object parameterValue) throws IllegalArgumentException {
        // Stays false for an unknown id, a null value, a wrong type or an out-of-range number, and
        // any of these ends in the exception at the end.
        boolean valueInRange = false;
        if (parameterId == PosExchange.ParameterId.CONNECT_TIMEOUT) {
            if (parameterValue instanceof Integer) {
                Integer value = (Integer) parameterValue;
                // таймаут от 5 сек до 20 минут
                if ((value >= 5) && (value <= 20 * 60)) {
                    valueInRange = true;
                    connectTimeout = value;
                }
            }
        } else if (parameterId == PosExchange.ParameterId.RECEIVE_TIMEOUT) {
            if (parameterValue instanceof Integer) {
                Integer value = (Integer) parameterValue;
                // таймаут от 5 сек до 20 минут
                if ((value >= 5) && (value <= 20 * 60)) {
                    valueInRange = true;
                    recvTimeout = value;
                }
            }
        } else if (parameterId == PosExchange.ParameterId.ACK_TIMEOUT) {
            if (parameterValue instanceof Integer) {
                Integer value = (Integer) parameterValue;
                // таймаут от 5 до 30 сек
                if ((value >= 5) && (value <= 30)) {
                    valueInRange = true;
                    ackTimeout = value;
                }
            }
        } else if (parameterId == PosExchange.ParameterId.ACK_COUNT) {
            if (parameterValue instanceof Integer) {
                Integer value = (Integer) parameterValue;
                // посылка от 1 до 5 ack
                if ((value >= 1) && (value <= 5)) {
                    valueInRange = true;
                    ackCount = value;
                }
            }
        } else if (parameterId == PosExchange.ParameterId.LOG_MODE) {
            if (parameterValue instanceof PosExchange.LogMode) {
                PosExchange.LogMode value = (PosExchange.LogMode) parameterValue;
                // Accepts a mode whose numeric value falls between DISABLED and DEBUG inclusive,
                // and passes it to the logger.
                if ((value.getValue() >= PosExchange.LogMode.DISABLED.getValue()) &&
                        (value.getValue() <= PosExchange.LogMode.DEBUG.getValue())) {
                    valueInRange = true;
                    Utils.LogSetMode(value);
                }
            }
        } else if (parameterId == PosExchange.ParameterId.CALLING_ACTIVITY) {
            if (parameterValue instanceof Activity) {
                valueInRange = true;
                Activity value = (Activity) parameterValue;
                // The Activity is passed to Utils and not stored in this class.
                Utils.LogSetActivity(value);
            }
        } else if (parameterId == PosExchange.ParameterId.CALLING_CONTEXT) {
            if (parameterValue instanceof Context) {
                valueInRange = true;
                Context value = (Context) parameterValue;
                Utils.LogSetContext(value);
            }
        } else if (parameterId == PosExchange.ParameterId.FILE_PATH) {
            File file = null;
            if (parameterValue instanceof File) {
                valueInRange = true;
                file = (File) parameterValue;
            } else if (parameterValue instanceof String) {
                valueInRange = true;
                // A String is turned into a File, so both forms reach Utils.setFilePath the same
                // way.
                file = new File((String)parameterValue);
            }
            if (file != null)
                Utils.setFilePath(file);
        } else if (parameterId == PosExchange.ParameterId.IP_ADDRESS_GUI) {
            if (parameterValue instanceof SocketAddress) {
                valueInRange = true;
                ipAddressGUI = (SocketAddress) parameterValue;
            } else if (parameterValue instanceof String) {
                // Only the text before the first ';' is checked as an address, but the whole
                // string is parsed. If parsing throws, no assignment happens, valueInRange stays
                // false, and the exception below is thrown.
                if (Utils.isInetAddress(((String) parameterValue).split(";")[0])) {
                    try {
                        ipAddressGUI = Utils.parseInetSocketAddress((String) parameterValue);
                        valueInRange = true;
                    } catch (UnknownHostException | ParseException e) {
                    }
                }
            }
        } else if (parameterId == PosExchange.ParameterId.FRAGMENT_MANAGER) {
            if (parameterValue instanceof FragmentManager) {
                valueInRange = true;
                fragmentManager = (FragmentManager) parameterValue;
            }
        }

        if (!valueInRange) {
            throw new IllegalArgumentException("parameter not valid");
        }
    }

    /**
     * Gets IpAddress GUI.
     *
     * @return the IpAddress GUI
     */
    public static SocketAddress getIpAddressGUI() {
        // Null until IP_ADDRESS_GUI is set successfully.
        return ipAddressGUI;
    }

    /**
     * Gets FragmentManager
     *
     * @return the FragmentManager
     */
    public static FragmentManager getFragmentManager() {
        return fragmentManager;
    }

}
