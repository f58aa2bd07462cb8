// Stand-in for the host platform: design metadata of a field, with its import/export features.
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

import kd.bos.metadata.entity.EntityItem;

public class Field<T> extends EntityItem<T> {
    private final FieldFeatures features = new FieldFeatures();

    /** Reads the field description's attributes. */
    public void configure(Map<String, Object> desc) {
        features.setImportable(!Boolean.FALSE.equals(desc.get("importable")));
        features.setExportable(!Boolean.FALSE.equals(desc.get("exportable")));
    }

    public FieldFeatures getFeatures() {
        return features;
    }
}
