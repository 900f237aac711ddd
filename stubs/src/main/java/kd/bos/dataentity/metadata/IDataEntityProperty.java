/*
 * Stand-in for the host platform: one property of an entity type.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
