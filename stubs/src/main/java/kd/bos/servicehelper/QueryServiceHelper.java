/*
 * Stand-in for the host platform: queries on the in-memory store giving flat rows. The selection
 * "id, org.name orgname, entry.amount" names each row value by its alias, else by its path; a
 * reference selected alone gives its id, a multi-language text its plain value. When entry fields
 * are selected there is one row per entry row (a bill with no rows gives one row), and the filters
 * are tested on each bill-with-that-row. "field desc, other" orders the rows.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return query(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy,
            int top) {
        List<DynamicObject> rows = rows(entity, selectFields, filters, orderBy);
        if (top >= 0 && rows.size() > top) {
            rows = rows.subList(0, top);
        }
        return new DynamicObjectCollection(rows.isEmpty() ? null : rows.get(0).getDynamicObjectType(), null, rows);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = rows(entity, selectFields, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The same flat rows as query, handed out as a DataSet whose fields are the selection's names. */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
            String orderBy) {
        String[] names = parseFields(selectFields).stream().map(f -> f[1]).toArray(String[]::new);
        List<Object[]> values = new ArrayList<>();
        for (DynamicObject row : rows(entity, selectFields, filters, orderBy)) {
            values.add(Arrays.stream(names).map(row.values()::get).toArray());
        }
        return new DataSet(names, values, true);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.find(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return Store.get(entity, pk) != null;
    }

    /** Stand-in internal: the selection as {path, name} pairs ("org.name orgname", "a as b", "id"). */
    public static List<String[]> parseFields(String selectFields) {
        List<String[]> fields = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] words = item.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            fields.add(new String[]{words[0], words[words.length - 1]});
        }
        return fields;
    }

    /** Stand-in internal: the flat rows of a query, before any top limit. */
    public static List<DynamicObject> rows(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<String[]> fields = parseFields(selectFields);
        List<String> paths = new ArrayList<>();
        fields.forEach(f -> paths.add(f[0]));
        List<DynamicObject> views = new ArrayList<>();
        for (DynamicObject bill : Store.find(entity)) {
            for (DynamicObject view : expand(bill, paths)) {
                if (QFilter.testAll(view, filters)) {
                    views.add(view);
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            views.sort(order(orderBy));
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject view : views) {
            DynamicObject row = new DynamicObject(rowType);
            for (String[] field : fields) {
                row.set(field[1], flat(view.get(field[0])));
            }
            rows.add(row);
        }
        return rows;
    }

    /** Stand-in internal: an order on objects by "path [asc|desc], ...". */
    public static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> order = (a, b) -> 0;
        for (String item : orderBy.split(",")) {
            String[] words = item.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String path = words[0];
            Comparator<DynamicObject> one = (a, b) -> QFilter.order(a.get(path), b.get(path));
            order = order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? one.reversed() : one);
        }
        return order;
    }

    private static Object flat(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value;
    }

    /** The bill once per combination of rows of the entries the paths go into. */
    private static List<DynamicObject> expand(DynamicObject obj, List<String> paths) {
        Set<String> entries = new LinkedHashSet<>();
        for (String path : paths) {
            int dot = path.indexOf('.');
            if (dot > 0 && obj.values().get(path.substring(0, dot)) instanceof DynamicObjectCollection) {
                entries.add(path.substring(0, dot));
            }
        }
        List<DynamicObject> out = new ArrayList<>();
        if (entries.isEmpty()) {
            out.add(obj);
            return out;
        }
        String entry = entries.iterator().next();
        List<String> inner = new ArrayList<>();
        List<String> others = new ArrayList<>();
        for (String path : paths) {
            if (path.startsWith(entry + ".")) {
                inner.add(path.substring(entry.length() + 1));
            } else {
                others.add(path);
            }
        }
        DynamicObjectCollection rows = (DynamicObjectCollection) obj.values().get(entry);
        List<DynamicObject> subRows = new ArrayList<>();
        for (DynamicObject row : rows) {
            subRows.addAll(expand(row, inner));
        }
        if (subRows.isEmpty()) {
            subRows.add(null);
        }
        for (DynamicObject subRow : subRows) {
            DynamicObject view = new DynamicObject(obj.getDynamicObjectType());
            view.values().putAll(obj.values());
            DynamicObjectCollection one = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
            if (subRow != null) {
                one.add(subRow);
            }
            view.values().put(entry, one);
            out.addAll(expand(view, others));
        }
        return out;
    }
}
