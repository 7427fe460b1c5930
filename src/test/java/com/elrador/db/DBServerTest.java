/*
 * Runs the tests against the one DBServer instance, started once for the class over a fresh home
 * and shut down after it, so every test shares the same database file and rows. Each test uses its
 * own keys ("crud", "inner", "outer", "kept") so rows left by one do not disturb another. The last
 * test shuts the server down, opens the file from a second SQLite connection that holds it
 * exclusively, and then starts the server again over the same file.
 */
package com.elrador.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elrador.TestSupport;
import com.elrador.app.Version;
import com.elrador.app.component.ComponentException;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.local.server.metadata.music.PersistentMusicID;
import com.elrador.sync.SyncManager;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The embedded database as Application starts it: migrations on a fresh file, rows through DBOps,
 * transactions, aggregates, and a file held by another instance.
 */
public class DBServerTest {
	/**
	 * Shared by every test; besides start and stop, the file-held test stops and restarts it
	 * itself.
	 */
	private static final DBServer db = DBServer.getInstance();

	@BeforeClass
	public static void start() throws Exception {
		// The fresh home comes first, so startup creates a new database file and runs every
		// migration from the start.
		TestSupport.freshHome();
		db.startup();
	}

	@AfterClass
	public static void stop() throws Exception {
		db.shutdown();
	}

	@Test
	public void migrationsBringAFreshFileToTheLatestSchema() {
		assertTrue(new File(AppSettings.getDBDirectory(), GeneralConfig.getName() + ".db").isFile());
		Version version = Version.getCurrentVersion();
		// Both version tracks must reach their latest values on a new file.
		assertEquals(Migration.LATEST_MASTER_VERSION, version.getVersion());
		assertEquals(Migration.LATEST_VIRGA_VERSION, version.getVirgaVersion());
		// a statement that failed in a migration leaves its table or column out; the parent-fix
		// statements work on the temp tables their PREPARE step makes
		for (SQL sql : SQL.values()) {
			// Temp tables are made first so that statements reading them can compile in the second
			// loop.
			if (sql.getQuery().startsWith("CREATE TEMP TABLE")) {
				assertTrue(sql.name(), db.executeUpdate(sql, sql.name()));
			}
		}
		for (SQL sql : SQL.values()) {
			// GET_WATCHED_FOLDERS_BY_LSWI_ID names a column no version had; it is unused
			if (!sql.getQuery().startsWith("CREATE TEMP TABLE") && sql != SQL.GET_WATCHED_FOLDERS_BY_LSWI_ID) {
				// The enum name is the assertion message, so a failure names the statement that
				// did not compile.
				assertNotNull(sql.name(), sql.prepared());
			}
		}
	}

	@Test
	public void rowGoesThroughInsertReadUpdateDelete() {
		File file = new File("/music/a.mp3");
		PersistentMusicID row = new PersistentMusicID("crud", file, 7);
		assertTrue(row.save());
		// Once saved, the row is no longer new, so its next save is an update.
		assertFalse(row.isNewEntry());

		PersistentMusicID read = PersistentMusicID.findMusicID("crud");
		assertEquals(row, read);
		assertEquals(file.getAbsolutePath(), read.getPath());
		assertEquals(7, read.getTrackID());
		// lastModified is in seconds; e.g. stamped 1000 at save and now 1001 gives a difference of
		// 1, within the 2-second slack.
		long now = System.currentTimeMillis() / 1000;
		assertTrue(Math.abs(read.getLastModified() - now) <= 2);

		read.setTrackID(8);
		// Set to 0 so the later check that it is at least now proves the update stamped it again.
		read.setLastModified(0);
		assertTrue(read.save());
		// A single row for the path shows the save updated the row rather than inserting a second
		// one.
		assertEquals(1, PersistentMusicID.findMusicIDs(file).size());
		PersistentMusicID updated = PersistentMusicID.findMusicID(8L);
		assertEquals(row, updated);
		assertTrue("lastModified is stamped on update", updated.getLastModified() >= now);

		assertTrue(updated.delete());
		assertNull(PersistentMusicID.findMusicID("crud"));
	}

	@Test
	public void onlyTheOutermostTransactionCommits() throws Exception {
		// Nested starts: the inner finish leaves the outer transaction open, so the rollback drops
		// the uncommitted save.
		db.startTransaction();
		db.startTransaction();
		assertTrue(new PersistentMusicID("inner", new File("/music/inner.mp3"), 1).save());
		db.finishTransaction();
		db.getConnection().rollback();
		db.finishTransaction();
		assertNull(PersistentMusicID.findMusicID("inner"));

		db.startTransaction();
		db.startTransaction();
		assertTrue(new PersistentMusicID("outer", new File("/music/outer.mp3"), 2).save());
		db.finishTransaction();
		// The outer finish commits, so the rollback in the next transaction has nothing of this
		// row left to undo.
		db.finishTransaction();
		db.startTransaction();
		db.getConnection().rollback();
		db.finishTransaction();
		assertNotNull(PersistentMusicID.findMusicID("outer"));
	}

	@Test
	public void sumOverNoRowsCountsZero() {
		// With no RemoteFile rows the sum comes back as 0.
		assertEquals(0, SyncManager.getInstance().getUploadBytes());
		// A row marked locally changed with localSize 1234; its size is the only one counted,
		// giving 1234.
		assertTrue(db.executeUpdate("INSERT INTO RemoteFile (name, parentId, isDir, isLocalChanged, localSize, nextUploadTime)"
				+ " VALUES (?, ?, ?, ?, ?, ?)", "insert", "up.txt", 0, 0, 1, 1234, 0));
		assertEquals(1234, SyncManager.getInstance().getUploadBytes());
	}

	@Test
	public void fileHeldByAnotherInstanceIsRefusedAndDataSurvivesAReopen() throws Exception {
		assertTrue(new PersistentMusicID("kept", new File("/music/kept.mp3"), 3).save());
		db.shutdown();
		// components that shut down after the database still call it
		assertNull(PersistentMusicID.findMusicID("kept"));
		// After shutdown, a save reports false instead of throwing.
		assertFalse(new PersistentMusicID("lost", new File("/music/lost.mp3"), 4).save());

		File file = new File(AppSettings.getDBDirectory(), GeneralConfig.getName() + ".db");
		try (Connection other = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
				Statement st = other.createStatement()) {
			// In exclusive locking mode SQLite keeps the lock taken by the next write until this
			// connection closes.
			st.execute("PRAGMA locking_mode = EXCLUSIVE");
			st.executeUpdate("UPDATE Version SET version = version");
			try {
				db.startup();
				fail("opened a file another instance holds");
			} catch (ComponentException expected) {
			}
			// A failed startup leaves the server marked as not started.
			assertFalse(db.started());
		}
		// The other connection is closed by now, so its lock is gone and startup succeeds.
		db.startup();
		assertNotNull(PersistentMusicID.findMusicID("kept"));
		// Reopening an existing file leaves its schema version where it was.
		assertEquals(Migration.LATEST_VIRGA_VERSION, Version.getCurrentVersion().getVirgaVersion());
	}
}
