package ru.galtatra.protocol.sa;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.galtatra.communication.IDevice;
import ru.galtatra.communication.notification.INotification;
import ru.galtatra.communication.notification.SerialNotification;
import ru.galtatra.connector.core.CustomCommand;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.util.CrcHelper;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;

/**
 * Frames and parses SA packets over an IDevice. Every exchange method stores its outcome in error,
 * so getError() reports the result of the last call.
 */
public class SADecoder implements INotification {

	/**
	 * Перечисление возможных ошибок обмена с устройством
	 */
	public enum DecodeStates {
		OK, 			//OK - завершено успешно
		OK_PARTIAL,
		IO_PENDING,
		ERROR, 			//Общая ошибка
		FIELD_ERROR, 	//не верно указаны значения полей SA_param
		DATA_ERROR, 	//ошибка данных
		DATA_LEN_ERROR, //ошибка длины данных
		ACK_ERROR, 		//ошибка подтверждения приема SA-пакета
		CRC_ERROR, 		//ошибка расчета CRC
		NAK_ERROR, 		//получен символ NAK - прием неудался
		PACKET_ERROR, 	//ошибка формата пакета
		ERR_EOT, 		//получен символ EOT - отмена
		DEVICE_ERROR, 	//ошибка устройства
		TIMEOUT, 		//исчерпано время ожидания ACK/SOH
		CANCEL, 		//транзакция отменена
		DEVICE_BUSY, 	//ошибка получения устройства, висит на другом подключении
		RESPONSE_ERROR, //Ошибка ответа.
		EXCHANGE_TIMEOUT; //исчерпано время ожидания успешного обмена
	}

	/**
	 * The codes are not consecutive, so compare them through getValue(), never ordinal().
	 */
	public enum TransactionStatus {
		STEP_NULL(0), STEP_DONE(1), STEP_DONE_COND(2), STEP_DONE_REVERS(13), STEP_DONE_DECLINE(16), STEP_DONE_OFFLINE(17), STEP_CONNECT_OUT(
				34), STEP_ABORTED(53), STEP_VOICE_CALL_NEED(101);

		private final int value;

		private TransactionStatus(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Перечисление значений команд (SAO)
	 * 
	 */
	public enum ESAOper {
		SAO_NULL(0),
		SAO_SALE(1),
		SAO_CASH(2),
		SAO_REFUND(3),
		SAO_VOID(4),
		SAO_VOID_CASH_OLD(5),
		SAO_VOID_REFUND_OLD(6),
		SAO_SALE_OFFLINE_OLD(7),
		SAO_CASH_OFFLINE_OLD(8),
		SAO_REFUND_OFFLINE_OLD(9),
		SAO_VOID_SALE_OFFLINE_OLD(10),
		SAO_VOID_CASH_OFFLINE_OLD(11),
		SAO_VOID_REFUND_OFFLINE_OLD(12),
		SAO_BALANCE(13),
		SAO_AUTHORIZATION(14),
		SAO_PRE_AUTHORIZATION(15),
		SAO_COMPLETE(16),
		SAO_BALANCE_OFFLINE_OLD(17),
		SAO_TRANSACTION_LOG(18),
		SAO_TOP_UP(19),
		SAO_20_NOT_USED(20),
		SAO_WAIT(21),
		SAO_MAIL_ORDER(22),
		SAO_VOID_MAIL_ORDER_OLD(23),
		SAO_LOGON(24),
		SAO_LOGOFF(25),
		SAO_TEST_CONNECTION(26),
		SAO_27_NOT_USED(27),
		SAO_VOID_PRE_AUTHORIZATION_OLD(28),
		SAO_RETURN(29),
		SAO_VOID_COMPLETE_OLD(30),
		SAO_SESSION_OPEN(31),
		SAO_SET_SESSION_KEY(32),
		SAO_SESSION_CLOSE(33),
		SAO_SEND_DATA_CRYPT(34),
		SAO_FILE_OPEN(35),
		SAO_FILE_SIZE(36),
		SAO_FILE_WRITE(37),
		SAO_FILE_READ(38),
		SAO_FILE_CLOSE(39),
		SAO_DIR_CLEAR(40),
		SAO_MESSAGE(41),
		SAO_FILE_SEEK(42),
		SAO_FILE_SET_DATE_TIME(43),
		SAO_CALC_MAC(44),
		SAO_GET_PIN(45),
		SAO_UNLOAD_CRYPTOGRAMM(46),
		SAO_SALE_CASH(47),
		SAO_SALE_CASH_OFFLINE_OLD(48),
		SAO_SERVICES(49),
		SAO_SERVICES_OFFLINE_OLD(50),
		SAO_EXCHANGE55(51),
		SAO_FORCED_REQUEST(52),
		SAO_REVERSAL(53),
		SAO_FILE_DEL(54),
		SAO_FILE_FIND(55),
		SAO_FILE_RENAME(56),
		SAO_GET_TRACK(57),
		SAO_BILLING_PAYMENT_AUTHORIZATION(58),
		SAO_SETTLEMENT(59),
		SAO_MINI_STATEMENT(60),
		SAO_PAYMENT(61),
		SAO_BILLING_PAYMENT(62),
		SAO_CUSTOMIZED(63),
		SAO_ENCRYPT_SETMODE(64),
		SAO_SET_FILE_SIZE(65),
		SAO_LOAD_KEYS(66),
		SAO_PRE_AUTHORIZATION_MOTO(67),
		SAO_COMPLETE_MOTO(68),
		SAO_START_LOAD_DEVICE(69),
		SAO_CALC_DES(70),
		SAO_CREDIT_VOUCHER(71),
		SAO_XML_COMMAND(72),
		SAO_PIN_CHANGE(73),
		SAO_UNBLOCK_APPLICATION(74),
		SAO_LOYALTY_PRG_REQUEST(75),
		SAO_DYNAMIC_KEY_CHANGE(76),
		SAO_GET_KEY_INFO(77),
		SAO_LOAD_PIN_KEY(78),
		SAO_UNBLOCK_OFFLINE_PIN(79),
		SAO_BILLING_PAYMENT_COMPLETE(80),
		SAO_GET_SAM_SERIAL_NUMBERS(81),
		SAO_ACTIVATION_CARD(82),
		SAO_RETURN_CARD(83),
		SAO_COUNT(84);

		private final int value;

		private ESAOper(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Returns SAO_NULL, never null, for 0, negatives, anything from SAO_COUNT up, and any
		 * unmatched number. For example, 83 gives SAO_RETURN_CARD and 84 gives SAO_NULL. New
		 * operations must go below SAO_COUNT, with its value raised, or they are unreachable here.
		 */
		public static ESAOper valueOf(int i) {
			ESAOper result = SAO_NULL;
			if (i > SAO_NULL.getValue() && i < SAO_COUNT.getValue()) {
				for (ESAOper value : values()) {
					if (i == value.getValue()) {
						result = value;
						break;
					}
				}
			}
			return result;
		}
	}

	public static final byte SOH = 0x01;
	public static final byte STX = 0x02;
	public static final byte ETX = 0x03;
	public static final byte EOT = 0x04;
	public static final byte ENQ = 0x05;
	public static final byte ACK = 0x06;
	public static final byte DLE = 0x10;
	public static final byte NAK = 0x15;
	public static final String SAVersion = "2";
	private static final String WAIT_PACKET = "21";
	private static final String CASHIER_REQUEST = "52";
	private static final String PRIORITY_OPERATION = "76";
	/**
	 * Packet length is written low byte first. For example, a 300-byte body gives 0x2C at LL and
	 * 0x01 at LH.
	 */
	private static final int LL = 1; // позиция младшего байта длины пакета
	private static final int LH = 2; // позиция старшего байта длины пакета
	/**
	 * One type byte (STX or SOH) followed by the two length bytes.
	 */
	private static final int HEAD_SIZE = 3; // заголовок пакета
	private static final int LEN_SIZE = 2; // длина поля длины SA-пакета
	private static final int CRC_SIZE = 2; // длина поля CRC SA-пакета
	/**
	 * Counts writes including the first, so a packet that keeps getting NAK is sent at most three
	 * times.
	 */
	private static final int NAK_COUNT = 3; // max - количество повторных посылок пакета при получении NAK

	/**
	 * sendEOT's loop starts at 1, so triple mode writes two ACKs before EOT.
	 */
	private static final int ACK_COUNT = 3; // количество посылок ACK при успещном получении пакета с результатом
	private static Log logger = Log.getInstance();
	private final byte[] ack = new byte[] { ACK };
	private final byte[] eot = new byte[] { EOT };
	private DecodeStates error = DecodeStates.OK; // значение ошибки транзакции
	private IDevice device; // ссылка на устройство для подключения
	private DeviceParameters parameters; // ссылка на параметры подключения к устройству
	private String errorDescription; // текст возникшей ошибки
	private CustomCommand customCommand; // класс для выполнения пользовательских команд
	public String name;
	/**
	 * Set by cancel() and notification() and read inside the wait loops. init() clears it, so a
	 * cancel ends the exchanges on this instance only until the device is set up again.
	 */
	private AtomicBoolean isCancel = new AtomicBoolean(false); // признак отмены текущей операции
	private boolean waitCustomCommand = true;

	long sysTime = 0;

	/**
	 * Конструктор класса
	 * 
	 * @param device
	 *            - ссылка на устройство подключения
	 * @param parameters
	 *            - ссылка на параметры подключения
	 */
	public SADecoder(IDevice device, DeviceParameters parameters, String name) {
		// Both are required. If both are null, the two messages are joined without a separator. A
		// null name leaves the name field null in later log lines.
		if (device != null && parameters != null) {
			this.device = device;
			this.parameters = parameters;
		} else {
			throw new NullPointerException((device == null ? "Device is null" : "") + (parameters == null ? "Parameters is null" : ""));
		}
		if (name != null) {
			logger.d("SADecoder " + name);
			this.name = name;
		}

	}

	/**
	 * Метод производит отмену выполняемой команды работы с SA-устройством
	 */
	public void cancel() {
		isCancel.set(true);
	}

	/**
	 * Метод производит закрытие порта
	 * 
	 */
	public boolean close() {
		// The device is closed only for IP when initialised, or on Android when also open. In
		// every other case only the serial subscription is dropped and true is returned.
		if ((parameters.getConnection() == DeviceParameters.Connection.IP) && device.isInit()) {
			return device.close();
		} else if ((Utils.getOSType() == Utils.OSType.ANDROID) && device.isInit() && device.isOpen()) {
			return device.close();
		} else {
			SerialNotification.unsubscribe();
			return true;
		}
	}

	/**
	 * Выполнение пользовательской команды
	 * 
	 * @param saParam
	 *            - SA-поля, сформированный при выставлении прав доступа
	 * @return - статус выполнения команды
	 */
	public DecodeStates executeCustomCommand(SAParam saParam) {
		// Needs setCustomCommand() first, otherwise FIELD_ERROR. Modes 16, 17, 18 and 50 are run
		// and their result sent as an SA packet. Any other mode does nothing and returns OK.
		if (customCommand != null && saParam != null && !saParam.isEmpty(SAParam.ID.SAF_CMD_MODE2)) {
			String cmdMode = saParam.getString(SAParam.ID.SAF_CMD_MODE2);

			switch (cmdMode) {
			case "16": // Открыть сессию
			case "17": // Установить сессионный ключ
			case "18": // Закрыть сессию
			case "50": // Выполнить шифрованный обмен USB+RS232 / ETHERNET
				error = sendSA(customCommand.execute(saParam));
				break;
			default:
				error = DecodeStates.OK;
				break;
			}
		} else {
			error = DecodeStates.FIELD_ERROR;
		}
		return error;
	}

	/**
	 * Метод для получения последнего значения ошибки базовой подсистемы
	 * устройства
	 * 
	 * @return - значение ошибки подключения
	 */
	public IDevice.ErrorNetwork getDeviceError() {
		return device.getError();
	}

	/**
	 * Метод для получения последнего значения ошибки базовой подсистемы
	 * устройства
	 * 
	 * @return - строка с описанием ошибки
	 */
	public String getDeviceErrorDescription() {
		return device.getErrorDescription();
	}

	/**
	 * Метод для получения имени устройства
	 * 
	 * @return - строка с именем устройства
	 */
	public String getDeviceName() {
		return device.getName();
	}

	/**
	 * Метод для получения значения блока ошибки
	 * 
	 * @return - значение ошибки протокола SA
	 */
	public DecodeStates getError() {
		return error;
	}

	/**
	 * Метод для получения описания возникшей, при работе с устройством, ошибки
	 * 
	 * @return - возвращает сообщение об ошибке
	 */
	public String getErrorDescription() {
		return errorDescription;
	}

	/**
	 * Подписка на уведомления и инициализация устройства для работы.
	 * 
	 * @return - возвращает признак корректности инициализации устройства
	 */
	public boolean init() {
		
		isCancel.set(false);
		// Subscribes even if device.init fails. The only unsubscribe is in close()'s last branch.
		SerialNotification.subscribe(this);
		
		return device.init(parameters);
	}

	/**
	 * Получение признака отмены текущей операции
	 * 
	 * @return - возвращает признак
	 */
	public boolean isCancelled() {
		return isCancel.get();
	}

	/**
	 * Метод проверки собиремого SA-пакета на наличие команды запроса ввода
	 * данных у кассира
	 * 
	 * @param saParam
	 *            - SA-пакет для анализа
	 * @return - возвращает признак наличия в SA-пакете команды запроса ввода
	 *         данных у кассира, в других полях пакета могут быть еще данные
	 */
	public boolean isCashierRequest(SAParam saParam) {
		// isCommand() is checked first so getString is never compared on an absent operation
		// field.
		return isCommand(saParam) && saParam.getString(SAParam.ID.SAF_OPER_ID).equals(CASHIER_REQUEST);
	}

	/**
	 * Метод проверки собиремого SA-пакета на наличие в нем поля команды
	 * 
	 * @param saParam
	 *            - SA-пакета для анализа
	 * @return - возвращает признак наличия команды
	 */
	public boolean isCommand(SAParam saParam) {
		return !saParam.isEmpty(SAParam.ID.SAF_OPER_ID);
	}

	/**
	 * Метод проверки собиремого SA-пакета на наличие пользовательской команды
	 * 
	 * @param saParam
	 *            - SA-пакета для анализа
	 * @return - возвращает признак наличия пользовательской команды
	 */
	public boolean isCustomCommand(SAParam saParam) {
		return isCommand(saParam) && saParam.getString(SAParam.ID.SAF_OPER_ID).equals("63");
	}

	/**
	 * Метод проверки собиремого SA-пакета на наличие в нем пользовательской
	 * команды выполнения шифрованного обмена, открытия и закрытия сессии и
	 * установки сессионного ключа
	 * 
	 * @param saParam
	 *            - SA-пакета для анализа
	 * @return - возвращает признак наличия в SA-пакете пользовательской команды
	 *         выполнения шифрованного обмена, открытия и закрытия сессии и
	 *         установки сессионного ключа
	 */
	public boolean isCustomCommandExecute(SAParam saParam) {
		String cmdMode = saParam.getString(SAParam.ID.SAF_CMD_MODE2);

		// A missing or empty mode counts as no executable custom command.
		if ((cmdMode == null) || cmdMode.isEmpty()) {
			return false;
		} else {
			return cmdMode.equals("16") || // Открыть сессию
					cmdMode.equals("17") || // Установить сессионный ключ
					cmdMode.equals("18") || // Закрыть сессию
					cmdMode.equals("50"); // Выполнить шифрованный обмен USB+RS232 / ETHERNET
		}
	}

	/**
	 * Метод проверки необходимости повторения приема пакета (получено сообщения
	 * "Ожидание обработки операции на хосте", и ожидается очередной пакет
	 * результата операции)
	 * 
	 * @param saParam
	 *            - SA-пакета для анализа
	 * @return - возвращает признак необходимости повторения приема пакета
	 *         результата операции
	 */
	public boolean isWaitPacket(SAParam saParam) {
		return isCommand(saParam) && saParam.getString(SAParam.ID.SAF_OPER_ID).equals(WAIT_PACKET);
	}

	/**
	 * Метод для упаковки SA-пакета в одномерный массив байт
	 * 
	 * @param saParam
	 *            - SA-пакета для упаковки
	 * @return - возвращает массив байт с упакованным пакетом
	 */
	public byte[] makePacket(SAParam saParam) {
		// Layout: STX, body length (2 bytes, low first), then per present field an id byte, a
		// 2-byte length (low first) and the data, then a 2-byte CRC. The array is sized from
		// getSize(), which must equal the encoded records (1+2+len each). For example, one 3-byte
		// field gives a body of 6 and a packet of 3+6+2=11 bytes.
		if (saParam.isEmpty()) {
			error = DecodeStates.DATA_ERROR;
			return null;
		}
		int saLength = saParam.getSize();
		// The body length has two bytes as well.
		if (saLength > 0xffff) {
			error = DecodeStates.DATA_LEN_ERROR;
			return null;
		}
		byte[] data = new byte[HEAD_SIZE + saLength + CRC_SIZE];
		int offset = 0;
		data[offset++] = STX;
		data[LL] = (byte) (saLength & 0xff);
		data[LH] = (byte) ((saLength >> 8) & 0xff);

		offset += LEN_SIZE; // с 3 позиции начинается собственно SA-пакет

		// Fields are written in SAParam.ID declaration order, and only the low 8 bits of each id
		// are kept.
		for (SAParam.ID id : SAParam.ID.values()) {
			byte[] b = saParam.getBytes(id);
			if (b != null) {
				int len = b.length;
				// A field of length zero fails the whole packet rather than being skipped. More
				// than 0xffff does not fit the two length bytes.
				if ((len <= 0) || (len > 0xffff)) {
					error = DecodeStates.DATA_LEN_ERROR;
					return null;
				}
				data[offset++] = (byte) (id.getValue() & 0xff);
				data[offset++] = (byte) (len & 0xff);
				data[offset++] = (byte) ((len >> 8) & 0xff);
				System.arraycopy(b, 0, data, offset, len);
				offset += len;
			}
		}

		// CRC covers everything before it, including STX and the length bytes. receiveSA checks
		// the same span.
		byte[] calcCRC = CrcHelper.GetCrc16Msb(data, 0, offset);
		data[offset++] = calcCRC[0];
		data[offset++] = calcCRC[1];

		return data;
	}

	/**
	 * Открытие подключения
	 * 
	 * @return - возвращает признак корректности открытия подключения
	 */
	public boolean open() {
		boolean result = device.open();
		if (result) {
			error = DecodeStates.OK;
		} else {
			error = DecodeStates.DEVICE_ERROR;
		}
		return result;
	}

	/**
	 * Метод проверки собиремого SA-пакета на приоритет (если не указан режим
	 * обработки, значит операция является срочной)
	 * 
	 * @param saParam
	 *            - SA-пакета для анализа
	 * @return - возвращает признак того, что паке имеет приоритет
	 */
	public boolean priorityState(SAParam saParam) {
		// An absent SAF_CMD_MODE1 means the operation is urgent.
		return saParam.isEmpty(SAParam.ID.SAF_CMD_MODE1);
	}

	/**
	 * Метод приема пакета результата выполнения операции от удаленного
	 * устройства
	 * 
	 * @param saParam
	 *            - SA-поля для приема пакета
	 * @return - статус выполнения команды
	 */
	public DecodeStates receiveSA(SAParam saParam) {
		if (saParam == null) {
			return error;
		}

		byte[] saPacket = null, // принимаемый пакет
				cache = null; // буфер для хранения данных из пакетов результата
		byte[] head = { 0 }, // один символ - для ожидания STX/SOH/EOT
				length = { 0, 0 }; // два символа - для получения длины пакета

		// getWaitPacket() is in seconds. The deadline restarts after each intermediate result
		// packet.
		int timeout = parameters.getWaitPacket() * 1000;
		long to = System.currentTimeMillis() + timeout; // вычисляем время окончания ожидания пакета

		// Device read timeouts just loop again. Any other device error aborts with DEVICE_ERROR.
		// Head bytes other than STX, SOH and EOT are skipped.
		while (to > System.currentTimeMillis() && !isCancelled()) { // следим за целостностью подключения и времени ожидания

			if (device.read(head) == head.length) { // читаем первый символ
				if ((head[0] == STX) || (head[0] == SOH)) { // определяем его тип

					if (device.read(length) == length.length) { // получаем длину данных
						int bodySize = Utils.binToInt(length, 0, length.length);

						// Rejects totals over 0xffff. For example, a body of 65531 gives
						// 65531+3+2=65536, which is refused.
						if (bodySize + HEAD_SIZE + CRC_SIZE > 0xffff) {
							error = DecodeStates.DATA_LEN_ERROR;
							return error;
						}

						saPacket = new byte[bodySize + HEAD_SIZE + CRC_SIZE];
						int offset = 0;
						saPacket[offset++] = head[0];
						saPacket[offset++] = length[0];
						saPacket[offset++] = length[1];
						int readLen; // количество фактически прочитанных байт

						// This inner wait is bounded only by the deadline, not by cancel. If the
						// deadline passes mid-packet, the outer loop ends with TIMEOUT.
						while (to > System.currentTimeMillis()) { // ожидание данных заданное время

							// Sized to the bytes still missing, so a read never asks for more than
							// the packet holds.
							byte[] buffer = new byte[saPacket.length - offset];

							if ((readLen = device.read(buffer)) > 0) {
								System.arraycopy(buffer, 0, saPacket, offset, readLen);
								if ((offset += readLen) == saPacket.length) { // если все данные пакета получены

									byte[] packetCRC = Arrays.copyOfRange(saPacket, saPacket.length - CRC_SIZE, saPacket.length);
									byte[] calcCRC = CrcHelper.GetCrc16Msb(saPacket, 0, bodySize + HEAD_SIZE);

									if ((calcCRC != null) && Arrays.equals(calcCRC, packetCRC)) { // сверяем CRC
										error = DecodeStates.OK;
										try {

											// For a data packet saParam is filled before the ACK
											// decision. sendACK may return DATA_ERROR without
											// writing ACK, and the filled saParam is kept.
											if (head[0] == STX) { // если получен пакет данных - выходим
												saParam.init(saPacket, HEAD_SIZE, bodySize);
												error = DecodeStates.OK;
												// отвечаем ACK
												return error = sendACK(saParam);
											} else if (head[0] == SOH) { // если получен пакет результата

												// A result packet body starts with a 2-byte header
												// length, then header fields, then data fields. The
												// header carries the version in SAF_TRX_ADD_AMOUNT
												// and the packet number in SAF_02_NOT_USED.
												int headerLength = Utils.binToInt(saPacket, HEAD_SIZE, LEN_SIZE); // получаем длину заголовка пакета результата
												SAParam header = new SAParam(); // отдельный объект для полей заголовка
												header.init(saPacket, HEAD_SIZE + LEN_SIZE, headerLength);
												String versionNum = header.getString(SAParam.ID.SAF_TRX_ADD_AMOUNT);
												// A non-numeric version makes parseInt throw, which
												// the catch below turns into PACKET_ERROR with the
												// exception message.
												if (versionNum == null || versionNum.isEmpty()
														|| (Integer.parseInt(versionNum) != 1 && Integer.parseInt(versionNum) != 2)) {
													// поддерживаются только версии 1 и 2
													error = DecodeStates.PACKET_ERROR;
													return error; // неизвестная версия
												}
												// подтверждаем получение пакета результата
												error = sendACK(null);
												if (error == DecodeStates.OK) {
													String packetNum = header.getString(SAParam.ID.SAF_02_NOT_USED); // получаем порядковый номер пакета
																														// результатов
													if ((packetNum == null) || packetNum.isEmpty()) {
														error = DecodeStates.PACKET_ERROR;
														return error; // если не возможно - ошибка
																		// пакета
													}

													// проверяем, что это первый пакет результата или дополнение к предыдущему
													int dataSize = saPacket.length - HEAD_SIZE - LEN_SIZE - headerLength - CRC_SIZE;
													// dataSize skips the 3 type and length bytes, the 2
													// header-length bytes, the header and the 2 CRC
													// bytes. For example, a 30-byte packet with
													// headerLength 10 gives 30-3-2-10-2=13 bytes copied
													// from offset 15. cache is local, so parts never
													// carry over between calls.
													if (cache == null) {
														cache = new byte[dataSize];
														System.arraycopy(saPacket, HEAD_SIZE + LEN_SIZE + headerLength, cache, 0, dataSize);
													} else {
														byte[] tmp = new byte[cache.length + dataSize];
														System.arraycopy(cache, 0, tmp, 0, cache.length);
														System.arraycopy(saPacket, HEAD_SIZE + LEN_SIZE + headerLength, tmp, cache.length, dataSize);
														cache = tmp;
													}

													// Packet number 0 marks the last part. Non-zero
													// numbers are not checked for order.
													if (Integer.parseInt(packetNum) == 0) {
														saParam.init(cache, 0, cache.length);
														error = DecodeStates.OK;
														return error; // получили последний пакет - выходим
													}

													// break leaves only the body loop. The outer loop
													// then waits for the next head byte with a fresh
													// deadline.
													to = System.currentTimeMillis() + timeout;
													break; // ждем следующий пакет
												}
												return error; // не удалось отправить подтверждение
											}
										} catch (Exception e) {
											error = DecodeStates.PACKET_ERROR;
											errorDescription = e.getMessage();
											return error;
										}
									} else {
										// A CRC mismatch ends the call without sending NAK.
										error = DecodeStates.CRC_ERROR;
										return error; // при ошибке получения пакета дальнейших действий не имеет смысла
									}
								} // Если все данные - цикл ожидания данных
							} // Если есть данные для чтения  
						} // Цикл ожидания данных
					} else {
						// A short read of the length bytes is tolerated only as a device timeout.
						if (device.getError() != IDevice.ErrorNetwork.TIMEOUT) {
							// Если это не таймаут, значит с устройствои ошибка
							error = DecodeStates.DEVICE_ERROR;
							return error;
						}
					}
				} else if (head[0] == EOT) { // получен EOT - отмена
					// With ERR_EOT recorded, sendEOT will not answer with its own EOT.
					error = DecodeStates.ERR_EOT;
					return error;
				}
			} else {
				if (device.getError() != IDevice.ErrorNetwork.TIMEOUT) {
					// Если это не таймаут, значит с устройством какая-то ошибка
					error = DecodeStates.DEVICE_ERROR;
					return error;
				}
			}
		} // Цикл ожидания нового пакета
		// The deadline is checked first, so TIMEOUT wins when both the deadline and cancel apply.
		if (to <= System.currentTimeMillis()) {
			error = DecodeStates.TIMEOUT;
		} else if (isCancelled()) {
			error = DecodeStates.CANCEL;
		}

		return error;
	}

	/**
	 * Метод для подтверждения правильного получения SA-пакета result (SA-пакета
	 * запроса)
	 * 
	 * @param saParam
	 *            - SA-пакета запроса, который был получен от устройства
	 * @return - статус выполнения команды
	 */
	private DecodeStates sendACK(SAParam saParam) {
		// With null (result packets) ACK is always written. A data packet gets ACK only if
		// waitCustomCommand is false or the operation is "63". Otherwise it returns DATA_ERROR
		// without writing and without touching error.
		if ((saParam != null) && waitCustomCommand && (!waitCustomCommand || !isCustomCommand(saParam))) {
			return DecodeStates.DATA_ERROR; // для не пользовательских команд ACK не отправляется
		} else if (device.write(ack) <= 0) {
			error = DecodeStates.ACK_ERROR;
			return error;
		}
		return DecodeStates.OK;
	}

	/**
	 * Отправка команды завершения сессии
	 * 
	 * @return - возвращает признак корректности отправки команды завершения
	 *         сессии
	 */
	public boolean sendEOT() {
		// Extra ACKs go out only after an OK exchange, 100 ms apart. Write results are ignored,
		// and true means EOT was attempted.
		if (device.isInit() && device.isOpen()) {
			if (error != DecodeStates.ERR_EOT) {
				logger.d("send EOT " + name);
				int count = parameters.isTripleACK() ? ACK_COUNT : 1;
				// при успешном обмене перед EOT дополнительно посылаем ACK
				try {
					if (error == DecodeStates.OK) {
						for (int i = 1; i < count; i++) {
							device.write(ack);
							Thread.sleep(100);
						}
					}
					// посылаем EOT
					device.write(eot);
					return true;
				} catch (InterruptedException e) {
					// Catching InterruptedException clears the thread's interrupt status. EOT is
					// not sent on this path.
					error = DecodeStates.ACK_ERROR;
				}
			}
		}
		return false;
	}

	/**
	 * Метод отправки SA-команды через посылку пакета данных
	 * 
	 * @param saParam
	 *            - SA-поля для отправки пакета
	 * @return - статус выполнения команды
	 */
	public DecodeStates sendSA(SAParam saParam) {
		// формуруем пакет на отправку
		byte[] buffer = makePacket(saParam);
		// When makePacket fails, error already holds its DATA_ERROR or DATA_LEN_ERROR.
		if (buffer != null) {
			// Counts complete writes. Only a NAK repeats the send, and a short write gives
			// DEVICE_ERROR with no retry.
			int nak_count = 0; // счетчик отработки NAK
			do {
				if (device.write(buffer) == buffer.length) { // если пакет записан полностью
					++nak_count;
					error = DecodeStates.ACK_ERROR;
					byte[] buff = { 0 };
					// getWaitACK() is in seconds, and each attempt gets its own deadline.
					int timeout = parameters.getWaitACK() * 1000; // вычисляем время ожидания ACK
					long to = System.currentTimeMillis() + timeout; // вычисляем время окончания ожидания
					while (true) {
						// ждём подтверждения
						if (device.read(buff) == buff.length) {
							if (buff[0] == ACK) { // если пришло подтверждение, то всё ок
								error = DecodeStates.OK;
								if (logger.isLoggable(Log.LogLevel.DEBUG)) {
									logger.d("Writen" + saParam.toString());
								}
								return error;
							} else if (buff[0] == NAK) { // если пришёл NAK, то отправляем пакет заново
								error = DecodeStates.NAK_ERROR;
								break;
							} else { // если пришёл какой-то другой байт - ошибка подтверждения
								// Any byte other than ACK or NAK leaves ACK_ERROR.
								return error;
							}
						} else if (device.getError() == IDevice.ErrorNetwork.OK || device.getError() == IDevice.ErrorNetwork.TIMEOUT) {
							// ничего не прочитано
							if (to > System.currentTimeMillis() && !isCancelled()) { // если еще не вышли за время, то ждём дальше
								continue;
							}
						}
						// A non-timeout device error before the deadline, without cancel, leaves
						// error as ACK_ERROR.
						if (to <= System.currentTimeMillis()) {
							error = DecodeStates.TIMEOUT;
						} else if (isCancelled()) {
							error = DecodeStates.CANCEL;
						}
						break;
					}
				} else {
					error = DecodeStates.DEVICE_ERROR;
				}
			} while (nak_count < NAK_COUNT && error == DecodeStates.NAK_ERROR);
		}
		return error;
	}

	/**
	 * Установка класса для последующего выполнения пользовательских команд
	 * 
	 * @param customCommand
	 *            - ссылка на класс пользовательских команд
	 */
	public void setCustomCommand(CustomCommand customCommand) {
		if (customCommand != null) {
			this.customCommand = customCommand;
			// The reconnection delay is converted from seconds to milliseconds.
			int delay = parameters != null ? parameters.getReconnectionDelay() * 1000 : 0;
			customCommand.setReconnectionDelay(delay);
		}
	}

	/**
	 * false makes sendACK acknowledge every data packet.
	 */
	public void setWaitCustomCommand(boolean waitCustomCommand) {
		this.waitCustomCommand = waitCustomCommand;
	}

	public DeviceParameters getParameters() {
		return parameters;
	}

	@Override
	public void notification() {
		
		// Cancel is set first so running wait loops stop. It stays set until the next init().
		cancel();

		if (device.isInit() && device.isOpen()) {
			
			device.close();
		}
	}

}
