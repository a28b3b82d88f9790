// Small replacement of the xUtils 3 API (own code, written from the app's callers): a reflection ORM over
// android.database.sqlite for classes annotated @Table with @Column fields (superclass fields included). Values are
// always bound as parameters; a table is created on first use.
package org.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one manager per database file path. `open` reopens a database that was closed, and when
 * the stored version differs from the configured one it calls the upgrade listener only if the
 * stored version is not 0, then writes the new version. Each entity call first resolves the
 * class's TableInfo, which is cached per class and built by walking fields from the subclass
 * upward; the first field met for a column name wins, and the field marked isId becomes the key.
 * Writes turn fields into ContentValues, with dates as milliseconds and booleans as 1 or 0. Reads
 * rebuild entities through the no-argument constructor and skip columns that are absent or NULL.
 * In xUtils DbManager is an interface, but in this stub it is a final class.
 */
public final class DbManager {
    private static final Map<String, DbManager> MANAGERS = new HashMap<String, DbManager>();
    private final SQLiteDatabase database;

    public interface DbUpgradeListener {
        void onUpgrade(DbManager db, int oldVersion, int newVersion);
    }

    public static class DaoConfig {
        private String dbName = "xUtils.db";
        private int dbVersion = 1;
        private DbUpgradeListener dbUpgradeListener;

        public DaoConfig setDbName(String dbName) {
            this.dbName = dbName;
            return this;
        }

        /** Every operation here is one statement, so nothing needs a transaction. */
        public DaoConfig setAllowTransaction(boolean allowTransaction) {
            // This stub ignores the flag, whereas xUtils uses it to decide whether its writes run
            // inside a transaction.
            return this;
        }

        public DaoConfig setDbVersion(int dbVersion) {
            this.dbVersion = dbVersion;
            return this;
        }

        public DaoConfig setDbUpgradeListener(DbUpgradeListener dbUpgradeListener) {
            this.dbUpgradeListener = dbUpgradeListener;
            return this;
        }
    }

    private DbManager(SQLiteDatabase database) {
        this.database = database;
    }

    static synchronized DbManager open(Context context, DaoConfig config) {
        String path = context.getDatabasePath(config.dbName).getPath();
        DbManager manager = MANAGERS.get(path);
        if (manager == null || !manager.database.isOpen()) {
            manager = new DbManager(context.openOrCreateDatabase(config.dbName, Context.MODE_PRIVATE, null));
            MANAGERS.put(path, manager);
            int oldVersion = manager.database.getVersion();
            if (oldVersion != config.dbVersion) {
                if (oldVersion != 0 && config.dbUpgradeListener != null) {
                    config.dbUpgradeListener.onUpgrade(manager, oldVersion, config.dbVersion);
                }
                manager.database.setVersion(config.dbVersion);
            }
        }
        return manager;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public void save(Object entity) throws DbException {
        TableInfo table = tableOf(entity.getClass());
        boolean autoGen = table.idAutoGen();
        long rowId = insert(table, entity, !autoGen);
        if (autoGen) {
            try {
                Class<?> type = table.id.getType();
                table.id.set(entity, type == int.class || type == Integer.class ? (Object) (int) rowId : rowId);
            } catch (IllegalAccessException e) {
                throw new DbException(e);
            }
        }
    }

    public void update(Object entity) throws DbException {
        TableInfo table = tableOf(entity.getClass());
        try {
            database.update(table.quotedName, table.values(entity, false), table.idWhere(), table.idArgs(entity));
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    /** Updates the row with the entity's id when there is one, else inserts (a new id when it is 0 and autoGen). */
    public void saveOrUpdate(Object entity) throws DbException {
        TableInfo table = tableOf(entity.getClass());
        Object id = table.id == null ? null : table.get(table.id, entity);
        if (id == null || (table.idAutoGen() && ((Number) id).longValue() == 0)) {
            save(entity);
            return;
        }
        Cursor cursor = query(table, " WHERE " + table.idWhere(), table.idArgs(entity));
        boolean exists = cursor.moveToFirst();
        cursor.close();
        if (exists) {
            update(entity);
        } else {
            insert(table, entity, true);
        }
    }

    private long insert(TableInfo table, Object entity, boolean withId) throws DbException {
        try {
            return database.insertOrThrow(table.quotedName, null, table.values(entity, withId));
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    public void delete(Object entity) throws DbException {
        TableInfo table = tableOf(entity.getClass());
        try {
            database.delete(table.quotedName, table.idWhere(), table.idArgs(entity));
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    public void delete(Class<?> entityType, WhereBuilder where) throws DbException {
        TableInfo table = tableOf(entityType);
        try {
            database.execSQL("DELETE FROM " + table.quotedName + " WHERE " + where.getSql(), where.getArgs());
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    public void dropTable(Class<?> entityType) throws DbException {
        try {
            database.execSQL("DROP TABLE IF EXISTS " + TableInfo.of(entityType).quotedName);
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    public <T> T findById(Class<T> entityType, Object idValue) throws DbException {
        TableInfo table = tableOf(entityType);
        if (table.id == null || idValue == null) {
            return null;
        }
        List<T> list = read(entityType, table, " WHERE " + table.idWhere() + " LIMIT 1",
                new String[]{String.valueOf(idValue)});
        return list.isEmpty() ? null : list.get(0);
    }

    public <T> List<T> findAll(Class<T> entityType) throws DbException {
        return read(entityType, tableOf(entityType), "", null);
    }

    public <T> T findFirst(Class<T> entityType) throws DbException {
        List<T> list = read(entityType, tableOf(entityType), " LIMIT 1", null);
        return list.isEmpty() ? null : list.get(0);
    }

    private TableInfo tableOf(Class<?> entityType) throws DbException {
        TableInfo table = TableInfo.of(entityType);
        try {
            database.execSQL(table.createSql);
        } catch (SQLException e) {
            throw new DbException(e);
        }
        return table;
    }

    private Cursor query(TableInfo table, String tail, String[] args) throws DbException {
        try {
            return database.rawQuery("SELECT * FROM " + table.quotedName + tail, args);
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    private <T> List<T> read(Class<T> entityType, TableInfo table, String tail, String[] args) throws DbException {
        List<T> list = new ArrayList<T>();
        Cursor cursor = query(table, tail, args);
        try {
            Constructor<T> constructor = entityType.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                T entity = constructor.newInstance();
                for (Map.Entry<String, Field> column : table.columns.entrySet()) {
                    int index = cursor.getColumnIndex(column.getKey());
                    if (index >= 0 && !cursor.isNull(index)) {
                        column.getValue().set(entity, readValue(cursor, index, column.getValue().getType()));
                    }
                }
                list.add(entity);
            }
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException
                | InvocationTargetException e) {
            throw new DbException(e);
        } finally {
            cursor.close();
        }
        return list;
    }

    private static Object readValue(Cursor cursor, int index, Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        } else if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        } else if (type == boolean.class || type == Boolean.class) {
            return cursor.getInt(index) != 0;
        } else if (type == double.class || type == Double.class) {
            return cursor.getDouble(index);
        } else if (type == float.class || type == Float.class) {
            return cursor.getFloat(index);
        } else if (type == Date.class) {
            return new Date(cursor.getLong(index));
        }
        return cursor.getString(index);
    }

    /** A model's table: its name, its @Column fields by column name and the id field. */
    private static final class TableInfo {
        private static final Map<Class<?>, TableInfo> CACHE = new HashMap<Class<?>, TableInfo>();
        final String quotedName;
        final Map<String, Field> columns = new LinkedHashMap<String, Field>();
        Field id;
        final String createSql;

        private TableInfo(Class<?> type) throws DbException {
            Table tableAnnotation = type.getAnnotation(Table.class);
            if (tableAnnotation == null) {
                throw new DbException(type.getName() + " has no @Table");
            }
            quotedName = '"' + tableAnnotation.name() + '"';
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quotedName).append(" (");
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    Column column = field.getAnnotation(Column.class);
                    if (column == null || columns.containsKey(column.name())) {
                        continue;
                    }
                    field.setAccessible(true);
                    if (!columns.isEmpty()) {
                        sql.append(", ");
                    }
                    columns.put(column.name(), field);
                    sql.append('"').append(column.name()).append("\" ").append(sqlType(field.getType()));
                    if (column.isId()) {
                        id = field;
                        sql.append(column.autoGen() ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
                    }
                }
            }
            createSql = sql.append(')').toString();
        }

        static synchronized TableInfo of(Class<?> type) throws DbException {
            TableInfo table = CACHE.get(type);
            if (table == null) {
                table = new TableInfo(type);
                CACHE.put(type, table);
            }
            return table;
        }

        private static String sqlType(Class<?> type) {
            if (type == String.class) {
                return "TEXT";
            } else if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
                return "REAL";
            }
            return "INTEGER";
        }

        boolean idAutoGen() {
            return id != null && id.getAnnotation(Column.class).autoGen();
        }

        String idWhere() throws DbException {
            if (id == null) {
                throw new DbException(quotedName + " has no id column");
            }
            return '"' + id.getAnnotation(Column.class).name() + "\" = ?";
        }

        String[] idArgs(Object entity) {
            return new String[]{String.valueOf(get(id, entity))};
        }

        Object get(Field field, Object entity) {
            try {
                return field.get(entity);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        /** The row's values; the id column only when withId. */
        ContentValues values(Object entity, boolean withId) {
            ContentValues values = new ContentValues();
            for (Map.Entry<String, Field> column : columns.entrySet()) {
                Field field = column.getValue();
                if (field == id && !withId) {
                    continue;
                }
                Object value = get(field, entity);
                String name = column.getKey();
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Date) {
                    values.put(name, ((Date) value).getTime());
                } else if (value instanceof Boolean) {
                    values.put(name, (Boolean) value ? 1 : 0);
                } else if (value instanceof Double || value instanceof Float) {
                    values.put(name, ((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    values.put(name, ((Number) value).longValue());
                } else {
                    values.put(name, value.toString());
                }
            }
            return values;
        }
    }
}
