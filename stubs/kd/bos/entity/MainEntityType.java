// Stand-in for the host platform: the type of a form/bill with all its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {
    private final Map<String, EntityType> entries = new LinkedHashMap<>();
    private String appId;
    private String mainOrg;
    private String billNo;
    private String billStatus;

    /** The main entity itself and every entry / sub entry, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        all.putAll(entries);
        return all;
    }

    /** Records an entry (or sub entry) type of this entity. */
    public void registerEntity(EntityType entity) {
        entries.put(entity.getName(), entity);
    }

    /** The fields of the main entity and of all entries, by name (the first one wins on a clash). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType entity : getAllEntities().values()) {
            entity.getFields().forEach(fields::putIfAbsent);
        }
        return fields;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The main organisation property (empty when none). */
    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }
}
