// Stand-in for the framework's encrypted fork of ORMLite's OrmLiteSqliteOpenHelper: same FQCN as ormlite-android's class, on the served AndroidConnectionSource; setPassword only records (no encryption can be had here).
package com.j256.ormlite.android.apptools;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;

import java.sql.SQLException;

public abstract class OrmLiteSqliteOpenHelper extends SQLiteOpenHelper {

    protected AndroidConnectionSource connectionSource = new AndroidConnectionSource(this);
    private String password;

    public OrmLiteSqliteOpenHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion) {
        super(context, databaseName, factory, databaseVersion);
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public abstract void onCreate(com.alibaba.sqlcrypto.sqlite.SQLiteDatabase database, ConnectionSource connectionSource);

    public abstract void onUpgrade(com.alibaba.sqlcrypto.sqlite.SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion);

    public ConnectionSource getConnectionSource() {
        return connectionSource;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        DatabaseConnection conn = withSpecialConnection(db);
        try {
            onCreate(new com.alibaba.sqlcrypto.sqlite.SQLiteDatabase(db), connectionSource);
        } finally {
            connectionSource.clearSpecialConnection(conn);
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DatabaseConnection conn = withSpecialConnection(db);
        try {
            onUpgrade(new com.alibaba.sqlcrypto.sqlite.SQLiteDatabase(db), connectionSource, oldVersion, newVersion);
        } finally {
            connectionSource.clearSpecialConnection(conn);
        }
    }

    /** During onCreate/onUpgrade the DAOs must use the database being opened, not reopen it. */
    private DatabaseConnection withSpecialConnection(SQLiteDatabase db) {
        // This stub saves a new special connection on each call, and both onCreate and onUpgrade
        // clear it in their finally blocks. ormlite-android's OrmLiteSqliteOpenHelper differs: it
        // first looks for a special connection that is already saved and reuses it, and it clears
        // only a connection it saved itself.
        DatabaseConnection conn = new AndroidDatabaseConnection(db, true);
        try {
            connectionSource.saveSpecialConnection(conn);
        } catch (SQLException e) {
            throw new IllegalStateException("Could not save special connection", e);
        }
        return conn;
    }

    public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) throws SQLException {
        return DaoManager.createDao(getConnectionSource(), clazz);
    }

    @Override
    public void close() {
        super.close();
        connectionSource.close();
    }
}
