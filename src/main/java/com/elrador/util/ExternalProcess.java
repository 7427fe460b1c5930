package com.elrador.util;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wrapper class that provides a unified way to work with a process. This
 * abstracts away differences between yajsw and Runtime.exec().
 * 
 */
public class ExternalProcess
{
	/** The process handle if we spawn a process using Process.exec(...) */
	private final Process process;

	/** The process handle if we spawn a process using yajsw */
	private final org.rzo.yajsw.os.Process yajswProcess;

	/** Whether we have handled destroy. Only destroy once */
	private boolean destroyed;
	
	// timeout in milliseconds before a hard kill, and the exit code used for it
	private static final int KILL_TIMEOUT = 1000;
	private static final int KILL_CODE = 999;

	/**
	 * Create an ExternalProcess which wraps a Process
	 * 
	 * @param process
	 *            Process to wrap
	 */
	public ExternalProcess(Process process)
	{
		this(null, process);
	}

	/**
	 * Create an ExternalProcess which wraps a yajsw process
	 * 
	 * @param process
	 *            yajsw process to wrap
	 */
	public ExternalProcess(org.rzo.yajsw.os.Process process)
	{
		this(process, null);
	}

	/**
	 * Create a process object, intended for internal use only
	 * 
	 * @param myProcess
	 *            null or yajsw process
	 * @param process
	 *            null or Process object
	 */
	private ExternalProcess(org.rzo.yajsw.os.Process myProcess,
			Process process)
	{
		// Exactly one handle is non-null. Every method checks process first and otherwise uses
		// yajswProcess, so a null argument to a public constructor leads to a NullPointerException
		// on first use.
		this.process = process;
		this.yajswProcess = myProcess;
		this.destroyed = false;
	}

	/**
	 * Get input stream for process
	 * 
	 * @return the input stream for this process
	 */
	public InputStream getInputStream()
	{
		if (process != null)
			return process.getInputStream();
		else
			return yajswProcess.getInputStream();
	}

	/**
	 * Get error stream for process
	 * 
	 * @return the error stream for this process
	 */
	public InputStream getErrorStream()
	{
		if (process != null)
			return process.getErrorStream();
		else
			return yajswProcess.getErrorStream();
	}

	/**
	 * Get stream for application to write to
	 * 
	 * @return stream to write to process
	 */
	public OutputStream getOutputStream()
	{
		if (process != null)
			return process.getOutputStream();
		else
			return yajswProcess.getOutputStream();
	}

	/**
	 * Wait for this process to terminate and get exit code
	 * 
	 * @return the exit code
	 * @throws InterruptedException
	 *             if the current thread is interrupted while waiting
	 */
	public int waitFor() throws InterruptedException
	{
		if (process != null)
			return process.waitFor();
		else
		{
			// yajsw's waitFor yields no code, so the exit code is read once waiting ends.
			yajswProcess.waitFor();
			return yajswProcess.getExitCode();
		}
	}

	/**
	 * Return the exit value of this process
	 * 
	 * @return the exit value
	 * @throws IllegalThreadStateException
	 *             if this process is still running
	 */
	public int exitValue()
	{
		// On the yajsw path nothing is thrown while running; the negative code that isRunning
		// tests for is returned instead.
		if (process != null)
			return process.exitValue();
		else
			return yajswProcess.getExitCode();
	}

	/**
	 * Process offers no direct liveness query here, so exitValue throwing means still running. For
	 * yajsw, a negative exit code means still running.
	 */
	public boolean isRunning()
	{
		if (process != null)
		{
			try
			{
				process.exitValue();
				return false;
			}
			catch (IllegalThreadStateException e)
			{
				return true;
			}
		}
		else
			return yajswProcess.getExitCode() < 0;
	}

	/**
	 * Kills the running process. If it's a fork, will attempt to send kill signal
	 */
	public synchronized void destroy()
	{
		// synchronized plus the flag make cleanup run once. If stop throws, destroy still runs,
		// but the exception propagates before the flag is set, so a later call tries again.
		if (destroyed)
			return;
		if (process != null)
		{
			process.destroy();
		}
		else
		{
		    // 1st step try
		    try
		    {
    			// one second timeout and then hard kill. Hard kill exit code is 999
    			yajswProcess.stop(KILL_TIMEOUT, KILL_CODE);
		    }
		    finally
		    {
		        // this clears - must do regardless
		        yajswProcess.destroy();
		    }
		}
		destroyed = true;
	}
}
