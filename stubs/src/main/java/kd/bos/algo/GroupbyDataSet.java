/*
 * Stand-in for the host platform: the builder of a grouped DataSet. finish() gives one row per
 * group with the group fields and the sums asked for (null values count as zero), each sum named
 * after its field.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class GroupbyDataSet {

    private final DataSet.Fields fields;
    private final List<Row> rows;
    private final String[] groupFields;
    private final List<String> sumFields = new ArrayList<>();

    GroupbyDataSet(DataSet.Fields fields, List<Row> rows, String[] groupFields) {
        this.fields = fields;
        this.rows = rows;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String field) {
        fields.index(field);
        sumFields.add(field);
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Row row : rows) {
            List<Object> key = new ArrayList<>();
            for (String field : groupFields) {
                key.add(row.get(field));
            }
            Object[] out = groups.computeIfAbsent(key, k -> {
                Object[] values = Arrays.copyOf(k.toArray(), groupFields.length + sumFields.size());
                Arrays.fill(values, groupFields.length, values.length, BigDecimal.ZERO);
                return values;
            });
            for (int i = 0; i < sumFields.size(); i++) {
                Object value = row.get(sumFields.get(i));
                int at = groupFields.length + i;
                out[at] = ((BigDecimal) out[at]).add(DynamicObject.toBigDecimal(value));
            }
        }
        String[] names = Arrays.copyOf(groupFields, groupFields.length + sumFields.size());
        for (int i = 0; i < sumFields.size(); i++) {
            names[groupFields.length + i] = sumFields.get(i);
        }
        return new DataSet(names, new ArrayList<>(groups.values()), fields.unsetAsDefault);
    }
}
