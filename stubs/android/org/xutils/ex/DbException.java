// Small replacement of the xUtils 3 API (own code, written from the app's callers): a failed database operation.
package org.xutils.ex;

public class DbException extends Exception {
    public DbException(String message) {
        super(message);
    }

    public DbException(Throwable cause) {
        super(cause);
    }
}
