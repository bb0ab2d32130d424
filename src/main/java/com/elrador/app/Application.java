/*
 * Entry point and component lifecycle manager. main builds the singleton, which sets the language
 * and parses flags, then start installs a TERM handler, starts the base components in order on the
 * calling thread, and starts the additional components on a separate thread before entering the UI
 * main loop. The additional and shutdown lists are filled only once, and shutdown walks its list
 * in insertion order before halting the JVM. dispatchEvent fans events out to listeners and reacts
 * itself to authentication and wizard completion. A static CmdState moves from NOT_STARTED through
 * IN_PROCESS to DONE.
 */
package com.elrador.app;

import com.elrador.app.component.AuthenticatedStartup;
import com.elrador.app.component.CacheDirMover;
import com.elrador.app.component.ComponentException;
import com.elrador.app.component.NativeHandler;
import com.elrador.app.component.SettingsInitializer;
import com.elrador.app.component.ShutdownComponent;
import com.elrador.app.component.ShutdownRequest;
import com.elrador.app.component.SilentUpdate;
import com.elrador.app.component.SpecialStartupHandler;
import com.elrador.app.component.StartupComponent;
import com.elrador.app.component.TestHandler;
import com.elrador.app.component.ThirdParty;
import com.elrador.callbacks.OpenZDriveCallback;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.MiscSettings;
import com.elrador.configuration.UISettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.db.DBServer;
import com.elrador.filesystem.StreamerManager;
import com.elrador.folderwatcher.FolderWatcher;
import com.elrador.io.ThrottleManager;
import com.elrador.notification.NotificationManager;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;
import com.elrador.remote.Authentication;
import com.elrador.server.MainServer;
import com.elrador.server.ShellExtIconOverlayServer;
import com.elrador.server.ShellExtSocketServer;
import com.elrador.sync.PushHandler;
import com.elrador.sync.SyncInfo;
import com.elrador.sync.SyncManager;
import com.elrador.ui.ZumoUI;
import com.elrador.ui.wizard.setup.SetupWizard;
import com.elrador.update.AutoUpdater;
import com.elrador.util.Constants;
import com.elrador.util.Constants.CmdState;
import com.elrador.util.FileUtility;
import com.elrador.util.LogUtil;
import com.elrador.util.SafeRunnable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * Zumo application class that manages components.
 */
public class Application
{
    /**
     * Broadcast through dispatchEvent; only AUTHENTICATED and WIZARD_COMPLETED get extra handling
     * here.
     */
    public enum Event {
        START_COMPLETE,
        DRIVE_MOUNTED,
        DRIVE_UNMOUNTED,
        AUTHENTICATED,
        DEAUTHENTICATED,
        WIZARD_COMPLETED,
        CONNECTED,
        DISCONNECTED
    }

    /**
     * Chosen by command-line flags; FROM_DESKTOP and OPEN_DRIVE are acted on after the additional
     * components start, and the mode is also handed to SpecialStartupHandler.
     */
    public enum StartMode {
        NORMAL,
        UNINSTALL,
        FROM_DESKTOP,
        OPEN_DRIVE
    }

    /**
     * Values from the /u, /p and /noreset flags, handed to TestHandler at startup.
     */
    public class TestOptions {
        private String username;
        private String password;
        private boolean shouldReset;

        public TestOptions() {
            // Reset defaults to true and only /noreset clears it.
            setShouldReset(true);
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public boolean shouldReset() {
            return shouldReset;
        }

        public void setShouldReset(boolean shouldReset) {
            this.shouldReset = shouldReset;
        }
    }

    private StartMode startMode;
    private TestOptions testOptions;
    private static Application instance;
    private static float version = 0.9882f;
    protected static I18n i18n;

    protected static Log log = LogFactory.getLog(Application.class);

    private List<StartupComponent> baseComponents;
    private List<StartupComponent> additionalComponents;
    private List<ShutdownComponent> shutdownComponents;
    private List<EventListener> eventListeners;

    /**
     * Shared across threads by shutdown, isShutdown and isShuttingDown.
     */
    protected static Constants.CmdState shutdown = CmdState.NOT_STARTED;

    /**
     * Main
     *
     * @param args command line arguments
     */
    public static void main( final String[] args )
    {
       // Assigned before start so components can call getInstance during startup, for example to
       // dispatch events.
       instance = new Application(args);
       instance.start();
    }

    public static float getVersion() {
        return version;
    }

    public static Application getInstance() {
        return instance;
    }

    private Application(String[] args) {
        // Process arguments and setup language
        setLanguage();

        startMode = StartMode.NORMAL;
        testOptions = new TestOptions();
        baseComponents = new ArrayList<StartupComponent>();
        additionalComponents = new ArrayList<StartupComponent>();
        shutdownComponents = new ArrayList<ShutdownComponent>();
        eventListeners = new ArrayList<EventListener>();
        // Parsed after the defaults are set, so flags override startMode and testOptions.
        parseStartupArguments(args);
    }

    public void start() {
        // Add Signal handler
        Signal.handle(new Signal("TERM"), new SignalHandler() {
            public void handle(Signal sig) {
                // A TERM signal runs the same guarded shutdown as any other caller.
                log.info("Received TERM signal");
                shutdown();
            }
        });

        // LogUtil comes first in both lists, so it starts before every other component and is also
        // the first one shut down.
        baseComponents.add(LogUtil.getInstance());
        shutdownComponents.add(LogUtil.getInstance());
        baseComponents.add(new SpecialStartupHandler(startMode));
        baseComponents.add(new TestHandler(testOptions));
        baseComponents.add(new SettingsInitializer());
        baseComponents.add(new SilentUpdate());

        baseComponents.add(new NativeHandler());
        baseComponents.add(ZumoUI.getInstance());

        // Base components start synchronously in list order, before the additional components are
        // scheduled.
        startComponents(baseComponents);
        // Runs on its own non-daemon thread with performStartup true, so the start mode's action
        // follows once the additional components are up.
        startAdditionalComponents(false, true);

        log.info("Starting ZumoDrive version: " + getVersion() + ", OS: " + System.getProperty("os.name") + ", OS Version: " + System.getProperty("os.version"));
        // Reached after both start calls return; the additional components may still be starting
        // on their thread.
        ZumoUI.getInstance().mainLoop();
    }

    /**
     * Called from start and again on AUTHENTICATED; runNow runs the work on the caller's thread,
     * otherwise on a new thread.
     */
    public synchronized void startAdditionalComponents(boolean runNow, boolean performStartup) {
        SafeRunnable runnable = new SafeRunnable() {
            @Override
            public void safeRun() {
                // Add additional components -- but only the first time we start the components
                if (additionalComponents.isEmpty())
                {
                    additionalComponents.add(AutoUpdater.getForPlatform());           // auto update support

                    // Core components
                    additionalComponents.add(DBServer.getInstance());
                    additionalComponents.add(new CacheDirMover());
                    additionalComponents.add(DriveMounter.getInstance());             // sets up the virtual filesystem
                    additionalComponents.add(MainServer.getInstance());
                    additionalComponents.add(ThirdParty.getInstance());
                    additionalComponents.add(new AuthenticatedStartup());
                    if (UISettings.getShowWizardOnStartup() && SetupWizard.shouldShow()) {
                        // The wizard is obtained and added through ZumoUI.syncExec, which hands
                        // the work to the UI code.
                        ZumoUI.syncExec(new SafeRunnable() {
                            @Override
                            public void safeRun() {
                                additionalComponents.add(SetupWizard.getWizard());
                            }
                        });
                    }

                    // Folder linking is checked separately for each list, so the watcher is
                    // started and stopped only when the setting is on.
                    if (AppSettings.isFolderLinkingEnabled()) {
                        additionalComponents.add(FolderWatcher.getWatcher());                 // watches linked folders
                    }

                    additionalComponents.add(PushHandler.getHandler());
                    additionalComponents.add(ShellExtSocketServer.getServer());           // Shell Extension socket
                    additionalComponents.add(ShellExtIconOverlayServer.getServer());      // Shell Extension icon overlay socket
                    additionalComponents.add(SyncManager.getInstance());
                    additionalComponents.add(Authentication.getInstance());

                    // Shutdown order - Note: these get shutdown in order they're added.
                    shutdownComponents.add(DBServer.getInstance());
                    shutdownComponents.add(DriveMounter.getInstance());

                    if (AppSettings.isFolderLinkingEnabled()) {
                        shutdownComponents.add(FolderWatcher.getWatcher());
                    }

                    shutdownComponents.add(MainServer.getInstance());
                    shutdownComponents.add(PushHandler.getHandler());
                    shutdownComponents.add(ShellExtSocketServer.getServer());
                    shutdownComponents.add(ShellExtIconOverlayServer.getServer());
                    shutdownComponents.add(SyncManager.getInstance());
                    // A new NativeHandler instance, separate from the one in the base list, is
                    // used for shutdown.
                    shutdownComponents.add(new NativeHandler());
                    shutdownComponents.add(StreamerManager.getInstance());
                    shutdownComponents.add(ZumoUI.getInstance());

                    shutdownComponents.add(ThrottleManager.getInstance());
                }

                // Works on a copy taken under the list's lock, so removeStartupComponent can run
                // at the same time.
                startComponents(additionalComponents);

                // The AUTHENTICATED path passes false, so the desktop or drive action runs only
                // from the initial start.
                if (performStartup) {
                    switch (startMode) {
                        case FROM_DESKTOP:
                            open();
                            break;
                        case OPEN_DRIVE:
                            FileUtility.revealDrive();
                            break;
                    }
                }
            }
        };

        if (runNow) {
            runnable.run();
        }
        else {
            Thread thread = new Thread(runnable);
            // Non-daemon, so the JVM stays alive while the additional components start.
            thread.setDaemon(false);
            thread.start();
        }
    }

    public void shutdown() {
        synchronized (shutdown) {
            // A second caller, such as a TERM signal arriving during a normal exit, returns here
            // without repeating the shutdown.
            if (shutdown != CmdState.NOT_STARTED) {
                // shutdown already happening
                return;
            }

            shutdown = CmdState.IN_PROCESS;
        }

        if (AppSettings.isFolderLinkingEnabled()) {
            try {
                // Refreshes linked folders while the watcher is still running; a failure is logged
                // and shutdown continues.
                FolderWatcher.getWatcher().refreshAll();
            }
            catch (Exception e) {
                log.error("Error while refreshing icons on shutdown.", e);
            }
        }

        log.info("Shutting down ZumoDrive");

        shutdown = CmdState.IN_PROCESS;

        // Components stop in the order they were added; a failure in one is logged and the loop
        // moves on.
        for (ShutdownComponent comp : shutdownComponents) {
            try {
                comp.shutdown();

                // Once the database is down, a ten-second watchdog starts, so the remaining
                // components get at most that long before the JVM halts.
                if (comp.getClass() == DBServer.class) {
                    log.info("DB Successfully shut down");
                    forceTermination(10000);    // make sure we force termination if it takes more than 10 seconds
                }
            }
            catch (ComponentException e) {
                log.error("Error shutting down component ", e);
            }
            catch (Exception e) {
                log.error("Unexpected error shutting down component ", e);
            }
        }

        shutdown = CmdState.DONE;

        log.info("Successfully shut down ZumoDrive");

        // Bring down the whole JVM to make sure we're done.
        Runtime.getRuntime().halt(0);
    }

    /**
     * Sleeps for the given milliseconds and then halts with status 0 whether or not shutdown has
     * finished; the normal halt usually comes first, and then this thread never logs.
     */
    private void forceTermination(final long time) {
        Thread thread = new Thread() {
            public void run() {
                try {Thread.sleep(time);} catch (Exception e) {}

                log.info("Forcefully shut down ZumoDrive");
                Runtime.getRuntime().halt(0);
            }
        };
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    public boolean isShutdown() {
        // True only after every shutdown component has been tried.
        return shutdown == CmdState.DONE;
    }

    public boolean isShuttingDown() {
        // True from the moment shutdown begins, including after it completes.
        return (shutdown == CmdState.DONE || shutdown == CmdState.IN_PROCESS);
    }

    public void restart() {
        NativeHelper.restartApplication();
    }

    /**
     * Shows the setup wizard on the UI thread when not authenticated, otherwise reveals the drive.
     */
    public void open() {
        if (!Authentication.getInstance().isAuthenticated()) {
            ZumoUI.asyncExec(new SafeRunnable() {
                @Override
                public void safeRun() {
                    SetupWizard.getWizard().show();
                }
            });
        }
        else {
            FileUtility.revealDrive();
        }
    }

    public void removeStartupComponent(StartupComponent component) {
        // Uses the same lock as the copy in startComponents; the removal affects the next
        // startComponents run, not one already iterating its copy.
        synchronized (additionalComponents) {
            additionalComponents.remove(component);
        }
    }

    public void addEventListener(EventListener listener) {
        // Listeners are kept in registration order, which is the order dispatchEvent calls them.
        eventListeners.add(listener);
    }

    public void dispatchEvent(Event evt) {
        // Each listener is called in turn; an exception from one is logged and the others still
        // get the event.
        for (EventListener listener : eventListeners) {
            try {
                listener.onApplicationEvent(evt);
            }
            catch (Exception e) {
                log.error("Failed to send event to: " + listener, e);
            }
        }

        switch (evt) {
            case AUTHENTICATED: {
                // After authentication the additional components are started again on a new
                // thread, with no start-mode action.
                startAdditionalComponents(false, false);
                break;
            }

            case WIZARD_COMPLETED: {
                // With another desktop already present, the file-structure notice appears only on
                // the first sync; otherwise a tray-icon hint is shown.
                if (MiscSettings.hasOtherDesktop()) {
                    // Show a message about extracting files if we didn't have any files before
                    if (SyncInfo.getInstance().firstSync()) {
                        String info = i18n.tr("Please wait while we retrieve your file structure, this may take a few minutes.");
                        NotificationManager.notifyUser(i18n.tr("Preparing your files"), info, new OpenZDriveCallback());
                    }
                }
                else {
                    String info = i18n.tr("You can right click this icon to start {0}, change settings, or check the transfer status of your files.", GeneralConfig.getBrandName());
                    // macOS gets wording about the status menu icon instead of right-clicking.
                    if (Platform.isMacOS()) {
                        info = i18n.tr("You can click the status menu icon to open {0}, change settings, or check the transfer status of your files.", GeneralConfig.getBrandName());
                    }
                    NotificationManager.notifyUser(i18n.tr("{0} Tray Icon", GeneralConfig.getBrandName()), info, new OpenZDriveCallback());
                }
                break;
            }
        }
    }

    /**
     * Wraps each component's startup so a failure in one does not stop the rest.
     */
    private void startComponents(List<StartupComponent> components) {
    	List<StartupComponent> copy = null;
        synchronized (components) {
            copy = new ArrayList<StartupComponent>(components);
        }

        for(StartupComponent comp : copy) {
            try {
                comp.startup();
            }
            catch (ShutdownRequest req) {
                // A ShutdownRequest carries a message, which is logged along with the component
                // that raised it.
                log.info("Shutdown requested by " + comp + "with message: " +
                        req.getMessage());

                if (copy == baseComponents) {
                   break;
                }
                shutdown();
            }
            catch (ComponentException e) {
                // Ordinary component failures are only logged, and startup continues with the next
                // component.
                log.error("Component exception", e);
            }
        }
    }

    private void setLanguage() {
        if (UISettings.getLanguage() != null) {
            // The stored language code becomes the default Locale before i18n is created, so
            // translations use it.
            Locale.setDefault(new Locale(UISettings.getLanguage()));
        }
        i18n = I18nFactory.getI18n(Application.class, "com.elrador.i18n.Messages");
    }

    /**
     * Parse command line arguments to determine how application will start.
     *
     * @param args Arguments to main
     */
    private void parseStartupArguments(String[] args)
    {
        // Unknown arguments are ignored, and later mode flags override earlier ones: "/desktop
        // /opendrive" gives OPEN_DRIVE.
        for(int i = 0 ; i < args.length ; i++) {
            // Configure test mode
            if (args[i].equals("/debug")) {
                String hostname =  null;
                // The next argument is taken as the host only if it exists and does not start with
                // "/": "/debug host /desktop" sets host, "/debug /desktop" sets null.
                if (i + 1 < args.length && !args[i+1].startsWith("/")) {
                    hostname = args[++i];
                }
                AppSettings.setDebugHost(hostname);
                AppSettings.setActualComputerName("Elrador");

            } else if (args[i].equals("/desktop") ) {
                startMode = StartMode.FROM_DESKTOP;
            } else if (args[i].equals("/opendrive") ) {
                startMode = StartMode.OPEN_DRIVE;
            } else if (args[i].equals("/uninstall") ) {
                startMode = StartMode.UNINSTALL;
            } else if (args[i].equals("/u") && i+1 < args.length ) {
                // The /u and /p values are read only when a following argument exists; a trailing
                // flag is skipped.
                testOptions.setUsername(args[++i]);
            } else if (args[i].equals("/p") && i+1 < args.length) {
                testOptions.setPassword(args[++i]);
            } else if (args[i].equals("/noreset")) {
                testOptions.setShouldReset(false);
            }
        }
    }
}
