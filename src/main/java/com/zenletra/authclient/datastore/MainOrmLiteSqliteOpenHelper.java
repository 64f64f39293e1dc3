package com.zenletra.authclient.datastore;

import android.content.Context;

import com.alibaba.sqlcrypto.sqlite.SQLiteDatabase;
import com.zenletra.authclient.data.UserInfo;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class MainOrmLiteSqliteOpenHelper extends OrmLiteSqliteOpenHelper {

    // here we define the name of the database file that android will create for the app
    private static final String DB_NAME = "com_mpaas_alipay_auth_storage.db";
    private static final String DB_PASSWORD = "<DB_PASSWORD>";
    // any time you make changes to your database objects, you may have to increase the database version
    private static final int DB_VERSION = 1;

    public MainOrmLiteSqliteOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        //设置数据库密码
        this.setPassword(DB_PASSWORD);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTableIfNotExists(connectionSource, UserInfo.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }
}
