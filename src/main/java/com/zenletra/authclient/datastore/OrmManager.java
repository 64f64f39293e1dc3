/*
 * Holds the single ORMLite open helper for the password-protected UserInfo database. The holder
 * class creates it on the first getInstance call, once the application context must already be
 * available.
 */
package com.zenletra.authclient.datastore;

import com.zenletra.authclient.base.ApplicationRef;

public class OrmManager {
    //sqlite数据库的OrmHelper
    public MainOrmLiteSqliteOpenHelper helper;

    private OrmManager() {
        helper = new MainOrmLiteSqliteOpenHelper(ApplicationRef.getInstance().getAppContext());
    }

    public static OrmManager getInstance() {
        return OrmManagerHolder.instance;
    }

    private static class OrmManagerHolder {
        private static final OrmManager instance = new OrmManager();
    }
}
