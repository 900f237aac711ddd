/*
 * Stand-in for the host platform: runs raw SQL on the in-memory H2 database (kd.bos.stub.Database),
 * whatever the route. The tables of the project's entities are their stored objects
 * (kd.bos.stub.Tables): filled from the store before a statement, written back after one that may
 * change them. Parameters bind to the "?" marks in order; a SqlParameter binds its value.
 * Ids come from the store's one counter.
 */
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.stub.Database;
import kd.bos.stub.Store;
import kd.bos.stub.Tables;

public final class DB {

    private DB() {
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, Tables.named(sql), params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw failed(sql, e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            String[] names = new String[meta.getColumnCount()];
            for (int i = 0; i < names.length; i++) {
                names[i] = meta.getColumnLabel(i + 1);
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return new DataSet(names, rows);
        });
    }

    /** Runs one statement of any kind (the runner runs a data file's SQL with this). */
    public static void execute(DBRoute route, String sql) {
        execute(route, sql, null);
    }

    public static void execute(DBRoute route, String sql, Object[] params) {
        List<Tables.Table> named = Tables.named(sql);
        try (PreparedStatement ps = prepare(sql, named, params)) {
            ps.execute();
            Tables.writeBack(named);
        } catch (SQLException e) {
            throw failed(sql, e);
        }
    }

    /** Runs an insert, update or delete and gives the number of rows it touched. */
    public static int update(DBRoute route, String sql, Object[] params) {
        List<Tables.Table> named = Tables.named(sql);
        try (PreparedStatement ps = prepare(sql, named, params)) {
            int count = ps.executeUpdate();
            Tables.writeBack(named);
            return count;
        } catch (SQLException e) {
            throw failed(sql, e);
        }
    }

    /** Runs the statement once per parameter set and gives the rows touched by each. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        List<Tables.Table> named = Tables.named(sql);
        try (PreparedStatement ps = prepare(sql, named, null)) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            int[] counts = ps.executeBatch();
            Tables.writeBack(named);
            return counts;
        } catch (SQLException e) {
            throw failed(sql, e);
        }
    }

    public static long genGlobalLongId() {
        return Store.nextId();
    }

    public static long genLongId(String tableName) {
        return Store.nextId();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.nextId();
        }
        return ids;
    }

    /** A statement on the database, the entities' tables that it names first filled from the store. */
    private static PreparedStatement prepare(String sql, List<Tables.Table> named, Object[] params) throws SQLException {
        Tables.fill(named);
        PreparedStatement ps = Database.connection().prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            if (value instanceof kd.bos.dataentity.SqlParameter) {
                value = ((kd.bos.dataentity.SqlParameter) value).getValue();
            }
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            if (value instanceof Date && !(value instanceof java.sql.Date || value instanceof Timestamp)) {
                value = new Timestamp(((Date) value).getTime());
            }
            ps.setObject(i + 1, value);
        }
    }

    private static RuntimeException failed(String sql, Exception e) {
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        return new KDException(e, new ErrorCode("db.sql", "SQL failed: {0} ({1})"), sql, e.getMessage());
    }
}
