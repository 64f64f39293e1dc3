// Stand-in for xUtils3's TableEntity: the table of an entity class read from @Table/@Column, and its row mapping.
package org.xutils.db.table;

import android.content.ContentValues;
import android.database.Cursor;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;
import org.xutils.ex.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

public final class TableEntity<T> {

    private final Class<T> entityType;
    private final String name;
    private final Map<String, Field> columns = new LinkedHashMap<String, Field>();
    private String idName;

    public TableEntity(Class<T> entityType) throws DbException {
        Table table = entityType.getAnnotation(Table.class);
        if (table == null) {
            throw new DbException("no @Table on " + entityType.getName());
        }
        this.entityType = entityType;
        this.name = table.name();
        for (Class<?> c = entityType; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                Column column = f.getAnnotation(Column.class);
                if (column == null || Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                if (sqlType(f.getType()) == null) {
                    throw new DbException("unsupported column type " + f.getType().getName() + " of " + f.getName());
                }
                f.setAccessible(true);
                columns.put(column.name(), f);
                if (column.isId()) {
                    idName = column.name();
                }
            }
        }
        if (idName == null) {
            throw new DbException("no id column in " + entityType.getName());
        }
    }

    public String getName() {
        return name;
    }

    public Class<T> getEntityType() {
        return entityType;
    }

    public String getIdName() {
        return idName;
    }

    public String createTableSql() {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(name).append("\" (");
        String sep = "";
        for (Map.Entry<String, Field> e : columns.entrySet()) {
            sb.append(sep).append('"').append(e.getKey()).append("\" ").append(sqlType(e.getValue().getType()));
            // The id column gets a plain PRIMARY KEY, without the AUTOINCREMENT that xUtils3 adds
            // for an auto id. An INTEGER id is therefore SQLite's rowid alias, and the id of a
            // deleted last row can be handed out again.
            if (e.getKey().equals(idName)) {
                sb.append(" PRIMARY KEY");
            }
            sep = ", ";
        }
        return sb.append(')').toString();
    }

    public Object getIdValue(Object entity) throws DbException {
        return get(columns.get(idName), entity);
    }

    /** True when the id is numeric and still 0 or null, so the row id is to be bound to it. */
    public boolean needsRowId(Object entity) throws DbException {
        Object id = getIdValue(entity);
        return "INTEGER".equals(sqlType(columns.get(idName).getType()))
                && (id == null || (id instanceof Number && ((Number) id).longValue() == 0));
    }

    public void setRowId(Object entity, long rowId) throws DbException {
        Field f = columns.get(idName);
        Class<?> t = f.getType();
        set(f, entity, t == int.class || t == Integer.class ? (Object) (int) rowId : (Object) rowId);
    }

    /** Values of the named columns, or of all columns when none is named. */
    public ContentValues toValues(Object entity, String... columnNames) throws DbException {
        ContentValues values = new ContentValues();
        Iterable<String> names = columnNames == null || columnNames.length == 0
                ? columns.keySet() : java.util.Arrays.asList(columnNames);
        for (String column : names) {
            Field f = columns.get(column);
            if (f == null) {
                throw new DbException("no column " + column + " in " + name);
            }
            Object v = get(f, entity);
            if (v == null) {
                values.putNull(column);
            } else if (v instanceof Boolean) {
                values.put(column, (Boolean) v ? 1 : 0);
            } else if (v instanceof Integer || v instanceof Long) {
                values.put(column, ((Number) v).longValue());
            } else if (v instanceof Double) {
                values.put(column, (Double) v);
            } else if (v instanceof byte[]) {
                values.put(column, (byte[]) v);
            } else {
                values.put(column, (String) v);
            }
        }
        return values;
    }

    public T fromCursor(Cursor cursor) throws DbException {
        T entity;
        try {
            Constructor<T> constructor = entityType.getDeclaredConstructor();
            constructor.setAccessible(true);
            entity = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DbException(e);
        }
        for (Map.Entry<String, Field> e : columns.entrySet()) {
            int i = cursor.getColumnIndex(e.getKey());
            if (i < 0 || cursor.isNull(i)) {
                continue;
            }
            Field f = e.getValue();
            Class<?> t = f.getType();
            Object v;
            if (t == int.class || t == Integer.class) {
                v = cursor.getInt(i);
            } else if (t == long.class || t == Long.class) {
                v = cursor.getLong(i);
            } else if (t == boolean.class || t == Boolean.class) {
                v = cursor.getInt(i) != 0;
            } else if (t == double.class || t == Double.class) {
                v = cursor.getDouble(i);
            } else if (t == byte[].class) {
                v = cursor.getBlob(i);
            } else {
                v = cursor.getString(i);
            }
            set(f, entity, v);
        }
        return entity;
    }

    private static String sqlType(Class<?> t) {
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == boolean.class || t == Boolean.class) {
            return "INTEGER";
        }
        if (t == double.class || t == Double.class) {
            return "REAL";
        }
        if (t == byte[].class) {
            return "BLOB";
        }
        return t == String.class ? "TEXT" : null;
    }

    private static Object get(Field f, Object entity) throws DbException {
        try {
            return f.get(entity);
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    private static void set(Field f, Object entity, Object value) throws DbException {
        try {
            f.set(entity, value);
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
    }
}
