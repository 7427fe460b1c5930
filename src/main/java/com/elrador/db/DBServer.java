package com.elrador.db;

import com.elrador.app.Version;
import com.elrador.app.component.ComponentException;
import com.elrador.app.component.ShutdownComponent;
import com.elrador.app.component.StartupComponent;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.zalbetec.Mapping;
import net.sf.zalbetec.NameGuesser;
import net.sf.zalbetec.NoTableMapping;
import net.sf.zalbetec.PersistException;
import net.sf.zalbetec.annotations.NoTable;
import net.sf.zalbetec.annotations.Table;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The embedded SQLite database: one connection, a file under AppSettings.getDBDirectory(). Every
 * statement runs under this object's lock, because SQL.prepared() hands the same statement to
 * every thread. Rows map to the getter/setter pairs of their class (see Mapping); plain values
 * (String, Long, Integer, Boolean, Double) come from the first column. After shutdown every call
 * returns null or false.
 */
public class DBServer implements StartupComponent, ShutdownComponent {
	private static final Log log = LogFactory.getLog(DBServer.class);

	/**
	 * Created eagerly, so getInstance needs no lock.
	 */
	private static final DBServer instance = new DBServer();

	/** Tables rebuilt from scratch when the bad virga migration is found. */
	private static final String[] BAD_VIRGA_TABLES = { "LocalServerFile", "LocalServerWatchInfo",
			"LocalServerMusicMetadata", "LocalServerVideoMetadata", "LocalServerPhotoMetadata",
			"LocalServerCombinedAggregateMetadata", "LocalServerMusicPlaylist", "LocalServerPhotoAlbum",
			"PersistentMusicID", "ApplicationMedia", "ApplicationAlbumMembers", "ApplicationDirectory" };

	/**
	 * Null before startup opens the database and again after close; each statement path checks it
	 * before using it.
	 */
	private Connection conn;
	/**
	 * Volatile, so started() can be read without the lock while another thread is starting up or
	 * closing.
	 */
	private volatile boolean started;
	/**
	 * Autocommit goes off on the step from 0 to 1 and back on at the step from 1 to 0.
	 */
	private int transactionDepth;
	/** Table mappings, kept only once started, since the migrations change the columns. */
	private final Map<Class<?>, Mapping> mappings = new HashMap<Class<?>, Mapping>();

	public static DBServer getInstance() {
		return instance;
	}

	private DBServer() {
	}

	private static File getDBFile() {
		// The file is named after the product, so a name "Foo" gives Foo.db in the DB directory.
		return new File(AppSettings.getDBDirectory(), GeneralConfig.getName() + ".db");
	}

	public void startup() throws ComponentException {
		// Once a start has completed, a later call does nothing; a start that threw leaves started
		// false, so the next call tries again.
		if (started) {
			return;
		}
		// The JDBC URL names a file whose parent directories must already exist, so they are made
		// first.
		AppSettings.getDBDirectory().mkdirs();
		try {
			Connection c = DriverManager.getConnection("jdbc:sqlite:" + getDBFile().getAbsolutePath());
			try {
				Statement st = c.createStatement();
				try {
					// another running instance holds the file locked (locking_mode EXCLUSIVE)
					st.executeQuery("SELECT COUNT(*) FROM sqlite_master").close();
				} finally {
					st.close();
				}
			} catch (SQLException e) {
				// The probe connection is closed before the error is rethrown, so a failed open
				// keeps no handle on the file.
				c.close();
				throw e;
			}
			synchronized (this) {
				// conn is set under the lock because every other use of it is synchronized.
				conn = c;
			}
		} catch (SQLException e) {
			throw new ComponentException("Could not open the database " + getDBFile(), e);
		}
		// started is still false here, so any mapping built during setup, repair or migration is
		// used once and not cached.
		Migration.runInitialSetup();
		Version version = Version.getCurrentVersion();
		// The repair runs only in the virga app, and only when the stored virga version equals
		// Migration.BAD_VIRGA_VERSION.
		if (AppSettings.isVirgaApp() && version.getVirgaVersion() == Migration.BAD_VIRGA_VERSION) {
			log.info("Repairing the bad virga migration");
			try {
				// The old tables are kept, and the repair runs again at the next start, when the
				// watched folders could not be written out first.
				BadVirgaMigrationFix.handlePreMigrateOps();
			} catch (IOException e) {
				throw new ComponentException("Could not keep the watched folders of " + getDBFile(), e);
			}
			for (String table : BAD_VIRGA_TABLES) {
				// executeUpdate logs a failure and returns false instead of throwing, so one
				// failed drop doesn't stop the rest.
				executeUpdate("DROP TABLE IF EXISTS " + table, "Could not drop " + table);
			}
			version.setVirgaVersion(0);
			// The version is saved only after the drops, so a crash before this point repeats the
			// repair at the next start.
			version.save();
		}
		Migration.runMigrations();
		SQL.reset();
		// Set last, so an exception from any step above leaves the server not started.
		started = true;
	}

	public void shutdown() throws ComponentException {
		close();
	}

	private synchronized void close() {
		// started drops first, so started() reports the shutdown at once and later mappings go
		// uncached.
		started = false;
		SQL.reset();
		// Cached mappings describe this connection's schema, so they are dropped along with it.
		mappings.clear();
		if (conn == null) {
			return;
		}
		try {
			// commits a transaction left open
			conn.setAutoCommit(true);
			conn.close();
		} catch (SQLException e) {
			log.error("Could not close the database", e);
		}
		// conn is cleared even when closing failed, so later calls get null or false instead of
		// reaching the old connection.
		conn = null;
		// A new connection starts outside any transaction, so the nesting count starts again from
		// 0.
		transactionDepth = 0;
	}

	/**
	 * Closes the database and deletes its files.
	 */
	public void clearDB() {
		close();
		File file = getDBFile();
		// Delete results are ignored, so a missing file is not an error; the -journal file is
		// SQLite's rollback journal beside the database.
		file.delete();
		new File(file.getPath() + "-journal").delete();
	}

	public boolean started() {
		return started;
	}

	/**
	 * Returns null before startup and after shutdown.
	 */
	public synchronized Connection getConnection() {
		return conn;
	}

	public boolean shouldUseLimit() {
		return true;
	}

	public synchronized PreparedStatement getPreparedStatement(String sql) {
		if (conn == null) {
			return null;
		}
		try {
			// The caller owns the returned statement and must close it; null means the database is
			// closed or preparing failed.
			return conn.prepareStatement(sql);
		} catch (SQLException e) {
			log.error("Could not prepare " + sql, e);
			return null;
		}
	}

	/**
	 * Transactions nest: only the outermost finishTransaction commits.
	 */
	public synchronized void startTransaction() {
		try {
			// The post-increment means only the outermost start turns autocommit off; for example
			// start, start, finish, finish commits once, at the last finish.
			if (conn != null && transactionDepth++ == 0) {
				conn.setAutoCommit(false);
			}
		} catch (SQLException e) {
			log.error("Could not start a transaction", e);
		}
	}

	public synchronized void finishTransaction() {
		try {
			// A finish at depth 0 is ignored rather than driving the count below zero, and under
			// JDBC switching autocommit back on commits the open transaction.
			if (conn != null && transactionDepth > 0 && --transactionDepth == 0) {
				conn.setAutoCommit(true);
			}
		} catch (SQLException e) {
			log.error("Could not commit a transaction", e);
		}
	}

	/**
	 * The first row, or null when there is none or on error.
	 */
	public synchronized <T> T read(Class<T> cls, PreparedStatement ps, String errMsg, Object... args) {
		// With first set, query stops after one row, so the rest of the result is never read.
		List<T> list = query(cls, ps, errMsg, true, args);
		return list == null || list.isEmpty() ? null : list.get(0);
	}

	public synchronized <T> T read(Class<T> cls, String sql, String errMsg, Object... args) {
		List<T> list = query(cls, sql, errMsg, true, args);
		return list == null || list.isEmpty() ? null : list.get(0);
	}

	/**
	 * A mutable list of every row, or null on error.
	 */
	public synchronized <T> List<T> readList(Class<T> cls, PreparedStatement ps, String errMsg, Object... args) {
		// The statement overload leaves ps open for reuse; the String overload prepares and closes
		// its own.
		return query(cls, ps, errMsg, false, args);
	}

	public synchronized <T> List<T> readList(Class<T> cls, String sql, String errMsg, Object... args) {
		return query(cls, sql, errMsg, false, args);
	}

	public synchronized boolean executeUpdate(String sql, String errMsg, Object... args) {
		if (conn == null) {
			return false;
		}
		try {
			// Each call prepares and closes its own statement, so an update never shares
			// parameters with the statements handed out elsewhere.
			PreparedStatement ps = conn.prepareStatement(sql);
			try {
				bind(ps, args);
				ps.executeUpdate();
				return true;
			} finally {
				ps.close();
			}
		} catch (Exception e) {
			// Binding and execution errors alike are logged under errMsg and reported as false.
			log.error(errMsg, e);
			return false;
		}
	}

	public boolean executeUpdate(SQL sql, String errMsg, Object... args) {
		// Not synchronized itself; the String overload takes the lock.
		return executeUpdate(sql.getQuery(), errMsg, args);
	}

	public synchronized boolean insert(DBOps o, boolean waitForReflection, String errMsg) {
		try {
			TableMapping m = tableMapping(o.getClass());
			List<Object> values = new ArrayList<Object>();
			StringBuilder cols = new StringBuilder(), marks = new StringBuilder();
			// getters is a LinkedHashMap filled in table_info order, so the columns follow the
			// table's order and only properties that are real columns appear.
			for (Map.Entry<String, Method> e : m.getters.entrySet()) {
				// A new entry leaves out id; for example, columns id,name,size give INSERT INTO T
				// (name,size) VALUES (?,?).
				if (e.getKey().equals("id") && o.isNewEntry()) {
					continue;
				}
				cols.append(cols.length() == 0 ? "" : ",").append(e.getKey());
				marks.append(marks.length() == 0 ? "?" : ",?");
				values.add(e.getValue().invoke(o));
			}
			// Read before the insert, so the id fetch below follows the same state the INSERT was
			// built from.
			boolean wasNew = o.isNewEntry();
			if (!executeUpdate("INSERT INTO " + m.table + " (" + cols + ") VALUES (" + marks + ")", errMsg, values.toArray())) {
				return false;
			}
			if (wasNew && o instanceof IdentifiableDatabaseObject) {
				((IdentifiableDatabaseObject) o).setId(read(Long.class, SQL.CALL_IDENTITY.prepared(), errMsg));
			}
			return true;
		} catch (Exception e) {
			log.error(errMsg, e);
			return false;
		}
	}

	public synchronized boolean update(DBOps o, String errMsg) {
		try {
			TableMapping m = tableMapping(o.getClass());
			List<Object> values = new ArrayList<Object>();
			StringBuilder set = new StringBuilder();
			for (Map.Entry<String, Method> e : m.getters.entrySet()) {
				// Every mapped column except the key goes into SET; for example, columns
				// id,name,size give UPDATE T SET name=?,size=? WHERE id=?, with the values bound
				// in that order.
				if (!e.getKey().equals(m.pk)) {
					set.append(set.length() == 0 ? "" : ",").append(e.getKey()).append("=?");
					values.add(e.getValue().invoke(o));
				}
			}
			// When the key column has no getter, get returns null and invoke throws; the catch
			// below logs that and returns false.
			values.add(m.getters.get(m.pk).invoke(o));
			return executeUpdate("UPDATE " + m.table + " SET " + set + " WHERE " + m.pk + "=?", errMsg, values.toArray());
		} catch (Exception e) {
			log.error(errMsg, e);
			return false;
		}
	}

	public synchronized boolean delete(DBOps o, String errMsg) {
		try {
			TableMapping m = tableMapping(o.getClass());
			// Only the key value is bound; every other property of o is ignored.
			return executeUpdate("DELETE FROM " + m.table + " WHERE " + m.pk + "=?", errMsg, m.getters.get(m.pk).invoke(o));
		} catch (Exception e) {
			log.error(errMsg, e);
			return false;
		}
	}

	private <T> List<T> query(Class<T> cls, String sql, String errMsg, boolean first, Object... args) {
		if (conn == null) {
			return null;
		}
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			try {
				// The statement made here is closed in finally, even when query fails.
				return query(cls, ps, errMsg, first, args);
			} finally {
				ps.close();
			}
		} catch (Exception e) {
			log.error(errMsg, e);
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> query(Class<T> cls, PreparedStatement ps, String errMsg, boolean first, Object... args) {
		// A null statement comes from a failed prepare or from SQL.prepared() while the database
		// is closed; it is logged here instead of throwing.
		if (ps == null || conn == null) {
			log.error(errMsg + " (database not open)");
			return null;
		}
		try {
			// Parameters are cleared first, so a shared statement keeps no arguments from its
			// previous caller.
			bind(ps, args);
			List<T> list = new ArrayList<T>();
			ResultSet rs = ps.executeQuery();
			try {
				ResultSetMetaData meta = rs.getMetaData();
				// Number covers Long, Integer and Double, and any other subclass too; those others
				// reach getObject in value().
				boolean plain = cls.isPrimitive() || cls == String.class || cls == Boolean.class
						|| Number.class.isAssignableFrom(cls);
				// @NoTable classes such as CountData are mapped by lower-case names without
				// reading the schema; every other class gets its table's mapping.
				Mapping m = plain ? null : cls.isAnnotationPresent(NoTable.class)
						? new NoTableMapping(cls, NameGuesser.LOWER_CASE) : tableMapping(cls);
				// With first set, the loop stops as soon as the list holds a row, before rs.next
				// is called again.
				while (!(first && !list.isEmpty()) && rs.next()) {
					if (plain) {
						list.add((T) value(rs, 1, cls));
						continue;
					}
					Constructor<T> constructor = cls.getDeclaredConstructor();
					// setAccessible lets row classes keep a private no-argument constructor.
					constructor.setAccessible(true);
					T row = constructor.newInstance();
					for (int i = 1; i <= meta.getColumnCount(); i++) {
						Method setter;
						try {
							// Labels are lower-cased to match the mapping's keys, so a COUNT
							// column reaches CountData's setter.
							setter = m.getSetterForColumn(meta.getColumnLabel(i).toLowerCase());
						} catch (PersistException e) {
							continue; // a column with no property
						}
						// A TableMapping returns null for an unknown column instead of throwing,
						// so such columns are skipped as well.
						Class<?> type = setter == null ? null : setter.getParameterTypes()[0];
						Object value = setter == null ? null : value(rs, i, type);
						// NULL leaves a primitive at its default
						if (setter != null && (value != null || !type.isPrimitive())) {
							setter.invoke(row, value);
						}
					}
					list.add(row);
				}
			} finally {
				rs.close();
			}
			return list;
		} catch (Exception e) {
			log.error(errMsg, e);
			return null;
		}
	}

	private static void bind(PreparedStatement ps, Object... args) throws SQLException {
		ps.clearParameters();
		// Arguments bind in order from position 1, and a null args array binds nothing.
		for (int i = 0; args != null && i < args.length; i++) {
			ps.setObject(i + 1, args[i]);
		}
	}

	/**
	 * Column i as the given type, or null for SQL NULL.
	 */
	private static Object value(ResultSet rs, int i, Class<?> type) throws SQLException {
		Object v;
		if (type == long.class || type == Long.class) {
			// getLong and the other typed getters return 0 or false for NULL, so only wasNull
			// below tells NULL apart from a real 0.
			v = rs.getLong(i);
		} else if (type == int.class || type == Integer.class) {
			v = rs.getInt(i);
		} else if (type == boolean.class || type == Boolean.class) {
			v = rs.getBoolean(i);
		} else if (type == double.class || type == Double.class) {
			v = rs.getDouble(i);
		} else if (type == String.class) {
			v = rs.getString(i);
		} else if (type == byte[].class) {
			v = rs.getBytes(i);
		} else {
			v = rs.getObject(i);
		}
		return rs.wasNull() ? null : v;
	}

	private TableMapping tableMapping(Class<?> cls) throws SQLException {
		TableMapping m = (TableMapping) mappings.get(cls);
		if (conn == null) {
			throw new SQLException("database not open");
		}
		if (m == null) {
			m = new TableMapping(cls, conn);
			// Caching only while started means mappings built during migrations are rebuilt later
			// against the final columns.
			if (started) {
				mappings.put(cls, m);
			}
		}
		return m;
	}

	/**
	 * Maps a table's columns, case-insensitively, to the properties of a class. The table is
	 * named by @Table or the class's simple name; only properties that are real columns (PRAGMA
	 * table_info) are written.
	 */
	private static class TableMapping extends Mapping {
		final String table;
		String pk = "id";
		final Map<String, Method> getters = new LinkedHashMap<String, Method>();
		final Map<String, Method> setters = new HashMap<String, Method>();

		@SuppressWarnings("unchecked")
		TableMapping(Class<?> cls, Connection conn) throws SQLException {
			Table t = cls.getAnnotation(Table.class);
			// Without @Table the simple class name is used, so a class LocalServerFile maps to the
			// table LocalServerFile.
			table = t != null ? t.name() : cls.getSimpleName();
			// maps[1] gives each property's getter and maps[2] its setter under the same key.
			Map<String, Method>[] maps = getFieldsMaps(cls);
			Map<String, Method> properties = new HashMap<String, Method>();
			for (Map.Entry<String, Method> e : maps[1].entrySet()) {
				// Keys are lower-cased, so a property fileSize matches a column named FILESIZE or
				// filesize.
				properties.put(e.getKey().toLowerCase(), e.getValue());
				setters.put(e.getKey().toLowerCase(), maps[2].get(e.getKey()));
			}
			Statement st = conn.createStatement();
			try {
				// The table name is joined into the SQL because an identifier can't be bound; a
				// missing table gives no rows, which leaves getters empty and pk at "id".
				ResultSet rs = st.executeQuery("PRAGMA table_info(" + table + ")");
				try {
					while (rs.next()) {
						String column = rs.getString("name").toLowerCase();
						// A key made of several columns ends with pk set to the last one listed.
						if (rs.getInt("pk") > 0) {
							pk = column;
						}
						// Properties without a column stay out of getters, so insert and update
						// never name them, while setters keeps every property.
						if (properties.containsKey(column)) {
							getters.put(column, properties.get(column));
						}
					}
				} finally {
					rs.close();
				}
			} finally {
				st.close();
			}
		}

		@Override
		public Method getSetterForColumn(String column) {
			// The lower-cased lookup matches the lower-cased keys built in the constructor.
			return setters.get(column.toLowerCase());
		}

		@Override
		public Method getGetterForColumn(String column) {
			return getters.get(column.toLowerCase());
		}
	}
}
