/*
 * Stand-in for the host platform: a read-once set of rows held in memory, as a query hands it out.
 * It is read with hasNext/next, an iterator or a for-each loop; groupBy builds a new set with the
 * sums per group. Closing it drops the rows.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    /** The field names of a set, found without regard to case. */
    static final class Fields {
        final String[] names;
        final boolean unsetAsDefault;
        private final Map<String, Integer> index = new HashMap<>();

        Fields(String[] names, boolean unsetAsDefault) {
            this.names = names;
            this.unsetAsDefault = unsetAsDefault;
            for (int i = names.length - 1; i >= 0; i--) {
                index.put(names[i].toLowerCase(Locale.ROOT), i);
            }
        }

        int index(String name) {
            Integer i = index.get(name.toLowerCase(Locale.ROOT));
            if (i == null) {
                throw new IllegalArgumentException("Field not in the data set: " + name + " (fields: " + String.join(",", names) + ")");
            }
            return i;
        }
    }

    private final Fields fields;
    private List<Row> rows = new ArrayList<>();
    private int next;

    /** A set with these fields and rows of values in field order; null values read as null. */
    public DataSet(String[] fieldNames, List<Object[]> values) {
        this(fieldNames, values, false);
    }

    /**
     * With unsetAsDefault, a null value reads as the stored default that the property's getters
     * give (0, ""), as rows of stored objects do; otherwise as null, as a SQL NULL does.
     */
    public DataSet(String[] fieldNames, List<Object[]> values, boolean unsetAsDefault) {
        this.fields = new Fields(fieldNames, unsetAsDefault);
        for (Object[] row : values) {
            rows.add(new Row(fields, row));
        }
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return rows.get(next++);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /** Groups the rows not yet read by the values of the given fields, in order of first appearance. */
    public GroupbyDataSet groupBy(String[] groupFields) {
        List<Row> rest = new ArrayList<>(rows.subList(next, rows.size()));
        next = rows.size();
        return new GroupbyDataSet(fields, rest, groupFields);
    }

    @Override
    public void close() {
        rows = new ArrayList<>();
        next = 0;
    }

    @Override
    public String toString() {
        return String.join(",", fields.names) + " " + rows;
    }
}
