/*
 * Stand-in for the host platform: a field of an entity that a filter can name: its full path
 * ("billno", "entry.amount"), its own key and its property.
 */
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FilterField {

    private final String fullFieldName;
    private final IDataEntityProperty property;

    public FilterField(String fullFieldName, IDataEntityProperty property) {
        this.fullFieldName = fullFieldName;
        this.property = property;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }

    public String getSrcFieldKey() {
        return property.getName();
    }

    public IDataEntityProperty getSrcFieldProp() {
        return property;
    }
}
