/*
 * Stand-in for the host platform: an entity's table and its stored objects are one, as in the host.
 * The comments of the project's tables (cas_schema.sql) say which entity, or "entity.entry", a table
 * belongs to and which property (path) each column holds; in an entity's table fid is the object's
 * id, in an entry's table fid is the bill's id and fentryid the row's. Before a statement that names
 * such a table, the table is filled from the store; after a statement that may write, its rows go
 * back to the store: changed values are set, a row whose id is not stored adds an object or entry
 * row, and an object or entry row left without a row is deleted.
 */
package kd.bos.stub;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Tables {

    private static final String ID = "FID";
    private static final String ENTRY_ID = "FENTRYID";
    private static List<Table> tables;
    /** Each table's rows as the last fill left them, by [fid, fentryid]. */
    private static final Map<String, Map<List<Object>, Map<String, Object>>> FILLED = new LinkedHashMap<>();

    private Tables() {
    }

    /** A table of an entity (entry null) or of an entry; its columns by name, with property path and SQL type. */
    public static final class Table {
        private final String name;
        private final String entity;
        private final String entry;
        private final Pattern named;
        private final Map<String, String> paths = new LinkedHashMap<>();
        private final Map<String, Integer> types = new LinkedHashMap<>();
        private final Map<String, String> defaults = new LinkedHashMap<>();

        private Table(String name, String owner) {
            this.name = name;
            int dot = owner.indexOf('.');
            this.entity = dot < 0 ? owner : owner.substring(0, dot);
            this.entry = dot < 0 ? null : owner.substring(dot + 1);
            this.named = Pattern.compile("\\b" + name + "\\b", Pattern.CASE_INSENSITIVE);
        }
    }

    /** The entities' tables that the statement names. */
    public static synchronized List<Table> named(String sql) {
        return tables().stream().filter(table -> table.named.matcher(sql).find()).collect(Collectors.toList());
    }

    private static List<Table> tables() {
        if (tables == null) {
            List<Table> read = new ArrayList<>();
            try {
                DatabaseMetaData meta = Database.connection().getMetaData();
                try (ResultSet rs = meta.getTables(null, null, "%", new String[] {"TABLE"})) {
                    while (rs.next()) {
                        if (rs.getString("REMARKS") != null && !rs.getString("REMARKS").isEmpty()) {
                            read.add(new Table(rs.getString("TABLE_NAME"), rs.getString("REMARKS")));
                        }
                    }
                }
                for (Table table : read) {
                    try (ResultSet rs = meta.getColumns(null, null, table.name, "%")) {
                        while (rs.next()) {
                            table.paths.put(rs.getString("COLUMN_NAME"), rs.getString("REMARKS"));
                            table.types.put(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"));
                            table.defaults.put(rs.getString("COLUMN_NAME"), rs.getString("COLUMN_DEF"));
                        }
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            tables = read;
        }
        return tables;
    }

    /** Fills the tables from the stored objects (one row an object, or an entry row). */
    public static synchronized void fill(List<Table> named) throws SQLException {
        Connection connection = Database.connection();
        for (Table table : named) {
            try (Statement st = connection.createStatement()) {
                st.execute("DELETE FROM " + table.name);
            }
            for (DynamicObject bill : Store.find(table.entity)) {
                List<DynamicObject> rows = table.entry == null ? List.of(bill) : bill.getDynamicObjectCollection(table.entry);
                for (DynamicObject row : rows) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (String column : table.paths.keySet()) {
                        Object value = ID.equals(column) ? bill.getPkValue()
                                : ENTRY_ID.equals(column) ? row.getPkValue() : column(table, column, row);
                        if (value != null) {
                            values.put(column, value);
                        }
                    }
                    String sql = "INSERT INTO " + table.name + " (" + String.join(", ", values.keySet()) + ") VALUES ("
                            + values.keySet().stream().map(c -> "?").collect(Collectors.joining(", ")) + ")";
                    try (PreparedStatement ps = connection.prepareStatement(sql)) {
                        int i = 1;
                        for (Object value : values.values()) {
                            ps.setObject(i++, value);
                        }
                        ps.execute();
                    }
                }
            }
            Map<List<Object>, Map<String, Object>> filled = new LinkedHashMap<>();
            read(table).forEach(row -> filled.put(key(row), row));
            FILLED.put(table.name, filled);
        }
    }

    private static List<Object> key(Map<String, Object> row) {
        return java.util.Arrays.asList(Store.key(row.get(ID)), Store.key(row.get(ENTRY_ID)));
    }

    private static List<Map<String, Object>> read(Table table) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Statement st = Database.connection().createStatement();
                ResultSet rs = st.executeQuery("SELECT * FROM " + table.name + " ORDER BY _ROWID_")) {
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (String column : table.paths.keySet()) {
                    row.put(column, rs.getObject(column));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** The column's value of the object's property; null when the property is not set. */
    private static Object column(Table table, String column, DynamicObject obj) {
        Object value = obj.get(table.paths.get(column));
        if (value == null) {
            return null;
        }
        switch (table.types.get(column)) {
            case Types.BIGINT:
            case Types.INTEGER:
                return DynamicObject.toLong(value);
            case Types.DECIMAL:
            case Types.NUMERIC:
                return DynamicObject.toBigDecimal(value);
            case Types.TIMESTAMP:
                return new Timestamp(DynamicObject.toDate(value).getTime());
            default:
                String text = value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value.toString();
                return text.trim().isEmpty() ? " " : text;
        }
    }

    /** Puts the tables' rows back into the store. */
    public static synchronized void writeBack(List<Table> named) throws SQLException {
        for (Table table : named) {
            List<Map<String, Object>> rows = read(table);
            if (table.entry == null) {
                writeObjects(table, rows);
            } else {
                writeEntries(table, rows);
            }
        }
    }

    private static void writeObjects(Table table, List<Map<String, Object>> rows) {
        Map<Object, DynamicObject> changed = new LinkedHashMap<>();
        Set<Object> present = new HashSet<>();
        Set<List<Object>> seen = new HashSet<>();
        for (Map<String, Object> row : rows) {
            Object id = Store.key(row.get(ID));
            present.add(id);
            DynamicObject obj = changed.containsKey(id) ? changed.get(id) : Store.get(table.entity, id);
            if (obj == null) {
                obj = Store.newObject(table.entity);
                obj.set("id", id);
                changed.put(id, obj);
            }
            if (apply(table, row, obj, seen)) {
                changed.put(id, obj);
            }
        }
        for (DynamicObject obj : Store.find(table.entity)) {
            if (!present.contains(Store.key(obj.getPkValue()))) {
                Store.delete(table.entity, obj.getPkValue());
            }
        }
        Store.save(changed.values().toArray(new DynamicObject[0]));
    }

    private static void writeEntries(Table table, List<Map<String, Object>> rows) {
        Map<Object, List<Map<String, Object>>> byBill = rows.stream()
                .collect(Collectors.groupingBy(row -> Store.key(row.get(ID)), LinkedHashMap::new, Collectors.toList()));
        Set<List<Object>> seen = new HashSet<>();
        for (DynamicObject bill : Store.find(table.entity)) {
            List<Map<String, Object>> billRows = byBill.getOrDefault(Store.key(bill.getPkValue()), List.of());
            Set<Object> ids = billRows.stream().map(row -> Store.key(row.get(ENTRY_ID))).collect(Collectors.toSet());
            DynamicObjectCollection entries = bill.getDynamicObjectCollection(table.entry);
            boolean changed = entries.removeIf(entry -> !ids.contains(Store.key(entry.getPkValue())));
            for (Map<String, Object> row : billRows) {
                Object id = Store.key(row.get(ENTRY_ID));
                DynamicObject entry = entries.stream().filter(e -> !Long.valueOf(0L).equals(id) && id.equals(Store.key(e.getPkValue())))
                        .findFirst().orElse(null);
                if (entry == null) {
                    entry = entries.addNew();
                    entry.set("id", id);
                    changed = true;
                }
                changed |= apply(table, row, entry, seen);
            }
            if (changed) {
                Store.save(bill);
            }
        }
    }

    /**
     * Sets the properties whose column the statement changed (every one of a new row; of a row
     * inserted beside a filled one of the same key, those not left at the column's default); says
     * whether any did. The keys seen are those of the rows written back before: a later row of the
     * same key was inserted beside the filled one.
     */
    private static boolean apply(Table table, Map<String, Object> row, DynamicObject obj, Set<List<Object>> seen) {
        Map<String, Object> filled = FILLED.getOrDefault(table.name, Map.of()).get(key(row));
        boolean inserted = !seen.add(key(row));
        boolean changed = false;
        for (Map.Entry<String, String> column : table.paths.entrySet()) {
            Object value = row.get(column.getKey());
            if (column.getValue() == null || value == null || filled != null && Objects.equals(value, filled.get(column.getKey()))
                    || filled != null && inserted && isDefault(table.defaults.get(column.getKey()), value)) {
                continue;
            }
            String path = column.getValue();
            if (path.endsWith(".id")) {
                String name = path.substring(0, path.length() - 3);
                DynamicObject ref = null;
                if (DynamicObject.toLong(value) != 0L) {
                    ref = new DynamicObject(Store.referenceType(obj.getDataEntityType(), name));
                    ref.set("id", DynamicObject.toLong(value));
                }
                obj.set(name, ref);
            } else if (value instanceof Timestamp) {
                obj.set(path, new java.util.Date(((Timestamp) value).getTime()));
            } else if (value instanceof String && obj.get(path) instanceof Boolean) {
                obj.set(path, "1".equals(((String) value).trim()));
            } else {
                obj.set(path, value instanceof Integer ? Long.valueOf((Integer) value) : value);
            }
            changed = true;
        }
        return changed;
    }

    private static boolean isDefault(String columnDefault, Object value) {
        if (columnDefault == null) {
            return false;
        }
        if (columnDefault.startsWith("'")) {
            return columnDefault.substring(1, columnDefault.length() - 1).equals(value.toString());
        }
        return new BigDecimal(columnDefault).compareTo(DynamicObject.toBigDecimal(value)) == 0;
    }
}
