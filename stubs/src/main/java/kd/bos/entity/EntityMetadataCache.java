/*
 * Stand-in for the host platform: the metadata of an entity, which is the store's type for it,
 * learnt from the objects of the run.
 */
package kd.bos.entity;

import kd.bos.stub.Store;

public final class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entity) {
        return Store.type(entity);
    }
}
