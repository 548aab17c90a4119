package ru.galtatra.parameters;

import java.util.Map;

import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;

/**
 * Device settings plus those of the service itself: the HTTP port and the log.
 */
public class ServiceParameters extends DeviceParameters {

	/**
	 * HTTP port of the service when the settings give none; also the Console's default.
	 */
	public static final int DEFAULT_SERVER_PORT = 8095;

	/**
	 * Keys as xml.Config makes them: <OUTPUT><PORT>, <LOG><LEVEL>, <LOG><PATH>, <LOG><CLEARTIME>.
	 */
	public static final String PARAM_SERVER_PORT = "OUTPUT_PORT";
	public static final String PARAM_LOG_LEVEL = "LOG_LEVEL";
	public static final String PARAM_LOG_PATH = "LOG_PATH";
	public static final String PARAM_LOG_CLEARTIME = "LOG_CLEARTIME";

	private static Log logger = Log.getInstance();

	/**
	 * Порт HTTP сервера
	 */
	private Integer serverPort = DEFAULT_SERVER_PORT;

	/**
	 * Уровень логирования: OFF, ERROR, INFO, DEBUG, VERBOSE
	 */
	private Log.LogLevel logType = Log.DEFAULT_LEVEL;

	/**
	 * Папка логов
	 */
	private String logPath = Utils.getLogFolder();

	/**
	 * Сколько дней хранить файлы логов (0 - хранить все)
	 */
	private Integer logClearTime = Log.DEFAULT_CLEAR_TIME;

	public ServiceParameters() {
		super();
	}

	public ServiceParameters(ServiceParameters serviceParameters) {
		super(serviceParameters);

		this.serverPort = serviceParameters.serverPort;
		this.logType = serviceParameters.logType;
		this.logPath = serviceParameters.logPath;
		this.logClearTime = serviceParameters.logClearTime;
	}

	/**
	 * Fills the device settings, then the service's own. A value that fails to parse is logged
	 * and its setting keeps its value. The level is its name in any case, for example "debug".
	 */
	@Override
	public void fill(Map<String, String> mapParams) {
		super.fill(mapParams);

		if (null == mapParams || mapParams.isEmpty())
			return;

		String value = mapParams.get(PARAM_SERVER_PORT);
		if (!Utils.isNullOrEmpty(value)) {
			try {
				serverPort = Integer.valueOf(value.trim());
			} catch (NumberFormatException e) {
				logger.e("Parse error. " + PARAM_SERVER_PORT + " is '" + value + "'.", e);
			}
		}

		value = mapParams.get(PARAM_LOG_LEVEL);
		if (!Utils.isNullOrEmpty(value)) {
			try {
				logType = Log.LogLevel.valueOf(value.trim().toUpperCase());
			} catch (IllegalArgumentException e) {
				logger.e("Parse error. " + PARAM_LOG_LEVEL + " is '" + value + "'.", e);
			}
		}

		value = mapParams.get(PARAM_LOG_PATH);
		if (!Utils.isNullOrEmpty(value)) {
			logPath = value;
		}

		value = mapParams.get(PARAM_LOG_CLEARTIME);
		if (!Utils.isNullOrEmpty(value)) {
			try {
				logClearTime = Integer.valueOf(value.trim());
			} catch (NumberFormatException e) {
				logger.e("Parse error. " + PARAM_LOG_CLEARTIME + " is '" + value + "'.", e);
			}
		}
	}

	public Integer getServerPort() {
		return serverPort;
	}

	public Log.LogLevel getLogType() {
		return logType;
	}

	public String getLogPath() {
		return logPath;
	}

	public Integer getLogClearTime() {
		return logClearTime;
	}
}
