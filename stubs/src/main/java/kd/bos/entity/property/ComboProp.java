/*
 * Stand-in for the host platform: a drop-down (combo) field. The stand-in learns text fields from
 * the run's objects, so each text field is one of these: its items are the distinct texts set on
 * it so far, each named by itself.
 */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends TextProp {

    private final Set<String> values = new LinkedHashSet<>();

    public ComboProp(String name) {
        super(name);
    }

    /** Stand-in internal: records a text set on this field. */
    public synchronized void observe(String value) {
        if (!value.trim().isEmpty()) {
            values.add(value);
        }
    }

    public synchronized List<ValueMapItem> getComboItems() {
        List<ValueMapItem> items = new ArrayList<>();
        for (String value : values) {
            items.add(new ValueMapItem(value, new OrmLocaleValue(value)));
        }
        return items;
    }
}
