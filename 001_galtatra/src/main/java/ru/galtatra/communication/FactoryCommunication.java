package ru.galtatra.communication;

import java.util.HashMap;
import java.util.Map;

import ru.galtatra.communication.pc.Serial;
import ru.galtatra.communication.pc.TcpClient;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.util.logging.Log;

/**
 * Keeps one device per COM port or IP address, so every exchange with a terminal uses the same
 * object.
 */
public class FactoryCommunication {

    private static FactoryCommunication instance = null;
    private static Log logger = Log.getInstance();

    private final Map<String, IDevice> devices = new HashMap<>();

    private FactoryCommunication() {
    }

    public static synchronized FactoryCommunication getInstance() {
        if (instance == null) {
            instance = new FactoryCommunication();
        }
        return instance;
    }

    /**
     * Returns the device of the port or address in params, made on the first call and initialised
     * with params while it is not initialised. null for a Bluetooth connection, which has no
     * device here.
     */
    public synchronized IDevice getCommunication(DeviceParameters params) {
        if (params == null) {
            return null;
        }
        String key;
        switch (params.getConnection()) {
            case COM:
                key = DeviceParameters.Connection.COM + ":" + params.getComPort();
                break;
            case IP:
                key = DeviceParameters.Connection.IP + ":" + params.getIpAddress();
                break;
            default:
                logger.e(getClass().getSimpleName() + " no device for " + params.getConnection());
                return null;
        }
        IDevice device = devices.get(key);
        if (device == null) {
            device = (params.getConnection() == DeviceParameters.Connection.COM) ? new Serial() : new TcpClient();
            devices.put(key, device);
            logger.d(getClass().getSimpleName() + " new device " + key);
        }
        if (!device.isInit()) {
            device.init(params);
        }
        return device;
    }

    /**
     * Closes every device and forgets them.
     */
    public synchronized void freeOpenedCommunications() {
        for (IDevice device : devices.values()) {
            device.close();
        }
        devices.clear();
    }
}
