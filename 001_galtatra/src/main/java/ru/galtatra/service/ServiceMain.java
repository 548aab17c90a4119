/*
 * Starts and stops the service's HTTP server. main handles a --version flag, looks for the config
 * file in the platform config folder, registers a shutdown hook and then calls start. start loads
 * the config into ServiceParameters, applies the log settings and starts the server only when
 * setConfig accepts the parameters. The static configFile must be resolved before start runs,
 * because readConfig opens it. stop halts the server and closes the shared logger.
 */
package ru.galtatra.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import ru.galtatra.parameters.IParameters;
import ru.galtatra.parameters.ServiceParameters;
import ru.galtatra.protocol.http.ServiceHttpNanoServer;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;
import ru.galtatra.xml.Config;

public class ServiceMain
{
    public static final String Version = "2.0.5.5";

    /**
     * This is a relative name until main finds a matching entry and replaces it with that entry's
     * absolute path; a relative name is opened from the working directory.
     */
    private static String configFile = "connector.xml";
    private static Config config = null;
    private static ServiceParameters parameters = null;
    private static Log logger = Log.getInstance();

    public static void main(String[] args)
    {
        // A --version argument anywhere in args prints the version and returns before the hook is
        // registered or the server is started.
        for (String arg : args) {
            if (arg.equalsIgnoreCase("--version")) {
                version();
                logger.close();
                return;
            }
        }

        String configFolderName = Utils.getConfigFolder();
        System.out.println("Search " + configFile + " in " + Utils.getConfigFolder());
        if (configFolderName != null) {
            File configFolder = new File(configFolderName);
            try {
                // listFiles returns null for a missing folder or a non-directory, which the catch
                // turns into a message. The name match ignores case, and the last matching entry
                // wins.
                for (File fileEntry : configFolder.listFiles()) {
                    if (fileEntry.getName().equalsIgnoreCase(configFile)) {
                        configFile = fileEntry.getAbsolutePath();
                        System.out.println(configFile + " exists!");
                    }
                }
            } catch (NullPointerException nptrE) {
                System.out.println(configFolder + " doesn't exist!");
            }
        }

        // The hook is registered before start, so stop also runs when the JVM exits.
        addShutdownHook();
        start(args);
        ServiceHttpNanoServer server = ServiceHttpNanoServer.getInstance();
        if (server != null && server.isCancelled()) {
            stop(null);
        }
    }

    /**
     * Registers a shutdown hook that stops the server when the JVM exits.
     */
    private static void addShutdownHook() {
        // Exceptions cannot leave a hook thread, so they are only printed to stderr.
        Runtime.getRuntime().addShutdownHook(new Thread() {

            @Override
            public void run() {
                try {
                    ServiceMain.stop(null);
                } catch (Exception ex) {
                    System.err.println(ex.getMessage());
                }
            }
        });
    }

    private static void readConfig(IParameters param) {
        // Путь к файлу настроек задаётся в зависимости от системы
        try (FileInputStream fis = new FileInputStream(configFile)) {
            config = new Config(fis);
            param.fill(config.getParams());
        } catch (IOException ioE) {
            logger.e("Default config" + System.lineSeparator() + ioE.getMessage());
        }
    }

    // Запуск сервера
    public static void serviceStartServer(String[] args) throws Exception
    {
        // This reruns main with the same arguments, including the config search and the hook
        // registration.
        main(args);
    }

    // Остановка сервера
    public static void serviceStopServer(String[] args) throws Exception
    {
        logger.e("serviceStopServer");
        stop(args);
    }

    private static void stop(String[] args)
    {
        ServiceHttpNanoServer.getInstance();
        logger.e("ServiceHttpServer.stop");
        ServiceHttpNanoServer.stop();
        System.out.println("stop");

        // stop can be reached from serviceStopServer, from main and from the shutdown hook.
        logger.close();
    }

    public static void start(String[] args)
    {
        for (String arg : args) {
            System.out.println(arg + " ");
        }
        if (args.length > 0) {
            System.out.println();
        }
        System.out.println(ServiceMain.class.getName());
        try {
            // 1. Готовим параметры
            parameters = new ServiceParameters();
            // The config must be read before the logger calls below, because the log level, path
            // and clear time come from parameters.
            readConfig(parameters);
            logger.setLogLevel(parameters.getLogType());
            logger.setLogPath(parameters.getLogPath());
            logger.setLogClearTime(parameters.getLogClearTime());
            logger.i("JVM version: " + System.getProperty("java.version"));
            logger.i("Service version " + Version);

            // The result is discarded. The call is made only for its effect before setConfig and
            // start.
            ServiceHttpNanoServer.getInstance();

            // установка параметров сервиса
            if (ServiceHttpNanoServer.setConfig(parameters)) {
                // 3. Запускаем сервер
                ServiceHttpNanoServer.start(parameters);
            }
        } catch (IllegalArgumentException illegalE) {
            // Only IllegalArgumentException is caught here, so any other runtime exception
            // propagates to main.
            logger.e("logger exception", illegalE);
        }
    }

    public static void version()
    {
        System.out.println("Service version " + Version);
    }
}
