// Stand-in for the host platform: design metadata read from the classpath descriptions; a metadata id is the number.
package kd.bos.metadata.dao;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public final class MetadataDao {
    private MetadataDao() {
    }

    /** The id of the form/entity with this number, or null when there is no such description. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return EntityMetadataCache.findDescription(number) == null ? null : number;
    }

    /** Form metadata for {@link MetaCategory#Form}, entity metadata for {@link MetaCategory#Entity}. */
    public static Object readMeta(String id, MetaCategory category) {
        if (category == MetaCategory.Form) {
            return new FormMetadata(id);
        }
        return new EntityMetadata(EntityMetadataCache.getDescription(id));
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return readMeta(id, category);
    }
}
