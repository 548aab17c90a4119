package ru.galtatra.util.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.galtatra.util.Utils;

/**
 * One process-wide log over java.util.logging. Each record goes to standard error and to the file
 * <log path>/<name>_<yyyy-MM-dd>.log of its day. When the log folder can't be made or written,
 * only standard error gets the record.
 */
public class Log {

	/**
	 * Levels from the quietest up; a level also writes everything above it in this list.
	 */
	public enum LogLevel {
		OFF(Level.OFF),
		ERROR(Level.SEVERE),
		INFO(Level.INFO),
		DEBUG(Level.FINE),
		VERBOSE(Level.FINEST);

		private final Level level;

		LogLevel(Level level) {
			this.level = level;
		}

		Level getLevel() {
			return level;
		}
	}

	public static final String DEFAULT_NAME = "connector";
	public static final LogLevel DEFAULT_LEVEL = LogLevel.INFO;
	/**
	 * Days a file is kept; zero or less keeps every file.
	 */
	public static final int DEFAULT_CLEAR_TIME = 30;

	private static Log instance = null;

	private final Logger logger;
	private final LogFormatter formatter = new LogFormatter();
	private final DailyFileHandler fileHandler = new DailyFileHandler();

	private Log() {
		logger = Logger.getAnonymousLogger();
		logger.setUseParentHandlers(false);
		logger.setLevel(DEFAULT_LEVEL.getLevel());
		formatter.setFullFormat(true);

		ConsoleHandler consoleHandler = new ConsoleHandler();
		consoleHandler.setLevel(Level.ALL);
		consoleHandler.setFormatter(formatter);
		logger.addHandler(consoleHandler);

		fileHandler.setLevel(Level.ALL);
		fileHandler.setFormatter(formatter);
		logger.addHandler(fileHandler);
	}

	public static synchronized Log getInstance() {
		if (instance == null) {
			instance = new Log();
		}
		return instance;
	}

	/**
	 * Sets the name of the log files and whether exceptions are written with their stack trace.
	 */
	public static synchronized Log getInstance(boolean fullFormat, String name) {
		Log log = getInstance();
		log.formatter.setFullFormat(fullFormat);
		log.fileHandler.setName(name);
		return log;
	}

	public void e(String message) {
		logger.log(Level.SEVERE, message);
	}

	public void e(String message, Throwable thrown) {
		logger.log(Level.SEVERE, message, thrown);
	}

	public void i(String message) {
		logger.log(Level.INFO, message);
	}

	public void d(String message) {
		logger.log(Level.FINE, message);
	}

	/**
	 * Writes the message with the byte count, then the bytes in hex, 32 to a line.
	 */
	public void d(String message, byte[] data) {
		if (isLoggable(LogLevel.DEBUG)) {
			int length = (data != null ? data.length : 0);
			logger.log(Level.FINE, message + " (" + length + ")" + System.lineSeparator() + Utils.byteToHexString(data));
		}
	}

	public void v(String message) {
		logger.log(Level.FINEST, message);
	}

	public boolean isLoggable(LogLevel level) {
		return level != null && level != LogLevel.OFF && logger.isLoggable(level.getLevel());
	}

	/**
	 * null keeps the current level.
	 */
	public void setLogLevel(LogLevel level) {
		if (level != null) {
			logger.setLevel(level.getLevel());
		}
	}

	/**
	 * null or empty goes back to Utils.getLogFolder(). The next record opens its file there.
	 */
	public void setLogPath(String path) {
		fileHandler.setPath(path);
	}

	/**
	 * Days a file is kept. Older files of this log are deleted now and at each change of day. null
	 * keeps the current value, zero or less keeps every file.
	 */
	public void setLogClearTime(Integer days) {
		if (days != null) {
			fileHandler.setClearTime(days);
		}
	}

	/**
	 * Closes the current file. A later record opens it again.
	 */
	public void close() {
		fileHandler.close();
	}

	/**
	 * Writes to the file of the record's day, switching files when the day changes.
	 */
	private static class DailyFileHandler extends StreamHandler {

		private static final String EXTENSION = ".log";

		private String name = DEFAULT_NAME;
		private String path = null;
		private int clearTime = DEFAULT_CLEAR_TIME;
		private String day = null;
		private boolean opened = false;

		DailyFileHandler() {
			try {
				setEncoding("UTF-8");
			} catch (UnsupportedEncodingException ignored) {
			}
		}

		synchronized void setName(String name) {
			if (name != null && !name.isEmpty() && !name.equals(this.name)) {
				this.name = name;
				close();
			}
		}

		synchronized void setPath(String path) {
			this.path = (path == null || path.isEmpty()) ? null : path;
			close();
		}

		synchronized void setClearTime(int days) {
			clearTime = days;
			File folder = getFolder();
			if (folder != null) {
				deleteOld(folder, new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
			}
		}

		@Override
		public synchronized void publish(LogRecord record) {
			// StreamHandler.isLoggable is false while no file is open, so only the level is checked
			if (record == null || record.getLevel().intValue() < getLevel().intValue()) {
				return;
			}
			String recordDay = new SimpleDateFormat("yyyy-MM-dd").format(new Date(record.getMillis()));
			if (!recordDay.equals(day)) {
				open(recordDay);
			}
			if (opened) {
				super.publish(record);
				flush();
			}
		}

		@Override
		public synchronized void close() {
			if (opened) {
				super.close();
				opened = false;
			}
			// a closed file is opened again by the next record
			day = null;
		}

		/**
		 * Tries once a day; a folder that can't be made or written leaves the file closed.
		 */
		private void open(String newDay) {
			close();
			day = newDay;
			File folder = getFolder();
			if (folder == null) {
				return;
			}
			folder.mkdirs();
			File file = new File(folder, name + "_" + newDay + EXTENSION);
			try {
				setOutputStream(new FileOutputStream(file, true));
				opened = true;
			} catch (IOException | SecurityException ex) {
				return;
			}
			deleteOld(folder, newDay);
		}

		/**
		 * null when there is no path to write to (the log folder of Android has no context yet).
		 */
		private File getFolder() {
			try {
				String folder = (path != null ? path : Utils.getLogFolder());
				return (folder != null ? new File(folder) : null);
			} catch (RuntimeException ex) {
				return null;
			}
		}

		/**
		 * Deletes this log's files dated more than clearTime days before today. For example, with
		 * clearTime 30 on 2024-03-31, the file of 2024-03-01 stays and that of 2024-02-29 goes.
		 */
		private void deleteOld(File folder, String today) {
			if (clearTime <= 0) {
				return;
			}
			File[] files = folder.listFiles();
			if (files == null) {
				return;
			}
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			format.setLenient(false);
			Calendar limit = Calendar.getInstance();
			try {
				limit.setTime(format.parse(today));
			} catch (java.text.ParseException ex) {
				return;
			}
			limit.add(Calendar.DAY_OF_MONTH, -clearTime);
			Pattern pattern = Pattern.compile(Pattern.quote(name + "_") + "(\\d{4}-\\d{2}-\\d{2})" + Pattern.quote(EXTENSION));
			for (File file : files) {
				Matcher matcher = pattern.matcher(file.getName());
				if (matcher.matches() && file.isFile()) {
					try {
						if (format.parse(matcher.group(1)).before(limit.getTime())) {
							file.delete();
						}
					} catch (java.text.ParseException ignored) {
					}
				}
			}
		}
	}
}
