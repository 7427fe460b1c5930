/*
 * Writes debug-only journal records of file-system calls through one commons-logging Log, so every
 * public method returns at once unless AppSettings.isDebugMode() is true; the check runs on each
 * call, so changing the debug setting at runtime starts or stops journaling. Each journal overload
 * starts a record with getNewBuffer, appends optional field lines through the safePrint helpers,
 * then emits the whole record as one info message. Fields are written as name::value and lines are
 * separated by CRLF. The lazily created shared instance and its single date formatter are the only
 * state.
 */
package com.elrador.util;

import com.elrador.configuration.AppSettings;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.FileSystemCallback.FsStatus;
import com.elrador.filesystem.FileSystemCallback.OP;

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 *  a utility class to log requests for FileSystemCalls
 *  NOTE: this should always depend on the global debug setting
 *        when it is changed during runtime this will control journaling
 */
public class FSLogger
{
	private static Log log = LogFactory.getLog("com.elrador.util.FSLogger");
	
	/**
	 * Shared instance handed out by getLog(); the constructor is private, so callers always go
	 * through it.
	 */
	private static FSLogger logger;
	
	private static String fieldSeperator = "::";
	
	private static String newLine = "\r\n";
	
	private FSLogger(){};	

	/**
	 * One formatter shared by every caller of the shared instance, which is why getNewBuffer locks
	 * it while formatting.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");

	
	/**
	 * gets an instance to this object
	 * 
	 * @return instance method
	 */
	public static FSLogger getLog()
	{
		if (logger == null)
		{
			logger = new FSLogger();
		}
		return logger;
	}
	
	public void journal(RemoteFile file, OP op, boolean fromServer)
	{
		// Passing null as the second file makes the two-file overload write only this file's
		// fields, since safePrintFile skips null.
		journal(file, null, op, FsStatus.NONE, fromServer);
	}
	
	public void journal(String file, Object additional, OP op, boolean fromServer)
	{
		// The null map leaves out the response line and FsStatus.NONE leaves out the status line.
		journal(file, additional, op, (Map)null, FsStatus.NONE, fromServer);
	}

	public void journal(String file, OP op, Map<String, Object> responses, FsStatus status, boolean fromServer)
	{
		journal(file, null, op, responses, status, fromServer);
	}
	
	public void journal(String file, Object additional, OP op, Map<String, Object> responses, FsStatus status, boolean fromServer)
	{
		if (!AppSettings.isDebugMode())
			return;
		
		// Line order is time, op, fromServer, then file, additional, status and response, each
		// present only when non-null or not NONE.
		StringBuffer sb = getNewBuffer(op, fromServer);
		safePrintObject(sb, file, "file");
		safePrintObject(sb, additional, "additional");
		safePrintStatus(sb, status);
		safePrintObject(sb, responses, "response");

		log.info(sb.toString());
	}
	
	public void journal(RemoteFile file, OP op, FsStatus status, boolean fromServer)
	{
		journal(file, null, op, status, fromServer);
	}
	
	public void journal(RemoteFile from, RemoteFile to, OP op, FsStatus status, boolean fromServer)
	{
		if (!AppSettings.isDebugMode())
			return;
		
		StringBuffer sb = getNewBuffer(op, fromServer);
		
		safePrintFile(sb, from);
		safePrintFile(sb, to);
		safePrintStatus(sb, status);

		log.info(sb.toString());
	}

	public void journal(RemoteFile file, String handle, long position, long size, OP op, boolean fromServer)
	{
		if (!AppSettings.isDebugMode())
			return;
		
		StringBuffer sb = getNewBuffer(op, fromServer);
		safePrintFile(sb, file);
		// The handle values share one line, for example
		// handle::h1::virtualPosition::0::bytesRequested::4096.
		sb.append(newLine);
		sb.append("handle");
		sb.append(fieldSeperator);
		sb.append(handle);
		sb.append(fieldSeperator);
		sb.append("virtualPosition");
		sb.append(fieldSeperator);
		sb.append(position);
		sb.append(fieldSeperator);
		sb.append("bytesRequested");
		sb.append(fieldSeperator);
		sb.append(size);

		log.info(sb.toString());
	}

	public void journal(RemoteFile file, String handle, long virtualPosition, long position, BufferInfo info, OP op, boolean fromServer)
	{
		if (!AppSettings.isDebugMode())
			return;

		StringBuffer sb = getNewBuffer(op, fromServer);
		
		safePrintFile(sb, file);
		sb.append(newLine);
		sb.append("handle");
		sb.append(fieldSeperator);
		sb.append(handle);
		sb.append(fieldSeperator);
		sb.append("virtualPosition");
		sb.append(fieldSeperator);
		sb.append(virtualPosition);		
		sb.append(fieldSeperator);
		sb.append("realPosition");
		sb.append(fieldSeperator);
		sb.append(position);
		sb.append(fieldSeperator);
		sb.append("bytesReturned");
		sb.append(fieldSeperator);
		// info is dereferenced here and below, so callers must pass a non-null BufferInfo.
		sb.append(info.getSize());
		sb.append(newLine);
		
		// if we're in verbose mode and data has been read, append
		if (LogUtil.getInstance().getFSLogLevel() == Level.FINE && info.hasData())
		{
			// This second line break follows the one above, which leaves a blank line before the
			// data field.
			sb.append(newLine);
			sb.append("data");
			sb.append(fieldSeperator);
			sb.append(info.encodeBuffer());
		}
		
		log.info(sb.toString());
	}

	public void info(String line)
	{
		if (!AppSettings.isDebugMode())
			return;
		log.info(line);
	}

	public void error(String line)
	{
		if (!AppSettings.isDebugMode())
			return;
		log.error(line);
	}

	
	public void error(String line, Exception e)
	{
		if (!AppSettings.isDebugMode())
			return;
		log.error(line, e);
	}

	
	protected void safePrintFile(StringBuffer sb, RemoteFile file)
	{
		if (file != null)
		{
			sb.append(newLine);
			sb.append("file");
			sb.append(fieldSeperator);
			sb.append(file.getRemotePath());
			sb.append(fieldSeperator);
			sb.append("size");
			sb.append(fieldSeperator);
			sb.append(file.getLocalSize());
			sb.append(fieldSeperator);
			sb.append("remoteId");
			sb.append(fieldSeperator);
			sb.append(file.getRemoteId());
		}
	}
	
	protected void safePrintObject(StringBuffer sb, Object o, String name)
	{
		if (o != null)
		{
			sb.append(newLine);
			sb.append(name);
			sb.append(fieldSeperator);
			sb.append(o);
		}
	}
	
	protected void safePrintStatus(StringBuffer sb, FsStatus status)
	{
		// NONE marks the absence of a status, so no status line is written for it.
		if (status != FsStatus.NONE)
		{
			sb.append(newLine);
			sb.append("status");
			sb.append(fieldSeperator);
			sb.append(status.getStatus());
		}
	}

	
	private StringBuffer getNewBuffer(OP op, boolean fromServer)
	{
		StringBuffer sb = new StringBuffer();

		sb.append(newLine);
		sb.append("time");
		sb.append(fieldSeperator);
		// SimpleDateFormat keeps mutable state while formatting, so concurrent journal calls must
		// not use it at the same time.
		synchronized (dateFormat)
		{
			sb.append(dateFormat.format(System.currentTimeMillis()));
		}
		sb.append(newLine);
		sb.append("op");
		sb.append(fieldSeperator);
		sb.append(op);
		sb.append(newLine);
		sb.append("fromServer");
		sb.append(fieldSeperator);
		sb.append(fromServer);

		return sb;
	}
}
