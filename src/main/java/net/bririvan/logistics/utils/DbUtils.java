/*
 * Wraps an xUtils DbManager for BaseModel records. The constructor opens the database at once, and
 * each operation fetches the manager through getInstance, which rebuilds it if the field was
 * cleared with setDb(null). Writes stamp the BaseModel dates before touching the database. Every
 * database operation except find catches DbException, prints it and reports failure as false or
 * null instead of throwing.
 */
package net.bririvan.logistics.utils;

import android.content.Context;
import android.database.Cursor;

import java.util.Date;
import java.util.List;

import net.bririvan.logistics.base.BaseModel;

import org.xutils.DbManager;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.x;

public class DbUtils {
    /**
     * Shared by all operations; null makes getInstance build a fresh manager on next use.
     */
    private DbManager db = null;
    private Context context = null;
    public DbUtils(Context context){
        this.context = context;
        newInstance();
    }

    public DbManager getDb() {
        return db;
    }

    public void setDb(DbManager db) {
        this.db = db;
    }

    /**
     * 添加
     *
     * @param t
     * @param <T>
     * @return t, or null when the save fails
     */
    public <T extends BaseModel> T save(T t) {
        try {
            // Both timestamps are overwritten with the current time.
            t.setCreateDate(new Date());
            t.setUpdateDate(new Date());
            // The dates are set on t before the write, so they stay changed even when the save
            // fails and null is returned.
            getInstance().save(t);
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }
        return t;
    }

    /**
     * 删除
     * @param t
     * @param <T>
     * @return  删除成功与否
     */
    public <T extends BaseModel> boolean delete(T t) {
        boolean isDel = false;
        try {
            getInstance().delete(t);
            isDel = true;
        } catch (DbException e) {
            e.printStackTrace();
        }
        return isDel;
    }

    /**
     * 删除
     * @param clazz
     * @param <T>
     * @return
     */
    public <T extends BaseModel> boolean delete(Class<T> clazz, WhereBuilder whereBuilder) {
        boolean isDel = false;
        try {
            getInstance().delete(clazz, whereBuilder);
            isDel = true;
        } catch (DbException e) {
            e.printStackTrace();
        }
        return isDel;
    }

    /**
     * 批量删除
     * @param list
     * @param <T>
     * @return
     */
    public <T extends BaseModel> boolean deleteAll(List<T> list) {
        boolean isDel = false;
        try {
            // The loop stops at the first failing delete and the method returns false; models
            // later in the list are not attempted.
            for (T t : list) {
                getInstance().delete(t);
            }
            isDel = true;
        } catch (DbException e) {
            e.printStackTrace();
        }
        return isDel;
    }

    public <T extends BaseModel> boolean deleteAll(Class<T> clazz) {
        boolean isDel = false;
        try {
            // Drops the whole table for the class rather than deleting rows from it.
            getInstance().dropTable(clazz);
            isDel = true;
        } catch (DbException e) {
            e.printStackTrace();
        }
        return isDel;
    }

    /**
     * 更新
     * @param t
     * @param <T>
     * @return 更新成功与否
     */
    public <T extends BaseModel> boolean update(T t) {
        boolean isUpdate = false;
        try {
            // Only the update date is refreshed; the create date is written back as it already is
            // on t.
            t.setUpdateDate(new Date());
            getInstance().update(t);
            isUpdate = true;
        } catch (DbException e) {
            e.printStackTrace();
        }
        return isUpdate;
    }

    /**
     * 更新
     * @param t
     * @param temp
     * @param <T>
     * @return 更新成功与否
     */
    public <T extends BaseModel> boolean saveOrUpdate(T t, T temp) {
        boolean isUpdate = false;
        try {
            // temp is the previously stored copy, and its create date is carried over. For
            // example, a record created earlier and saved again keeps that first date and gets a
            // new update date. With temp null, t goes through save, which stamps both dates.
            if (temp != null) {
                t.setCreateDate(temp.getCreateDate());
                t.setUpdateDate(new Date());
                getInstance().saveOrUpdate(t);
            } else if (save(t) == null) { // save reports its own DbException as null
                return false;
            }
            isUpdate = true;
        } catch (DbException e) {
            e.printStackTrace();
        }
        return isUpdate;
    }

    /**
     * 查询
     *
     * @param sql
     * @return
     */
    public Cursor find(String sql) {
        Cursor cursor = null;
        // Not wrapped in a try block, so query errors reach the caller; the caller owns the
        // returned Cursor and must close it.
        cursor = getInstance().getDatabase().rawQuery(sql, null);
        return cursor;
    }

    /**
     * 查询
     *
     * @param clazz
     * @return
     */
    public <T extends BaseModel> T findById(Class<T> clazz, Object idName) {
        T t = null;
        try {
            // Returns null if a DbException was caught.
            t = getInstance().findById(clazz, idName);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return t;
    }

    /**
     * 查询
     *
     * @param clazz
     * @return
     */
    public <T extends BaseModel> List<T> findAll(Class<T> clazz) {
        List<T> list = null;
        try {
            list = getInstance().findAll(clazz);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     *
     * @param clazz
     * @return
     */
    public <T extends BaseModel> T findFirst(Class<T> clazz) {
        T t = null;
        try {
            t = getInstance().findFirst(clazz);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return t;
    }

    private DbManager getInstance() {
        // The constructor already built db, so this branch normally runs only after setDb(null).
        if (db == null) {
            return newInstance();
        } else {
            return db;
        }
    }

    private DbManager newInstance() {
        // Every DbUtils instance asks xUtils for the same database name at version 1, with
        // transactions allowed.
        DbManager.DaoConfig daoConfig = new DbManager.DaoConfig()
                .setDbName("bririvan_logistics.db")
                .setAllowTransaction(true)
                .setDbVersion(1)
                .setDbUpgradeListener(new DbManager.DbUpgradeListener() {
                    @Override
                    public void onUpgrade(DbManager db, int oldVersion, int newVersion) {
                    }
                });
        db = x.getDb(daoConfig);
        return db;
    }
}
