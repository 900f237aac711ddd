/*
 * Stand-in for the host platform: the metadata of an entity, which is the store's type for it,
 * learnt from the objects of the run.
 */
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.stub.Store;

public final class MetadataServiceHelper {

    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String entity) {
        return Store.type(entity);
    }
}
