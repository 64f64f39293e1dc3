// Stand-in for xUtils3's DbManager implementation: one Android SQLite database per DaoConfig name; values go in as parameters.
package org.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.xutils.db.table.TableEntity;
import org.xutils.ex.DbException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Caches one manager per database name, and any call, finds included, creates the entity's table
 * on first use; xUtils3 keys its cache on the database directory and name, and its finds return
 * null for a missing table rather than create it.
 */
final class SqliteDbManager implements DbManager {

    private static final Map<String, SqliteDbManager> OPEN = new HashMap<String, SqliteDbManager>();

    private final DaoConfig config;
    private final SQLiteDatabase database;
    private final Map<Class<?>, TableEntity<?>> tables = new HashMap<Class<?>, TableEntity<?>>();

    static synchronized SqliteDbManager getInstance(Context context, DaoConfig config) {
        SqliteDbManager db = OPEN.get(config.dbName);
        if (db == null) {
            db = new SqliteDbManager(context, config);
            OPEN.put(config.dbName, db);
        }
        return db;
    }

    private SqliteDbManager(Context context, DaoConfig config) {
        this.config = config;
        this.database = context.openOrCreateDatabase(config.dbName, Context.MODE_PRIVATE, null);
        int oldVersion = database.getVersion();
        // If the version changed and there is no upgrade listener, only the new version number is
        // written and the old tables stay; xUtils3 drops every table in that case.
        if (oldVersion != config.dbVersion) {
            if (oldVersion != 0 && config.dbUpgradeListener != null) {
                config.dbUpgradeListener.onUpgrade(this, oldVersion, config.dbVersion);
            }
            database.setVersion(config.dbVersion);
        }
        if (config.dbOpenListener != null) {
            config.dbOpenListener.onDbOpened(this);
        }
    }

    @SuppressWarnings("unchecked")
    private synchronized <T> TableEntity<T> table(Class<T> entityType) throws DbException {
        TableEntity<T> table = (TableEntity<T>) tables.get(entityType);
        if (table == null) {
            table = new TableEntity<T>(entityType);
            boolean exists;
            try (Cursor c = database.rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?",
                    new String[]{table.getName()})) {
                exists = c.moveToFirst();
            }
            if (!exists) {
                database.execSQL(table.createTableSql());
                if (config.tableCreateListener != null) {
                    config.tableCreateListener.onTableCreated(this, table);
                }
            }
            tables.put(entityType, table);
        }
        return table;
    }

    private static String quote(String name) {
        return "\"" + name + "\"";
    }

    @Override
    public <T> T findById(Class<T> entityType, Object idValue) throws DbException {
        if (idValue == null) {
            return null;
        }
        TableEntity<T> table = table(entityType);
        try (Cursor c = database.query(quote(table.getName()), null, quote(table.getIdName()) + " = ?",
                new String[]{String.valueOf(idValue)}, null, null, null, "1")) {
            return c.moveToFirst() ? table.fromCursor(c) : null;
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    @Override
    public <T> List<T> findAll(Class<T> entityType) throws DbException {
        TableEntity<T> table = table(entityType);
        List<T> result = new ArrayList<T>();
        try (Cursor c = database.query(quote(table.getName()), null, null, null, null, null, null)) {
            while (c.moveToNext()) {
                result.add(table.fromCursor(c));
            }
        } catch (SQLException e) {
            throw new DbException(e);
        }
        return result;
    }

    @Override
    public void update(Object entity, String... updateColumnNames) throws DbException {
        TableEntity<?> table = table(entity.getClass());
        ContentValues values = table.toValues(entity, updateColumnNames);
        try {
            database.update(quote(table.getName()), values, quote(table.getIdName()) + " = ?", idArgs(table, entity));
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    @Override
    public void delete(Object entity) throws DbException {
        TableEntity<?> table = table(entity.getClass());
        try {
            database.delete(quote(table.getName()), quote(table.getIdName()) + " = ?", idArgs(table, entity));
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    @Override
    public boolean saveBindingId(Object entity) throws DbException {
        TableEntity<?> table = table(entity.getClass());
        ContentValues values = table.toValues(entity);
        boolean bindRowId = table.needsRowId(entity);
        if (bindRowId) {
            values.remove(table.getIdName());
        }
        long rowId;
        try {
            rowId = database.insertOrThrow(quote(table.getName()), null, values);
        } catch (SQLException e) {
            throw new DbException(e);
        }
        if (bindRowId) {
            table.setRowId(entity, rowId);
        }
        return rowId != -1;
    }

    private static String[] idArgs(TableEntity<?> table, Object entity) throws DbException {
        Object id = table.getIdValue(entity);
        if (id == null) {
            throw new DbException("no id value in " + entity.getClass().getName());
        }
        return new String[]{String.valueOf(id)};
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return database;
    }

    @Override
    public void close() {
        synchronized (SqliteDbManager.class) {
            OPEN.remove(config.dbName);
        }
        database.close();
    }
}
