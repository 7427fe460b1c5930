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
import com.elrador.local.server.LocalServer;
import com.elrador.local.server.metadata.video.GSTThumbnailer;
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
import com.elrador.ui.console.CentralConsole;
import com.elrador.ui.wizard.setup.SetupWizard;
import com.elrador.update.AutoUpdater;
import com.elrador.util.Constants.CmdState;
import com.elrador.util.FileUtility;
import com.elrador.util.LogUtil;
import com.elrador.util.SafeRunnable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * Entry point. It starts components in a fixed order, reacts to application events and runs the
 * shutdown sequence.
 */
public class Application implements EventListener {

    /**
     * Ticks every 5,000 ms. A gap over ten ticks (50,000 ms) between runs is treated as a wake
     * from sleep.
     */
    private static final long SLEEP_DETECTOR_FREQUENCY = 5000;

    public enum StartMode { NORMAL,
                            UNINSTALL,
                            FROM_DESKTOP,
                            OPEN_DRIVE };

    private StartMode startMode;
    private TestOptions testOptions;

    private static Application instance;
    private static float version = 1.44f;

    /**
     * @return the client version
     */
    public static float getVersion() {
        return version;
    }

    /**
     * @return the client version, to be used by end users
     */
    public static String getVersionString() {
        return getVersionString(version);
    }


    /**
     * @return returns a client version string
     * Examples:
     * 1.41   --> 1.4.1
     * 1.40   --> 1.4
     * 1.46   --> 1.4.6
     * 2.32   --> 2.3.2
     */
    public static String getVersionString(float version) {
        StringBuilder returnString = new StringBuilder();
        String versionString = Float.toString(version);
        int periods = 0;
        for (int i=0; i < versionString.length(); i++) {
            char currChar = versionString.charAt(i);
            if (currChar == '.') {
                periods++;
            }
            else if (periods == 0) {
                returnString.append(currChar);
            }
            // past the second digit after the period, append rest of string as revision
            else if (!(periods == 1 || periods == 2)) {
                returnString.append('r');
                String rString = versionString.substring(i);
                if (rString.length() > 2) {
                    // programmer error, the string shouldn't be too long
                    throw new NumberFormatException("Revision string is too long in float: " +
                                                    version);
                } else if (rString.length() == 1) {
                    // string is too short, just append a 0, keeps versions straight
                    returnString.append(rString + "0");
                } else if (rString.substring(0,1).equals("0")) {
                    // if the first element is 0, throw it away
                    returnString.append(rString.substring(1));
                } else {
                    returnString.append(rString);
                }
                break;
            }
            else {
                if (!(periods == 2 && currChar == '0')) {
                    // this eliminates a 0 as the third point
                    returnString.append("." + currChar);
                }
                periods++;
            }
        }

        return returnString.toString();
    }

    protected static I18n i18n;

    protected static Log log = LogFactory.getLog("com.elrador.app.Application");

    private List<StartupComponent> baseComponents;
    private List<StartupComponent> additionalComponents;
    private List<ShutdownComponent> shutdownComponents;
    private List<Runnable> shutdownRunnables;

    /**
     * Keeps track of whether or not shutdown has been requested
     */
    protected static CmdState shutdown = CmdState.NOT_STARTED;

    /**
     * The elrador app's main entry point.  You generally should not touch the
     * contents of this method other than to add startup components to the run
     * list
     * 
     * @param args
     */
    public static void main(String[] args) {
      instance = new Application(args);
      instance.start();
    }

    public static Application getInstance() {
      return instance;
    }

    /**
     * The language is set first so i18n is ready for anything below. Registering as a listener
     * before any component starts means AUTHENTICATED events are not missed.
     */
    private Application(String[] args) {

        setLanguage();
        startMode = StartMode.NORMAL;
        testOptions = new TestOptions();

        baseComponents = new ArrayList<StartupComponent>();
        additionalComponents = Collections.synchronizedList(new ArrayList<StartupComponent>());
        shutdownComponents = Collections.synchronizedList(new ArrayList<ShutdownComponent>());
        shutdownRunnables = Collections.synchronizedList(new ArrayList<Runnable>());

        AppEventManager.getManager().addEventListener(this);

        parseStartupArguments(args);
    }

    public void start() {

        // Register a handler that shuts the application down on SIGTERM.
        Signal.handle(new Signal("TERM"), new SignalHandler() {
            public void handle(Signal signal) {
                log.info("Received TERM signal");
                // The handler's thread is a daemon, and the JVM would exit under it once the UI
                // loop ends; a non-daemon thread runs the sequence to its halt.
                Thread shutdownThread = new Thread(new Runnable() {
                    public void run() {
                        Application.this.shutdown();
                    }
                }, "Shutdown");
                shutdownThread.setDaemon(false);
                shutdownThread.start();
            }
        });

        /**
         * This is the order that we run things in.  we don't synchronize the
         * components lists because everything here gets run on this thread,
         * adding to them after the fact isn't allowed.  If you need to add
         * components later, add them to the "additionalComponents" list below
         */
        baseComponents.add(new TestHandler(testOptions));

        baseComponents.add(LogUtil.getInstance());
        baseComponents.add(AppEventManager.getManager());
        
        baseComponents.add(MainServer.getInstance());
        baseComponents.add(DBServer.getInstance());

        baseComponents.add(new SpecialStartupHandler(startMode));

        // load up our app settings
        baseComponents.add(new SettingsInitializer());

        // This setting is read while the list is built, before any component in it, including
        // SettingsInitializer, has started.
        if (AppSettings.getAutoUpdateEnabled()) {
          baseComponents.add(new SilentUpdate());
        }

        baseComponents.add(new NativeHandler());

        baseComponents.add(ZumoUI.getInstance());
        
        if (AppSettings.isVirgaApp()) {
          baseComponents.add(GSTThumbnailer.getInstance());        	
        }
        
        /**
         * run all of the base startup components without a separate thread.
         */
        startComponents(baseComponents);
        // Builds and starts the additional components on a separate non-daemon thread. After that
        // it performs the start-mode action.
        startAdditionalComponents(false, true);
        
        log.info("Starting " + GeneralConfig.getApp() + " version: " + getVersionString() +
                 ", OS: " + System.getProperty("os.name") +
                 ", OS Version: " + System.getProperty("os.version"));
        
        // a long gap between two runs means the machine was asleep
        RunnableManager.getInstance().registerRunnable(new SafeRunnable() {
          // -1 means no run yet, so the first tick never reports a wake.
          private long last = -1;

          public void safeRun()
          {
            // Guards last against overlapping runs of this task.
            synchronized (this) {
              long now = System.currentTimeMillis();

              try {
                if ((last > 0) && ((now - last) > (SLEEP_DETECTOR_FREQUENCY * 10))) {
                  AppEventManager.getManager().dispatchEvent(AppEventManager.Event.WAKE_FROM_SLEEP);
                }
              } finally {
                // last is updated even if dispatching throws, so one wake is not reported
                // repeatedly.
                last = now;
              }
            }
          }
        }, SLEEP_DETECTOR_FREQUENCY);

        // go into main loop.
        ZumoUI.getInstance().mainLoop();
    }

    /**
     * Starts the additional components, either immediately on the calling
     * thread ("runNow") or on a separate thread.
     * @param runNow true means we're going to block until all these are run,
     * false means they get started in a separate thread
     * @param performStartup true means that, after starting the components,
     * the action requested by the start mode (opening the app or revealing the
     * drive) is also performed; false means only the components are started.
     */
    public synchronized void startAdditionalComponents(boolean runNow, final boolean performStartup) {
        Runnable startRunnable = new SafeRunnable() {
            public void safeRun() {
                if (additionalComponents.isEmpty()) {
                    additionalComponents.add(Authentication.getInstance());

                    if (AppSettings.getAutoUpdateEnabled()) {
                        additionalComponents.add(AutoUpdater.getForPlatform());
                    }
                    additionalComponents.add(new CacheDirMover());

                    // Add the drive mounter, we need it on shutdown too
                    if (!AppSettings.isVirgaApp()) {
                        additionalComponents.add(DriveMounter.getInstance());                    	
                    }

                    additionalComponents.add(ThirdParty.getInstance());
                    // AuthenticatedStartup should come after Authentication above
                    additionalComponents.add(new AuthenticatedStartup());

                    if (UISettings.getShowWizardOnStartup() && SetupWizard.shouldShow()) {
                        ZumoUI.syncExec(new SafeRunnable() {
                            public void safeRun() {
                                additionalComponents.add(SetupWizard.getWizard());
                            }
                        });
                    }
                    // the folder watcher needs to come before PushHandler
                    if (AppSettings.isFolderLinkingEnabled() || AppSettings.getLocalServerEnabled()) {
                        additionalComponents.add(FolderWatcher.getWatcher());
                    }
                    additionalComponents.add(PushHandler.getHandler());
                    additionalComponents.add(SyncManager.getInstance());

                    if (!AppSettings.isVirgaApp()) {
                        additionalComponents.add(ShellExtSocketServer.getServer());
                        additionalComponents.add(ShellExtIconOverlayServer.getServer());
                        additionalComponents.add(ThrottleManager.getInstance());                    	
                    } else if (AppSettings.getLocalServerEnabled()){
                        additionalComponents.add(LocalServer.getInstance());
                    }

                    // Shutdown runs in this list order. The drive mounter stops before the
                    // database, and everything after DBServer has 30 seconds before the process is
                    // halted.
                    if (!AppSettings.isVirgaApp()) {
                        shutdownComponents.add(DriveMounter.getInstance());
                    }

                    shutdownComponents.add(DBServer.getInstance());

                    if (AppSettings.isFolderLinkingEnabled() || AppSettings.getLocalServerEnabled()) {
                        shutdownComponents.add(FolderWatcher.getWatcher());
                    }
                    shutdownComponents.add(PushHandler.getHandler());
                    shutdownComponents.add(SyncManager.getInstance());

                    if (!AppSettings.isVirgaApp()) {
                        shutdownComponents.add(ThrottleManager.getInstance());
                        shutdownComponents.add(ShellExtSocketServer.getServer());
                        shutdownComponents.add(ShellExtIconOverlayServer.getServer());
                    }
                    // A separate NativeHandler instance from the one started in the base list.
                    shutdownComponents.add(new NativeHandler());

                    shutdownComponents.add(StreamerManager.getInstance());
                    shutdownComponents.add(ZumoUI.getInstance());
                    shutdownComponents.add(MainServer.getInstance());
                    if (AppSettings.isVirgaApp()) {
                        shutdownComponents.add(GSTThumbnailer.getInstance());                    	
                    }
                    
                    if (AppSettings.isVirgaApp() && AppSettings.getLocalServerEnabled()) {
                        shutdownComponents.add(LocalServer.getInstance());
                    }
                }

                // this blocks until everything is started
                startComponents(additionalComponents);

                if (performStartup) {
                    switch (startMode) {
                        case FROM_DESKTOP:
                            open();
                            break;
                        case OPEN_DRIVE:
                            FileUtility.revealDrive();
                            break;
                        default:
                            // do nothing if not started with a flag
                            break;
                    };
                }
            }
        };

        // runNow blocks the caller until every component has started. Otherwise a non-daemon
        // thread keeps the JVM alive until startup finishes.
        if (runNow) {
            startRunnable.run();
        }
        else {
            Thread startThread = new Thread(startRunnable);
            startThread.setDaemon(false);
            startThread.start();
        }
    }

    public void addShutdownRunnable(Runnable r) {
        shutdownRunnables.add(r);
    }

    /**
     * Only the first caller runs the sequence; later calls return at once. A completed sequence
     * ends in Runtime.halt, so JVM shutdown hooks do not run and the method does not return.
     */
    public void shutdown() {
        synchronized(shutdown) {
            if (shutdown != CmdState.NOT_STARTED)
                return;
            shutdown = CmdState.IN_PROCESS;
        }

        // Before anything else, refresh our icons so that we don't have stale icons lying around
        if (AppSettings.isFolderLinkingEnabled() || AppSettings.getLocalServerEnabled()) {
            try {
              FolderWatcher.getWatcher().refreshAll();
            } catch (Exception ex) {
              log.error("Error while refreshing icons on shutdown.", ex);
            }
        }

        log.info("Shutting down " + GeneralConfig.getBrandName());

        shutdown = CmdState.IN_PROCESS;

        // Runnables run before any component, and anything they throw is ignored.
        for (Runnable r : shutdownRunnables) {
            try {
                r.run();
            }
            catch (Throwable t) {
                // don't care
            }
        }

        for (ShutdownComponent component : shutdownComponents) {
        	//TODO make sure we dont have any components that have a poorly behaved shutdown method
            try {
                component.shutdown();
                // Matches DBServer exactly, not subclasses.
                if (component.getClass() == DBServer.class) {
                  log.info("DB Successfully shut down");
                  // Schedule a full termination in case the DB did not exit
                  forceTermination();
                }
            }
            catch (ComponentException ce) {
                log.error("Error shutting down component ", ce);
            }
            catch (Exception ae) {
                log.error("Unexpected error shutting down component ", ae);
            }
        }

        shutdown = CmdState.DONE;
        log.info("Successfully shut down " + GeneralConfig.getBrandName());
        // halt skips shutdown hooks, unlike System.exit.
        Runtime.getRuntime().halt(0);
    }

    /**
     * Halts the process after 30 seconds, dumping all thread stacks first.
     */
    private void forceTermination() {
      // Waits 30,000 ms, logs every thread's stack, then halts even if shutdown is still running.
      new Thread() {
        public void run() {
          try {
            Thread.sleep(30000);
          } catch (Exception ex) {
            //dont care
          }
          log.warn("Forcefully shut down " + GeneralConfig.getBrandName());
          // Dump the stacktrace, help debugging.
          for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            log.info(entry.getKey().getName() + " Stacktrace:\n\tat " + StringUtils.join(entry.getValue(), "\n\tat "));
          }
          Runtime.getRuntime().halt(0);
        }
      }.start();
    }

    public boolean isShutdown() {
        return shutdown == CmdState.DONE;
    }

    public boolean isShuttingDown() {
        return (shutdown == CmdState.DONE || shutdown == CmdState.IN_PROCESS);
    }

    public void restart()
    {
    	NativeHelper.restartApplication();
    }

    /**
     * Shows the setup wizard if not authenticated, the manage page of the
     * console for the Virga app, and otherwise reveals the drive.
     */
    public void open() {
        if (!Authentication.getInstance().isAuthenticated()) {
          ZumoUI.asyncExec(new SafeRunnable() {
            public void safeRun() {
              SetupWizard.getWizard().show();
            }
          });
        } else if (AppSettings.isVirgaApp()) {
          // display the manage page
          ZumoUI.asyncExec(new SafeRunnable() {
            public void safeRun() {
              ZumoUI.getInstance().getConsole().openTo(CentralConsole.Page.Manage);
            }
          });          
        } else {
          FileUtility.revealDrive();
        }
    }

    /**
     * Removes a startup component.  This is primarily meant as a means for a
     * component which is not starting properly to remove itself to prevent a
     * second attempt by the application to restart it.
     * @param component the StartupComponent to remove
     */
    public void removeStartupComponent(StartupComponent component) {
        // startComponents copies the list under this same lock, so a removal affects only later
        // start passes.
        synchronized(additionalComponents) {
            additionalComponents.remove(component);
        }
    }

    public void onApplicationEvent(AppEventManager.Event event) {
        switch(event) {
            
            case AUTHENTICATED:
                // Starts components in the background without repeating the start-mode action.
                startAdditionalComponents(false, false);
                break;

            case WIZARD_COMPLETED:
                if (AppSettings.isVirgaApp()) {
                  break;
                }
                if (MiscSettings.hasOtherDesktop()) {
                    if (SyncInfo.getInstance().firstSync()) {
                        String description = i18n.tr("Please wait while we retrieve your file structure, this may take a few minutes.");
                        NotificationManager.notifyUser(i18n.tr("Preparing your files"),
                                                       description,
                                                       new OpenZDriveCallback());
                    }
                } else {
                    String description = i18n.tr("You can right click this icon to start {0}, change settings, or check the transfer status of your files.", GeneralConfig.getBrandName());
                    if (Platform.isMacOS()) {
                        description = i18n.tr("You can click the status menu icon to open {0}, change settings, or check the transfer status of your files.", GeneralConfig.getBrandName());
                    }
                    NotificationManager.notifyUser(i18n.tr("{0} Tray Icon", GeneralConfig.getBrandName()),
                                                   description,
                                                   new OpenZDriveCallback());
                }
                break;
                
            default:
                // don't care
                break;
                
        }
    }

    /**
     * The list is copied under its lock, so it can change while components start. A
     * ComponentException is logged and the next component still starts.
     */
    private void startComponents(List<StartupComponent> starters) {

        List<StartupComponent> toStart = null;
        synchronized(starters) {
            toStart = new ArrayList<StartupComponent>(starters);
        }

        for (StartupComponent component : toStart) {
            try {
                component.startup();
            }
            catch (ShutdownRequest sr) {
                log.info("Shutdown requested by " + component + "with message: "
                         + sr.getMessage());
                if (toStart == baseComponents) {
                    return;
                }
                // This halts the process unless a shutdown is already under way; in that case it
                // returns and the remaining components still start.
                shutdown();
            }
            catch (ComponentException ce) {
                log.error("Component exception", ce);
            }
        }

    }

    private void setLanguage() {

        if (UISettings.getLanguage() != null) {
            // The default locale must be set before I18nFactory.getI18n so the translations match
            // it.
            Locale.setDefault(new Locale(UISettings.getLanguage()));
        }
        i18n = I18nFactory.getI18n(Application.class, "com.elrador.i18n.Messages");

    }

    /**
     * Unknown arguments are ignored, and a later start-mode flag overrides an earlier one. /debug
     * takes the next argument as host only if it does not start with "/". For example, "/debug
     * /desktop" leaves the host null and still applies /desktop. /relay exits with status 0 when
     * no host follows. /u and /p take the next argument whatever it starts with and are ignored
     * when given last.
     */
    private void parseStartupArguments(String[] args) {

        assert(startMode != null);
        assert(args != null);

        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("/debug")) {
                String debugHost = null;
                if ((i + 1 < args.length) && (!args[i + 1].startsWith("/"))) {
                    debugHost = args[++i];
                }
                AppSettings.setDebugHost(debugHost);
            } else if (args[i].equals("/relay")) {
                String relayHost = null;
                if ((i + 1 < args.length) && (!args[i + 1].startsWith("/"))) {
                    relayHost = args[++i];
                } else {
                    System.out.println("Need to pass in a valid realy host after /relay flag");
                    System.exit(0);
                }
                AppSettings.setRelayHost(relayHost);
            } else if (args[i].equals("/debugger")) {
                AppSettings.setRunningDebugger(true);
            } else if (args[i].equals("/desktop")) {
                startMode = StartMode.FROM_DESKTOP;
            } else if (args[i].equals("/opendrive")) {
                startMode = StartMode.OPEN_DRIVE;
            } else if (args[i].equals("/uninstall")) {
                startMode = StartMode.UNINSTALL;
            } else if (args[i].equals("/u") && (i + 1 < args.length)) {
                testOptions.setUsername(args[++i]);
            } else if (args[i].equals("/p") && (i + 1 < args.length)) {
                testOptions.setPassword(args[++i]);
            } else if (args[i].equals("/noreset")) {
                testOptions.setShouldReset(false);
            }
        }
    }

    /**
     * Credentials and reset flag from /u, /p and /noreset. shouldReset is true unless /noreset is
     * given.
     */
    public class TestOptions
    {
        private String username;
        private String password;
        private boolean shouldReset;

        public TestOptions()
        {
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

        public boolean shouldReset()
        {
            return shouldReset;
        }

        public void setShouldReset(boolean shouldReset)
        {
            this.shouldReset = shouldReset;
        }
    }
}
