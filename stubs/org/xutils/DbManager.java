// Stand-in for xUtils3's DbManager: entity storage on Android SQLite, with its DaoConfig builder and listeners.
package org.xutils;

import android.database.sqlite.SQLiteDatabase;

import org.xutils.db.table.TableEntity;
import org.xutils.ex.DbException;

import java.io.Closeable;
import java.util.List;

public interface DbManager extends Closeable {

    <T> T findById(Class<T> entityType, Object idValue) throws DbException;

    <T> List<T> findAll(Class<T> entityType) throws DbException;

    /** Updates the named columns, or every column when none is named, of the row with the entity's id. */
    void update(Object entity, String... updateColumnNames) throws DbException;

    void delete(Object entity) throws DbException;

    /** Inserts the entity; a numeric id left 0/null is set to the new row id. */
    boolean saveBindingId(Object entity) throws DbException;

    SQLiteDatabase getDatabase();

    interface DbOpenListener {
        void onDbOpened(DbManager db);
    }

    interface DbUpgradeListener {
        void onUpgrade(DbManager db, int oldVersion, int newVersion);
    }

    interface TableCreateListener {
        void onTableCreated(DbManager db, TableEntity<?> table);
    }

    class DaoConfig {
        String dbName = "xUtils.db";
        int dbVersion = 1;
        DbOpenListener dbOpenListener;
        DbUpgradeListener dbUpgradeListener;
        TableCreateListener tableCreateListener;

        public DaoConfig setDbName(String dbName) {
            this.dbName = dbName;
            return this;
        }

        public DaoConfig setDbVersion(int dbVersion) {
            this.dbVersion = dbVersion;
            return this;
        }

        public DaoConfig setDbOpenListener(DbOpenListener dbOpenListener) {
            this.dbOpenListener = dbOpenListener;
            return this;
        }

        public DaoConfig setDbUpgradeListener(DbUpgradeListener dbUpgradeListener) {
            this.dbUpgradeListener = dbUpgradeListener;
            return this;
        }

        public DaoConfig setTableCreateListener(TableCreateListener tableCreateListener) {
            this.tableCreateListener = tableCreateListener;
            return this;
        }
    }
}
