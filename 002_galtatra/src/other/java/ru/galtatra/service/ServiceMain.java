package ru.galtatra.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.galtatra.parameters.IParameters;
import ru.galtatra.parameters.ServiceParameters;
import ru.galtatra.protocol.http.ServiceHttpNanoServer;
import ru.galtatra.threads.FileWatcher;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;
import ru.galtatra.xml.Config;

/**
 * Класс, представляющий сервис Connector.
 */
public class ServiceMain {
	/** Версия сервиса. */
	public static final String Version = "2.0.12.2";

	/** Xml файл конфигурации. */
	private static File configFile = new File("connector.xml");
	/** Параметры конфигурации сервиса. */
	private static ServiceParameters parameters = null;
	/** Логгер. */
	private static Log logger = Log.getInstance();
	/** Планировщик. */
	private static Scheduler scheduler;
	/** Признак перезапуска. */
	private static AtomicBoolean restart = new AtomicBoolean(false);
	/** Наблюдатель за файлом конфигурации. */
	private static FileWatcher fileWatcher;

	/**
	 * Главная точка входа.
	 * @param args входные параметры
	 */
	public static void main(String[] args) {

		// A "--version" anywhere among the arguments prints the version and returns before the
		// config lookup, the shutdown hook or the server start.
		for (String arg : args) {
			if (arg.equalsIgnoreCase("--version")) {
				version();
				logger.close();
				return;
			}
		}

		// отсылаю на конкретную папку конфигурации
	    	String configFolderName = Utils.getConfigFolder();
	    	
	    	System.out.println("Search "+configFile+" in "+Utils.getConfigFolder());
	    	
	    	if(configFolderName!=null){ // папку занимаю и проверяю входные файлы
	    	    File configFolder = new File(configFolderName);	    	    
	    	    try {
	    		// listFiles returns null when the folder is missing or is not a directory, so the
	    		// loop throws NullPointerException and the catch below reports it. Names are
	    		// compared ignoring case, so "Connector.XML" is also picked up.
	    		for(File fileEntry : configFolder.listFiles()){
	    		    if(fileEntry.getName().equalsIgnoreCase(configFile.getName())) {
	    			configFile = fileEntry;
	        		System.out.println(configFile+" exists!");
	    		    }
	    		}
	    	    }catch(NullPointerException nptrE){
	    		System.out.println(configFolder+" doesn't exist!");
	    	    }
	    	}

		// The hook is registered before anything starts, so a JVM exit also runs stop.
		Runtime.getRuntime().addShutdownHook(hookThread);

		scheduler = Scheduler.startScheduler();

		start(args);

		// возвращаем состояние действующего сервера
		ServiceHttpNanoServer server = ServiceHttpNanoServer.getInstance();
		if (server != null && server.isCancelled()) {
			stop(null);
		}

		// Keeps the main thread alive until the server reports it has stopped. During restart the
		// flag holds the loop open while the server is briefly stopped.
		while (!server.isStopped() || restart.get()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				System.err.println(e.getMessage());
				stop(null);
			}
		}
	}

	/**
	 * Чтение файла конфигурации.
	 * @param param параметры
	 */
	private static void readConfig(IParameters param) {
		readConfig(param, configFile);
	}

	/**
	 * Чтение файла конфигурации.
	 * @param param параметры
	 * @param file файл конфигурации
	 */
	private static void readConfig(IParameters param, File file) {
		try (FileInputStream fis = new FileInputStream(file)) {
			Config config = new Config(fis);
			param.fill(config.getParams());
		} catch (IOException e) {
			// An unreadable or missing file is only logged, and param keeps the values it already
			// had.
			logger.e("Default config" + System.lineSeparator() + e.getMessage());
		}
	}
	
	// Чтение файла конфигуации для ТИД
	public static void readConfig(IParameters param, String terminalID){
		if(!Utils.isNullOrEmpty(terminalID)) {
			// Unicode category C characters (control, format and similar) are removed and spaces
			// trimmed before the ID is used as a folder name. For example, " 123\n" gives <config
			// folder>/123/connector.xml.
			terminalID = terminalID.replaceAll("\\p{C}", "").trim();
			// проверяем на наличие конфигурационного файла в папке с номером ТИД
			File baseFolder = configFile.getParentFile();
			File terminalConfigFile = new File(baseFolder, terminalID + File.separator + configFile.getName() );
			// An ID such as "../x" resolves outside the base folder and is refused. If the file is
			// missing, param keeps the values read from the main config.
			if(isInsideFolder(baseFolder, terminalConfigFile) && terminalConfigFile.exists())
				readConfig(param, terminalConfigFile);
		}
	}

	/**
	 * Проверяет, что файл находится внутри указанной папки.
	 * @param folder папка (null - текущая папка)
	 * @param file файл
	 * @return true, если файл внутри папки
	 */
	private static boolean isInsideFolder(File folder, File file) {
		// A null folder means the current working directory, as when configFile has no parent.
		// Normalizing removes ".." segments before the prefix check, and the folder itself does
		// not count as inside.
		java.nio.file.Path base = (folder != null ? folder : new File("")).toPath().toAbsolutePath().normalize();
		java.nio.file.Path target = file.toPath().toAbsolutePath().normalize();
		return target.startsWith(base) && !target.equals(base);
	}
	
	/**
	 * Метод, запускающийся при вызове сервиса в режиме 'Server application'
	 * @param args массив входных параметров
	 * @throws Exception исключение
	 */
	public static void serviceStartServer(String[] args) throws Exception {
		main(args);
	}

	/**
	 * 
	 * Метод, запускающийся при остановке сервиса в режиме 'Server application'
	 * @param args массив входных параметров
	 * @throws Exception исключение
	 */
	public static void serviceStopServer(String[] args) throws Exception{
		logger.e("serviceStopServer");
		stop(args);
	}

	/**
	 * Остановка сервиса.
	 * @param args аргументы
	 */
	private static void stop(String[] args) {
		
		// Removing the hook keeps an ordinary stop from running a second time at JVM exit.
		try {
			Runtime.getRuntime().removeShutdownHook(hookThread);
		} catch (IllegalStateException e) {
			// The JVM is shutting down (this stop runs from the hook): stop the rest all the same.
		}
		ServiceHttpNanoServer.getInstance();
		if (fileWatcher != null) {
			fileWatcher.stopThread();
			fileWatcher = null;
		}
		logger.e("ServiceHttpServer.stop");
		ServiceHttpNanoServer.stop();
		System.out.println("stop");
		logger.close();
	}
	
	/**
	 * Запуск сервиса.
	 * @param args аргументы
	 */
	public static void start(String args[]) {
		
		// Выводим параметры запуска
		if (args != null) {
			for (String a : args)
				System.out.println(a + " ");
			if (args.length > 0)
				System.out.println();
			System.out.println(ServiceMain.class.getName());
		}

		try {			
			parameters = new ServiceParameters();
			// The log level, path and clear time come from the config, so they take effect only
			// after it has been read.
			readConfig(parameters);
			logger.setLogLevel(parameters.getLogType());
			logger.setLogPath(parameters.getLogPath());
			logger.setLogClearTime(parameters.getLogClearTime());
			logger.i("JVM version: " + System.getProperty("java.version"));
			
			// Конфигурация сервера 
			ServiceHttpNanoServer.getInstance();
			// The server is started only when setConfig accepts the parameters.
			if (ServiceHttpNanoServer.setConfig(parameters)) { 
				ServiceHttpNanoServer.start(parameters);
			}
			
			if (parameters.geConfigWatcher()) {
				fileWatcher = new FileWatcher(configFile);
				fileWatcher.start();
				logger.v("Config file watcher");
			}
		} catch (IllegalArgumentException e) {
			// Only IllegalArgumentException is caught here; anything else reaches the caller.
			logger.e("logger exception", e);
		}
	}

	/**
	 * Попытка перезапустить сервис.
	 * @param args аргументы, которые необходимы для старта сервиса заново
	 */
	public static void restart(String args[]) {
		// Set before stop so the wait loop in main does not end while the server is down
		// mid-restart. It is cleared only after start returns.
		restart.set(true);
		stop(args);
		Log.restart();
		// stop removed the hook; registered again before start, as in main.
		Runtime.getRuntime().addShutdownHook(hookThread);
		start(args);
		restart.set(false);
	}

	/**
	 * Выводит версию сервиса.
	 */
	public static void version() {
		System.out.println("Service version " + Version);
	}

	/**
	 * The previous scheduler is cancelled first so that only one runs at a time.
	 */
	public static void updateScheduler() {
		if (scheduler != null) {
			scheduler.cancel();
		}
		scheduler = Scheduler.startScheduler();
	}

	/** Хук на завершение сервиса. */
	private static Thread hookThread = new Thread() {
		@Override
		public void run() {
			Thread.currentThread().setName("shutdown-" + Thread.currentThread().getId());
			try {
				ServiceMain.stop(null);
			} catch (Exception e) {
				System.err.println(e.getMessage());
			}
		}
	};
}
