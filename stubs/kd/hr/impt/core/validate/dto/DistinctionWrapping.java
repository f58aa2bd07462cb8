// Stand-in for the host platform: groups referenced bill numbers by (entity, referenced bill entity, field) for one query.
package kd.hr.impt.core.validate.dto;

import java.util.Objects;

import kd.bos.entity.property.RefBillProp;

public class DistinctionWrapping {

    private final String entityId;
    private final String bdType;
    private final String fieldKey;
    private RefBillProp property;

    public DistinctionWrapping(String entityId, String bdType, String fieldKey) {
        this.entityId = entityId;
        this.bdType = bdType;
        this.fieldKey = fieldKey;
    }

    public String getEntityId() {
        return entityId;
    }

    /** The referenced bill entity. */
    public String getBdType() {
        return bdType;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public RefBillProp getProperty() {
        return property;
    }

    public void setProperty(RefBillProp property) {
        this.property = property;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DistinctionWrapping)) {
            return false;
        }
        DistinctionWrapping that = (DistinctionWrapping) o;
        return Objects.equals(entityId, that.entityId) && Objects.equals(bdType, that.bdType)
            && Objects.equals(fieldKey, that.fieldKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entityId, bdType, fieldKey);
    }
}
