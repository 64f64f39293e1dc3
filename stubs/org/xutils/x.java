// Stand-in for xUtils3's x entry point: hands out DbManagers over Android SQLite in the running application.
package org.xutils;

import android.content.Context;

public final class x {

    public static DbManager getDb(DbManager.DaoConfig daoConfig) {
        return SqliteDbManager.getInstance(application(), daoConfig);
    }

    private static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no running application", e);
        }
    }
}
