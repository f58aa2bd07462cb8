// Stand-in for the host platform: multi base data field; its value is a MulBasedataDynamicObjectCollection of rows
// (pkid, fbasedataid = referenced object, fbasedataid_id = its pk).
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty implements IBasedataField, IFieldHandle {
    public static final String REF_KEY = "fbasedataid";
    private final BasedataProp refProp = new BasedataProp();
    private String orgProp;
    private boolean showUsed = true;

    public MulBasedataProp() {
        DynamicObjectType rowType = new DynamicObjectType();
        PKFieldProp pk = new PKFieldProp();
        pk.setName("pkid");
        rowType.addProperty(pk);
        rowType.setPrimaryKey(pk);
        refProp.setName(REF_KEY);
        rowType.addProperty(refProp);
        setItemType(rowType);
    }

    @Override
    public void configure(Map<String, Object> desc) {
        super.configure(desc);
        getItemType().setName(getName());
        getItemType().setAlias((String) desc.get("table"));
        refProp.setBaseEntityId((String) desc.get("baseEntity"));
        orgProp = (String) desc.get("orgProp");
        showUsed = !Boolean.FALSE.equals(desc.get("showUsed"));
    }

    @Override
    public String getBaseEntityId() {
        return refProp.getBaseEntityId();
    }

    public void setBaseEntityId(String baseEntityId) {
        refProp.setBaseEntityId(baseEntityId);
    }

    @Override
    public DynamicObjectType getComplexType() {
        return refProp.getComplexType();
    }

    @Override
    public String getOrgProp() {
        return orgProp;
    }

    @Override
    public boolean isShowUsed() {
        return showUsed;
    }

    @Override
    protected DynamicObjectCollection newCollection(DynamicObject owner) {
        return new MulBasedataDynamicObjectCollection(getItemType(), owner);
    }

    /** Accepts rows of the row type, referenced base data objects, or pks. */
    @Override
    protected DynamicObject toRow(Object element) {
        if (element instanceof DynamicObject && isOfType((DynamicObject) element, getItemType())) {
            return (DynamicObject) element;
        }
        DynamicObject row = new DynamicObject(getItemType());
        row.set(REF_KEY, element);
        return row;
    }
}
