// Stand-in for the encrypted-SQLite fork's SQLiteDatabase: a plain wrapper over Android's SQLiteDatabase; no encryption can be had here.
package com.alibaba.sqlcrypto.sqlite;

public class SQLiteDatabase {

    private final android.database.sqlite.SQLiteDatabase database;

    public SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }
}
