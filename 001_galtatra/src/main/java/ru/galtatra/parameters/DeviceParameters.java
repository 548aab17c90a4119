/*
 * Holds the connection settings for a payment device: link type, COM port and baud rate, IP or
 * Bluetooth target, timeouts, the ACK option and a local GUI address, with defaults in the field
 * initialisers. Each setting field carries an AnnoParameters annotation naming its external key
 * and value type. fill() walks those fields by reflection and converts string values from a key
 * map. toString() and getInteger() read the same fields the same way. Reflection is done on
 * DeviceParameters.class, so fields declared in subclasses are never filled, printed or looked up.
 */
package ru.galtatra.parameters;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Map;

import ru.galtatra.util.logging.Log;

public class DeviceParameters implements IParameters {

	
	public enum Connection{
		COM,IP,BT
	}
	public enum Type{
		TERMINAL, PINPAD
	}
	
	public enum OnOff{
		ON, OFF
	}
	
	/**
	 * Keys of the map passed to fill(); each is bound to a field through the annotation's name.
	 */
	public static final String PARAM_CONNECTION = "CONNECTION_TYPE";
	public static final String PARAM_TYPEDEVICE = "DEVICES_TYPE";
	public static final String PARAM_COMPORT = "CONNECTION_PORT";
	public static final String PARAM_BAUDRATE = "CONNECTION_BAUDRATE";
	
	public static final String PARAM_TIMEOUT = "EXCHANGE_TIMEOUT";
	public static final String PARAM_WAITACK = "WAITACK";
	public static final String PARAM_WAITPACKET = "WAITPACKET";
	public static final String PARAM_READTIMEOUT = "READTIMEOUT";
	
	public static final String PARAM_IPADDRESS = "IPADDRESS";
	public static final String PARAM_IPADDRESSGUI = "IPADDRESSGUI";
	public static final String PARAM_TRIPLEACK = "TRIPLEACK";
	public static final String PARAM_BT_NAME = "BLUETOOTH_NAME";

    public static final String PARAM_RECONNECTION_DELAY = "RECONNECTION_DELAY";

	/**
	 * Values of the annotation's type attribute that select the conversion branch in fill().
	 */
	public static final String TYPE_PARAM_YES_NO = "YesNo";
	public static final String TYPE_PARAM_ON_OFF = "OnOff";
	public static final String TYPE_PARAM_ADDRESS = "Address";
	public static final String TYPE_PARAM_STRING = "String";
	public static final String TYPE_PARAM_ENUM = "Enum";

	private static Log logger = Log.getInstance();
	
	/**
	 * Тип подключения, задается первым
	 */
	@AnnoParameters(order = AnnoParameters.PARAM_ORDER.HIGHEST, name=PARAM_CONNECTION, type=TYPE_PARAM_ENUM)
	protected Connection connection = Connection.COM;
	
	/**
	 * Тип устройства
	 */
	@AnnoParameters(name=PARAM_TYPEDEVICE, type=TYPE_PARAM_ENUM, show=false)
	protected Type typeDevice = Type.TERMINAL; 
	/**
	 * Порт подключения
	 */
	@AnnoParameters(order = AnnoParameters.PARAM_ORDER.PARAM_DEPENDENT, name=PARAM_COMPORT, type=TYPE_PARAM_STRING, show=false)
	protected String comPort = "COM1";
	
	/**
	 * Скорость обмена
	 */
	@AnnoParameters(name=PARAM_BAUDRATE, show=false)
	protected Integer baudrate = 115200;
	
	/**
	 * Таймаут ожидания после посылки команды 
	 */
	@AnnoParameters(name=PARAM_TIMEOUT)
	protected Integer timeout;
	
	/**
	 * Таймаут ожидания после получения ACK от терминала
	 */
	@AnnoParameters(name=PARAM_WAITACK)
	protected Integer waitACK = 5;
	
	/**
	 * Таймаут ожидания получения первого пакета данных
	 * после получения ACK от терминала 
	 */
	@AnnoParameters(name=PARAM_WAITPACKET)
	protected Integer waitPacket = 45;
	
	/**
	 * Таймаут ожидания получения между приходом пакетов данных
	 * и не более максимального времени приема пакета
	 */
	@AnnoParameters(name=PARAM_READTIMEOUT, show=false)
	protected Integer readTimeout = 60;
	
	/**
	 * Ip адрес подключения
	 */
    @AnnoParameters(order = AnnoParameters.PARAM_ORDER.PARAM_DEPENDENT, name=PARAM_IPADDRESS, type=TYPE_PARAM_ADDRESS)
	protected SocketAddress ipAddress = new InetSocketAddress("10.35.1.96", 47657);
	
	/**
	 * Дублировать ACK
	 */
    @AnnoParameters(name=PARAM_TRIPLEACK, type=TYPE_PARAM_ON_OFF)
	protected boolean tripleACK = false;
	
	/**
	 * Имя Bluetooth-устройства
	 */
    @AnnoParameters(order = AnnoParameters.PARAM_ORDER.PARAM_DEPENDENT, name=PARAM_BT_NAME, type=TYPE_PARAM_STRING)
    protected String bluetoothName = "";

	/**
	 * Given 0 by the initialiser and again by the constructor.
	 */
	@AnnoParameters(name=PARAM_RECONNECTION_DELAY)
	protected Integer reconnectionDelay = 0;
    
	/**
	 * Ip адрес внутреннего процесса, для обмена между 
	 * сервисом и пользовательским интерфейсом для запросов кассира
	 */
	@AnnoParameters(name=PARAM_IPADDRESSGUI, type=TYPE_PARAM_ADDRESS, show=false)
	private SocketAddress ipAddressGUI = new InetSocketAddress("127.0.0.1", 6000);
	
	public DeviceParameters(){
		this.timeout = 0;
        this.reconnectionDelay = 0;
	}
	
	/**
	 * Calls this() first and then overwrites every one of the annotated settings with the source's
	 * values. The SocketAddress objects are shared with the source, not copied.
	 */
	public DeviceParameters(DeviceParameters deviceParameters){
		this();
		
		this.baudrate = deviceParameters.baudrate;
		this.comPort = deviceParameters.comPort;
		this.connection = deviceParameters.connection;
		this.ipAddress = deviceParameters.ipAddress;
		this.readTimeout = deviceParameters.readTimeout;
		this.tripleACK = deviceParameters.tripleACK;
		this.typeDevice = deviceParameters.typeDevice;
		this.waitACK = deviceParameters.waitACK;
		this.waitPacket = deviceParameters.waitPacket;
		this.ipAddressGUI = deviceParameters.ipAddressGUI;
		this.bluetoothName = deviceParameters.bluetoothName;
		this.timeout = deviceParameters.timeout;
        this.reconnectionDelay = deviceParameters.reconnectionDelay;

	} 
	
	/**
	 * A null or empty map changes nothing. Keys that are missing or map to an empty string leave
	 * their field at its current value. A value that fails to convert is logged and the field
	 * keeps its previous value.
	 */
	@Override
	public void fill(Map<String, String> mapParams) {

		if(null == mapParams || mapParams.isEmpty())
			return;
		
		final Class<?> clazz = DeviceParameters.class;
		final Field[] fields = clazz.getDeclaredFields();

		for (Field field : fields) {
			String value = null;
			if (field.isAnnotationPresent(AnnoParameters.class)) {
				final AnnoParameters keyAnnotation = field.getAnnotation(AnnoParameters.class);
				if (null != keyAnnotation) {
					value = mapParams.get(keyAnnotation.name());
					if ((null != value) && (!value.isEmpty())) {
						try {
							switch (keyAnnotation.type()) {
							case TYPE_PARAM_YES_NO:
								if(value.equalsIgnoreCase("Yes"))
									field.setBoolean(this, true);
								else
									field.setBoolean(this, false);
								break;
                            // Integer.valueOf throws NumberFormatException for text such as "5s";
                            // that is an IllegalArgumentException, so the catch below logs it and
                            // the field is left as it was.
                            case "Integer":
                                field.set(this, Integer.valueOf(value));
                                continue;

                            // break, not continue, so control reaches the "ON" check after the
                            // switch, which sets the boolean field.
                            case TYPE_PARAM_ON_OFF:
								break;
							case TYPE_PARAM_STRING:
								field.set(this, value);
								continue;
							case TYPE_PARAM_ADDRESS:
								// Splits on ":", e.g. "myhost:5000" gives host "myhost" and port
								// 5000. Any value without exactly one colon is rejected, and a
								// port outside the valid range makes InetSocketAddress throw,
								// which is logged.
								String[] address = value.split(":");
								if(address.length != 2)
									throw new IllegalArgumentException("Incorrect address format");
								field.set(this, new InetSocketAddress(address[0], Integer.valueOf(address[1])));
								continue;
							// Only Type and Connection fields are supported. valueOf is
							// case-sensitive, so "IP" works and "ip" throws, is logged, and the
							// field is left unchanged.
							case TYPE_PARAM_ENUM:
								if(field.getType().isEnum()){
									if(field.getType().equals(Type.class))
										field.set(this, Type.valueOf(value));
									else if(field.getType().equals(Connection.class))
										field.set(this, Connection.valueOf(value));
									else
										throw new IllegalArgumentException("Unknown Enum type");
								}else{
									throw new IllegalArgumentException("Field isn't Enum");
								}
								continue;
							// Fields whose annotation type matches no case are not filled from the
							// map.
							default:
								continue;
							}
							
							// Логические параметры окончательно задаются по значению "ON"
							if( value.equalsIgnoreCase("ON"))
								field.setBoolean(this, true);
							else
								field.setBoolean(this, false);
						} catch (IllegalArgumentException e) {
							logger.e("Parse error. " + keyAnnotation.name() + " is '" + value +"'.", e);
						} catch (IllegalAccessException e) {
							logger.e(keyAnnotation.name() + " parse error. " , e);
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Produces "name=value; " for each annotated field in the order getDeclaredFields returns,
	 * e.g. "connection=COM; typeDevice=TERMINAL; …". Fields that cannot be read are logged and
	 * left out.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		final Class<?> clazz = DeviceParameters.class;
		final Field[] fields = clazz.getDeclaredFields();
		for (Field field : fields) {
			try {
				if(field.getAnnotation(AnnoParameters.class) != null)
					sb.append(field.getName()).append("=").append(field.get(this)).append("; ");
			} catch (IllegalArgumentException | IllegalAccessException e) {
				logger.e(this.getClass().getName(), e);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns 0 when no annotated field has this name and the type "Integer", when the field is
	 * null, or when reading it fails.
	 */
	int getInteger(String name){
		
		final Class<?> clazz = DeviceParameters.class;
		final Field[] fields = clazz.getDeclaredFields();
		for (Field field : fields) {
			try {
				AnnoParameters annoParameters = field.getAnnotation(AnnoParameters.class);
				if(annoParameters != null && annoParameters.name().equals(name) && annoParameters.type().equals("Integer")){
					// A match needs both the key and the type "Integer"; the first matching field
					// ends the search.
					Integer value = (Integer) field.get(this);
					return value != null ? value : 0;
				}
			} catch (IllegalArgumentException | IllegalAccessException e) {
				logger.e(this.getClass().getName(), e);
			}
		}
		
		return 0;
	}
	
	public Connection getConnection() {
		return connection;
	}
	public void setConnection(Connection connection) {
		this.connection = connection;
	}
	public Type getTypeDevice() {
		return typeDevice;
	}
	public void setTypeDevice(Type typeDevice) {
		this.typeDevice = typeDevice;
	}
	public String getComPort() {
		return comPort;
	}
	public void setComPort(String comPort) {
		this.comPort = comPort;
	}
	/**
	 * Builds the name from the COM constant, e.g. 3 gives "COM3".
	 */
	public void setComPortNumber(int comPortNum) {
		this.comPort = Connection.COM.toString() + String.valueOf(comPortNum);
	}

	public Integer getBaudrate() {
		return baudrate;
	}
	public void setBaudrate(Integer baudrate) {
		this.baudrate = baudrate;
	}
	public Integer getTimeout() {
		return timeout;
	}
	public void setTimeout(Integer timeout) {
		this.timeout = timeout;
	}
	public Integer getWaitACK() {
		return waitACK;
	}
	public void setWaitACK(Integer waitACK) {
		this.waitACK = waitACK;
	}
	public Integer getWaitPacket() {
		return waitPacket;
	}
	public void setWaitPacket(Integer waitPacket) {
		this.waitPacket = waitPacket;
	}
	public Integer getReadTimeout() {
		return readTimeout;
	}
	public void setReadTimeout(Integer readTimeout) {
		this.readTimeout = readTimeout;
	}
	public SocketAddress getIpAddress() {
		return ipAddress;
	}
	public void setIpAddress(SocketAddress ipAddress) {
		this.ipAddress = ipAddress;
	}
	public boolean isTripleACK() {
		return tripleACK;
	}
	public void setTripleACK(boolean tripleACK) {
		this.tripleACK = tripleACK;
	}

	public SocketAddress getIpAddressGUI() {
		return this.ipAddressGUI;
	}
	public void setIpAddressGUI(SocketAddress ipAddressGUI) {
		this.ipAddressGUI = ipAddressGUI;
	}
	public void setBluetoothName(String btName) {
		bluetoothName = btName;
	}

	public String getBluetoothName() {
		return bluetoothName;
	}

    public Integer getReconnectionDelay() {
        return reconnectionDelay;
    }

    public void setReconnectionDelay(Integer reconnectionDelay) {
        this.reconnectionDelay = reconnectionDelay;
    }
}
