/*
 * Sets up two java.util.logging loggers that each write to a rotating set of files in the config
 * directory, and later gzips and uploads the recent files. startup configures both loggers; each
 * setup clears the logger's old handlers through getLogger, then attaches a FileHandler from
 * getHandler that uses the pattern prefix%g.log with MAX_LOGS generations. sendLogsToServer
 * rebuilds the same prefix0.log to prefix4.log names, so its loops and getHandler's pattern must
 * stay in step. Both loggers live in the global LogManager by name, which is why
 * changeLogLevelServer and getFSLogLevel reach them without holding a reference.
 */
package com.elrador.util;

import com.elrador.app.component.ComponentException;
import com.elrador.app.component.StartupComponent;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.remote.ServerAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

public class LogUtil implements StartupComponent {
	
	/**
	 * The constant's name() is sent as the upload's type label in sendLogsToServer.
	 */
	public static enum LogType { SERVER_PULL, CRASH, CLIENT_PUSH };
	
	/**
	 * Rotated generations per logger, and also the loop bound used to find the files to upload.
	 */
	public static final int MAX_LOGS = 5;
    /**
     * Bytes per file before FileHandler rolls to the next generation, so this logger keeps at most
     * 5 x 2 MB = 10 MB on disk.
     */
    protected static final int DEFAULT_MAX_SIZE = 2 * 1024 * 1024; // 2 MB
    /**
     * Default log files are named this prefix followed by 0 to 4 and ".log", in the config
     * directory.
     */
    protected static final String DEFAULT_LOG_PREFIX = GeneralConfig.getName();
    /**
     * Parent logger for every logger whose name starts with "com.", so records from those loggers
     * reach this handler unless they turn off parent handlers.
     */
    protected static final String DEFAULT_NAME = "com";

    protected static final int FS_MAX_SIZE = 2 * 1024 * 1024; // 2 MB
    protected static final String FS_LOG_PREFIX = "zfs";
    protected static final String FS_NAME = "com.elrador.util.FSLogger";
    
    private static LogUtil instance = null;
    
    /**
     * Creates the shared instance on first call and returns it on every later call.
     */
    public static LogUtil getInstance() {
    	if (instance == null) {
    		instance = new LogUtil();
    	}
    	return instance;
    }
    
	@Override
    public void startup() throws ComponentException{
		initializeFSLogger();
        initializeDefaultLogger();
    }
	
    /**
     * Uploads each log of both sets changed within the last `seconds` seconds. For seconds = 3600,
     * earliest is now minus 3,600,000 ms, and only files with a later modification time are sent.
     */
    public void sendLogsToServer(long seconds, LogType logType) {
    	List<File> files = new ArrayList<File>(5);
    	// seconds is a long, so the product is computed in long arithmetic.
    	long earliest = System.currentTimeMillis() - (1000 * seconds);
    	
    	// First get the regular log files
    	for (int i = 0; i < MAX_LOGS; i++) {
    		File logtemp = new File(AppSettings.getConfigDirectory(), DEFAULT_LOG_PREFIX + i + ".log");
    		if (logtemp.exists() && logtemp.lastModified() > earliest) {
    			files.add(logtemp);
    		}
    	}
    	
    	// Now get the FS log files
    	for (int i = 0; i < MAX_LOGS; i++) {
    		File fstemp = new File(AppSettings.getConfigDirectory(), FS_LOG_PREFIX + i + ".log");
    		if (fstemp.exists() && fstemp.lastModified() > earliest) {
    			files.add(fstemp);
    		}
    	}
    	
    	// Gzip and send those files
    	try {
	    	for (File f : files) {
	    		// A temp gzip copy is made per log and deleted in the finally block whether or not
	    		// the push succeeds.
	    		File gz = File.createTempFile("zumolog", "gz");
	    		FileInputStream in = null;
	    		FileOutputStream fos = null;
	    		OutputStream out = null;
	    		try {
	    			in = new FileInputStream(f);
	    			fos = new FileOutputStream(gz);
	    			out = new GZIPOutputStream(fos);
	    			byte[] buf = new byte[1024];
	    			int len;
	    			while ((len = in.read(buf)) > 0) {
	    				out.write(buf, 0, len);
	    			}
	    			in.close();
	    			// Closing the gzip stream before pushLog writes the gzip trailer, so the
	    			// uploaded file is complete; the quiet closes below cover the failure paths.
	    			out.close();
	    			ServerAPI.getInstance().pushLog(gz, logType.name());
	    		} finally {
	    			IOUtils.closeQuietly(in);
	    			IOUtils.closeQuietly(out);
	    			IOUtils.closeQuietly(fos);
	    			gz.delete();
	    		}
	    	}
    	} catch (IOException ioe) {
    		// If the zipping fails, then can't do anything
    	}
    }
    
    /**
     * Returns null when no level was set explicitly on this logger, for example if its handler
     * could not be created at startup.
     */
    public Level getFSLogLevel() {
    	return Logger.getLogger(FS_NAME).getLevel();
    }
    
    /**
     * Level.parse accepts names such as "FINE" or numbers such as "500". Input it rejects is
     * ignored and both levels stay unchanged; otherwise both loggers get the same level.
     */
    public void changeLogLevelServer(String level) {
    	Level l;
    	try {
    		l = Level.parse(level);
    	} catch (IllegalArgumentException iae) {
    		return;
    	}
    	if (l == null) {
    		return;
    	}
    	Logger log = Logger.getLogger(DEFAULT_NAME);
    	log.setLevel(l);
    	log = Logger.getLogger(FS_NAME);
    	log.setLevel(l);
    }

    /**
     * If no handler can be made, this returns with the old handlers already removed and the parent
     * handlers still in use.
     */
    protected void initializeDefaultLogger() {
        Logger logger = getLogger(DEFAULT_NAME);
        FileHandler handler = getHandler(DEFAULT_LOG_PREFIX, DEFAULT_MAX_SIZE);
        if (handler == null) {
            return;
        }
        handler.setFormatter(new LogFormatter());
        logger.setLevel(Level.INFO);
        if (AppSettings.isRunningDebugger()) {
            // The debugger case overrides the INFO level set just above.
            logger.setLevel(Level.FINE);
        }
        logger.addHandler(handler);
        // Keeps records from also reaching the root logger's handlers.
        logger.setUseParentHandlers(false);
    }

    protected void initializeFSLogger() {
        Logger logger = getLogger(FS_NAME);
        FileHandler handler = getHandler(FS_LOG_PREFIX, FS_MAX_SIZE);
        if (handler == null) {
            return;
        }
        handler.setFormatter(new SimpleLogFormatter());
        logger.setLevel(Level.INFO);
        logger.addHandler(handler);
        // Besides the root, this also cuts off the "com" logger, which is an ancestor of this
        // name, so records logged here appear only in this logger's own files.
        logger.setUseParentHandlers(false);
    }

    /**
     * Removing existing handlers means a second initialization replaces the file handler instead
     * of adding a duplicate.
     */
    protected Logger getLogger(String loggerName) {
        Logger logger = Logger.getLogger(loggerName);
        Handler[] handlers = logger.getHandlers();
        for (Handler handler : handlers) {
            logger.removeHandler(handler);
        }
        return logger;
    }

    protected FileHandler getHandler(String name, int maxSize) {
        AppSettings.getConfigDirectory().mkdirs();
        // FileHandler replaces %g with the generation number 0 to MAX_LOGS-1.
        File logFile = new File(AppSettings.getConfigDirectory(), name+ "%g" + ".log");
        FileHandler handler = null;
        try {
            // Append mode keeps existing log content across restarts. On failure this returns null
            // and the caller skips the setup.
            handler = new FileHandler(logFile.getAbsolutePath(), maxSize, MAX_LOGS, true);
        } catch (SecurityException se) {
            System.err.println("Cannot obtain permission to log");
        } catch (IOException ioe) {
            System.err.println("Could not write to log file: " + logFile.getAbsolutePath());
        }
        return handler;
    }
            
    /**
     * Builds a text dump of the thread's stack, one frame per CRLF-ended line, and ends it with
     * how many milliseconds getStackTrace took.
     */
    public static String printStack(Thread thread) {
        StringBuilder sb = new StringBuilder();
        long start = System.currentTimeMillis();
        StackTraceElement[] stackTrace = thread.getStackTrace();
        long diff = System.currentTimeMillis() - start;
        sb.append("Thread name is " + thread.getName() + "\r\n");
        if (stackTrace == null) {
            sb.append("No stackTrack for thread.\r\n");
        } else {
            for (StackTraceElement ste : stackTrace) {
                sb.append(ste.toString() + "\r\n");
            }
        }
        sb.append("Took " + diff + " [ms]");
        return sb.toString();
    }

}
