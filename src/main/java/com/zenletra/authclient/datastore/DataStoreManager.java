/*
 * Gives the whole process one gateway to a local xUtils database. Each public read or write first
 * opens the database on demand and then forwards to the DbManager. If no handle exists after that
 * attempt, it does nothing and returns null or false. The handle sits in the public localDB field,
 * shared by every caller of the single instance. closeDB closes it and clears the field, so the
 * next call opens it again.
 */
package com.zenletra.authclient.datastore;

import com.alipay.mobile.common.logging.api.LoggerFactory;

import java.io.IOException;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.db.table.TableEntity;
import org.xutils.ex.DbException;
import org.xutils.x;

public class DataStoreManager {

    public DbManager localDB;

    private static volatile DataStoreManager sInstance = null;

    private DataStoreManager() {
    }

    /**
     * Synchronized, so concurrent first calls still create exactly one manager.
     */
    public static synchronized DataStoreManager getInstance() {
        if (sInstance == null) {
            sInstance = new DataStoreManager();
        }
        return sInstance;
    }

    /**
     * Opens the database only while no handle is held, then reports whether one now exists; every
     * public method branches on this result.
     */
    private boolean lazyInitLocalDB() {
        if (localDB == null) {
            initDB();
        }
        return localDB != null;
    }

    /**
     * 根据实体 id 查询
     */
    public <T> T findById(Class<T> entityType, Object idValue) throws DbException {
        // A null result here covers both an unopened database and a missing row.
        if (lazyInitLocalDB()) {
            return localDB.findById(entityType, idValue);
        } else {
            return null;
        }
    }

    public <T> List<T> findAll(Class<T> entityType) throws DbException {
        if (lazyInitLocalDB()) {
            return localDB.findAll(entityType);
        } else {
            return null;
        }
    }

    public void update(Object entity, String... updateColumnNames) throws DbException {
        if (lazyInitLocalDB()) {
            localDB.update(entity, updateColumnNames);
        }
    }

    public void delete(Object entity) throws DbException {
        if (lazyInitLocalDB()) {
            localDB.delete(entity);
        }
    }

    /**
     * Returns false without touching the database when no handle could be opened; otherwise the
     * result comes from DbManager.saveBindingId.
     */
    public boolean saveBindingId(Object entity) throws DbException {
        if (lazyInitLocalDB()) {
            return localDB.saveBindingId(entity);
        } else {
            return false;
        }
    }

    /**
     * 初始化数据库
     */
    private void initDB() {
        // Fixed name and version 1; the upgrade and table-create callbacks are empty, so raising
        // the version would call onUpgrade without changing any table.
        DbManager.DaoConfig daoConfig = new DbManager.DaoConfig()
                .setDbName("myapp.db")
                .setDbVersion(1)
                .setDbOpenListener(new DbManager.DbOpenListener() {

                    @Override
                    public void onDbOpened(DbManager db) {
                        // 开启WAL
                        db.getDatabase().enableWriteAheadLogging();
                    }
                })
                .setDbUpgradeListener(new DbManager.DbUpgradeListener() {
                    @Override
                    public void onUpgrade(DbManager db, int oldVersion, int newVersion) {

                    }
                })
                .setTableCreateListener(new DbManager.TableCreateListener() {

                    @Override
                    public void onTableCreated(DbManager db, TableEntity<?> table) {

                    }
                });
        localDB = x.getDb(daoConfig);
    }

    public void closeDB() {
        try {
            if (localDB != null) {
                localDB.close();
                // Clearing the field lets lazyInitLocalDB reopen on the next call; if close
                // throws, this line is skipped and the old handle stays in place.
                localDB = null;
            }
        } catch (IOException e) {
            LoggerFactory.getTraceLogger().error("closeDB_error", e);
        }
    }
}
