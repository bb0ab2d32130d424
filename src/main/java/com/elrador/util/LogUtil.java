package com.elrador.util;

import com.elrador.app.component.ComponentException;
import com.elrador.app.component.ShutdownComponent;
import com.elrador.app.component.StartupComponent;
import com.elrador.configuration.AppSettings;
import com.elrador.remote.ServerAPI;
import com.elrador.ui.CrashReporter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The program's log: written to the configuration directory, with the last run's log kept beside it, and sent to the
 * server after a crash or when the server asks for it. A run counts as crashed when it started and did not shut down.
 */
public class LogUtil implements StartupComponent, ShutdownComponent {
    /**
     * The lowercased name is sent as the kind of log; CRASH is sent as "crash".
     */
    public enum LogType {
        CRASH,
        SERVER_PULL,
        CLIENT_PUSH
    }

    private static LogUtil instance;
    private static Log log = LogFactory.getLog(LogUtil.class);

    /**
     * Set once startup has opened the log; shutdown uses it to tell whether this run started.
     */
    private FileHandler handler;
    private Level fsLogLevel = Level.INFO;

    public static synchronized LogUtil getInstance() {
        if (instance == null) {
            instance = new LogUtil();
        }
        return instance;
    }

    /**
     * Keeps the last run's log as the last log file and starts a new log, or a new one if the log was deleted. A copy
     * of the program that another running copy refuses leaves that copy's log alone.
     */
    public synchronized void startup() throws ComponentException {
        File logFile = AppSettings.getLogFile();
        // On a second start the open log is kept while its file exists. If the file was deleted,
        // the old handler is closed and a new log is opened.
        if (handler != null) {
            if (logFile.exists()) {
                return;
            }
            Logger.getLogger("").removeHandler(handler);
            handler.close();
        }
        logFile.getParentFile().mkdirs();
        AppSettings.writePid();
        // HSQLDB, which reads an old database, would otherwise set up java.util.logging anew and drop this log
        System.setProperty("hsqldb.reconfig_logging", "false");
        try {
            if (logFile.exists()) {
                // Replaces the earlier last log, so only one earlier run's log is kept.
                Files.move(logFile.toPath(), AppSettings.getLastLogFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            handler = new FileHandler(logFile.getAbsolutePath(), true);
            handler.setFormatter(new SimpleFormatter());
            // Added to the root logger, so every java.util.logging logger writes to this file.
            Logger.getLogger("").addHandler(handler);
        } catch (IOException e) {
            throw new ComponentException(e);
        }
        // Runs before the started flag is set for this run, so the flag still holds what the last
        // run left.
        CrashReporter.checkCrash();
        AppSettings.setStarted(true);
        AppSettings.save();
    }

    /**
     * Records that this run, if it got as far as starting its log, shut down properly.
     */
    public void shutdown() throws ComponentException {
        // A run whose log never started leaves the started flag as it found it.
        if (handler == null) {
            return;
        }
        AppSettings.setStarted(false);
        AppSettings.save();
    }

    /**
     * Sends the logs written in the last given seconds to the server, unless the user said not to.
     */
    public void sendLogsToServer(long seconds, LogType type) {
        // Only an explicit FALSE stops sending; a null setting still sends.
        if (Boolean.FALSE.equals(AppSettings.getSendDebugInfo())) {
            return;
        }
        if (handler != null) {
            // Flushed so the current log file holds everything logged so far.
            handler.flush();
        }
        // With seconds 3600, a log file last modified over an hour ago is skipped.
        long since = System.currentTimeMillis() - seconds * 1000;
        for (File logFile : new File[] { AppSettings.getLastLogFile(), AppSettings.getLogFile() }) {
            if (!logFile.exists() || logFile.lastModified() < since) {
                continue;
            }
            File copy = null;
            try {
                // send a copy, since the log goes on growing while it is sent
                copy = File.createTempFile(logFile.getName(), ".log");
                Files.copy(logFile.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // The copy keeps the log's modification time.
                copy.setLastModified(logFile.lastModified());
                ServerAPI.getInstance().pushLog(copy, type.name().toLowerCase(Locale.ENGLISH));
            } catch (IOException e) {
                log.error("Could not send log " + logFile, e);
            } finally {
                if (copy != null) {
                    // The temporary copy is deleted whether or not sending succeeded.
                    copy.delete();
                }
            }
        }
    }

    /**
     * Sets the level of the program's log and of the file-system log, as the server asks.
     */
    public void changeLogLevelServer(String level) {
        try {
            // Names in any case are accepted, so "fine" gives FINE. An unknown name is logged and
            // the level is left as it was.
            Level newLevel = Level.parse(level.toUpperCase(Locale.ENGLISH));
            Logger.getLogger("").setLevel(newLevel);
            fsLogLevel = newLevel;
            log.info("Log level changed to " + newLevel);
        } catch (IllegalArgumentException e) {
            log.error("Unknown log level from server: " + level);
        }
    }

    public Level getFSLogLevel() {
        return fsLogLevel;
    }

    public static String printStack(Thread thread) {
        StringBuilder buf = new StringBuilder("Stack of " + thread.getName() + ":");
        for (StackTraceElement element : thread.getStackTrace()) {
            buf.append("\n\tat ").append(element);
        }
        return buf.toString();
    }
}
