/*
 * Stand-in for the host platform: fills the referenced (base) data of data entities.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

@FunctionalInterface
public interface IRefrencedataProvider {

    void fillReferenceData(Object[] dataEntities, DynamicObjectType type);
}
