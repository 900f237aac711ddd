/*
 * Stand-in for the host platform: one property of an entity type.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    default Object getValueFast(Object dataEntity) {
        return getValue(dataEntity);
    }

    default void setValueFast(Object dataEntity, Object value) {
        setValue(dataEntity, value);
    }
}
