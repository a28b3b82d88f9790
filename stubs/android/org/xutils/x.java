// Small replacement of the xUtils 3 API (own code, written from the app's callers): the entry point to view
// injection, HTTP and the database.
package org.xutils;

import android.app.Application;

import org.xutils.http.HttpManager;
import org.xutils.view.ViewInjector;

public final class x {
    private static Application app;
    private static final ViewInjector VIEW = new ViewInjector();
    private static final HttpManager HTTP = new HttpManager();

    private x() {
    }

    public static class Ext {
        public static void init(Application application) {
            app = application;
        }
    }

    public static ViewInjector view() {
        return VIEW;
    }

    public static HttpManager http() {
        return HTTP;
    }

    /** One manager per database name. */
    public static DbManager getDb(DbManager.DaoConfig config) {
        return DbManager.open(app, config);
    }
}
