package com.elrador.db;

import com.elrador.configuration.AppSettings;
import com.elrador.folderwatcher.FolderWatcher;
import com.elrador.folderwatcher.LocalServerWatchInfo;
import com.elrador.local.server.LocalServer;
import com.elrador.util.AppUtil;
import com.elrador.util.FileUtility;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class BadVirgaMigrationFix
{

	private static String lswDatName = "oldLocalServerFiles.dat";

	/**
	 * Performs the PreMigration and migration Ops from BadVirgaMigration.
	 */
	public static void handlePreMigrateOps() throws IOException
	{
		// Must run first, because the watch infos are read here. The file written here is what
		// reAddLocalServerWatchInfo restores later.
		persistTablesBeforeDelete();
		LocalServer.handleBadVirgaMigration();
	}

	public static void handleFWMigrationOps()
	{
		// Call only after the folder watcher has rebuilt its db.
		reAddLocalServerWatchInfo();
	}

	/**
	 * Stores Local Server Watch Infos (LocalServer folders) - Right before we
	 * delete them
	 */
	@SuppressWarnings("unchecked")
	private static void persistTablesBeforeDelete() throws IOException
	{
		File oldFile = new File(new File(AppSettings.getDBDirectory()
				.getAbsolutePath(), lswDatName).getAbsolutePath());
		List<LocalServerWatchInfo> lswis = LocalServerWatchInfo.getAllLSWIs();

		// With nothing to keep, no file is written, and the later restore returns at once.
		if (lswis == null || lswis.isEmpty()) { return; }

		DataOutputStream out = null;
		try
		{
			oldFile.getParentFile().mkdirs();
			out = new DataOutputStream(
					new FileOutputStream(oldFile.getAbsolutePath()));
			// The file holds a serialized List<String> of cache paths.
			out.write(serializePaths(lswis));
		}
		finally
		{
			closeStream(out);
		}
	}

	/**
	 * Re-adds the LocalServer Folders - After the migration and folder watcher
	 * has built its db again.
	 */
	@SuppressWarnings("unchecked")
	private static void reAddLocalServerWatchInfo()
	{
		// read long-term storage
		File oldFile = new File(new File(AppSettings.getDBDirectory()
				.getAbsolutePath(), lswDatName).getAbsolutePath());
		if (!oldFile.exists()) { return; }

		BufferedInputStream in = null;
		ByteArrayOutputStream bos = null;
		List<String> paths = null;
		try
		{
			in = new BufferedInputStream(new FileInputStream(oldFile
					.getAbsolutePath()));
			// read it in chunks
			byte[] buffer = new byte[1024 * 10];
			int length = 0;
			bos = new ByteArrayOutputStream();

			// read returns -1 at end of stream. Every chunk read before that is appended.
			while ((length = in.read(buffer)) >= 0)
			{
				bos.write(buffer, 0, length);
			}

			// The cast must match what serializePaths wrote, a List<String>.
			paths = (List<String>) AppUtil.deserialize(bos.toByteArray());
		}
		catch (IOException e)
		{
			// we can quietly die here
		}
		finally
		{
			closeStream(in);
			closeStream(bos);
		}

		// re-add our folders if we've got some
		if (paths != null)
		{
			// The file is deleted after this block whether or not reading worked, so the restore
			// is tried only once.
			for (String curPath : paths)
			{
				File cur = new File(curPath);
				// Paths that can no longer be added are skipped without error.
				if (FolderWatcher.canAddFolderNoThrow(cur, false))
				{
					FolderWatcher.getWatcher().addFolder(cur,
							false);
				}
			}
		}

		// cleanup
		FileUtility.delete(oldFile);
	}

	/**
	 * Simple close stream. Doesn't throw.
	 */
	private static void closeStream(InputStream in)
	{
		try
		{
			if (in != null)
			{
				in.close();
			}
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Simple close stream. Doesn't throw.
	 */
	private static void closeStream(OutputStream out)
	{
		try
		{
			if (out != null)
			{
				out.close();
			}
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Right before we delete the Old tables we dump its contents to file storage so we can reload them into the new one
	 * 
	 * @param lswis tables to dump
	 * @return the serialized list
	 */
	@SuppressWarnings("unchecked")
	private static byte[] serializePaths(List<LocalServerWatchInfo> lswis)
	{
		List<String> strs = new ArrayList<String>();
		for (LocalServerWatchInfo cur : lswis)
		{
			// Only the cache path of each watch info is kept. No other field is restored.
			strs.add(cur.getCachePath());			
		}
		return AppUtil.serialize(strs);
	}
}
