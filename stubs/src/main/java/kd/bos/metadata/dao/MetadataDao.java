/*
 * Stand-in for the host platform: reads design metadata. A form's id is its number, and its
 * runtime metadata carries the entity's display name (see DynamicObjectType.getDisplayName).
 */
package kd.bos.metadata.dao;

import kd.bos.metadata.form.FormMetadata;
import kd.bos.stub.Store;

public final class MetadataDao {

    private MetadataDao() {
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return new FormMetadata(Store.type(id).getDisplayName());
    }
}
