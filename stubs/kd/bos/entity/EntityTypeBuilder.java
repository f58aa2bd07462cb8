// Stand-in for the host platform: builds a MainEntityType (entries, properties) from a JSON description.
package kd.bos.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AttachmentCountProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.UserProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.ext.hr.metadata.prop.MulQueryProp;
import kd.bos.ext.hr.metadata.prop.QueryProp;

public final class EntityTypeBuilder {
    /** Field type of the description -> property class. */
    private static final Map<String, Supplier<DynamicProperty>> FIELD_TYPES = new HashMap<>();

    static {
        FIELD_TYPES.put("text", TextProp::new);
        FIELD_TYPES.put("varchar", VarcharProp::new);
        FIELD_TYPES.put("picture", TextProp::new);
        FIELD_TYPES.put("largetext", LargeTextProp::new);
        FIELD_TYPES.put("multilangtext", MuliLangTextProp::new);
        FIELD_TYPES.put("integer", IntegerProp::new);
        FIELD_TYPES.put("long", LongProp::new);
        FIELD_TYPES.put("bigint", BigIntProp::new);
        FIELD_TYPES.put("decimal", DecimalProp::new);
        FIELD_TYPES.put("amount", AmountProp::new);
        FIELD_TYPES.put("price", PriceProp::new);
        FIELD_TYPES.put("date", DateProp::new);
        FIELD_TYPES.put("datetime", DateTimeProp::new);
        FIELD_TYPES.put("time", TimeProp::new);
        FIELD_TYPES.put("createdate", CreateDateProp::new);
        FIELD_TYPES.put("modifydate", ModifyDateProp::new);
        FIELD_TYPES.put("boolean", BooleanProp::new);
        FIELD_TYPES.put("combo", ComboProp::new);
        FIELD_TYPES.put("billstatus", ComboProp::new);
        FIELD_TYPES.put("mulcombo", MulComboProp::new);
        FIELD_TYPES.put("basedata", BasedataProp::new);
        FIELD_TYPES.put("org", OrgProp::new);
        FIELD_TYPES.put("user", UserProp::new);
        FIELD_TYPES.put("creater", CreaterProp::new);
        FIELD_TYPES.put("modifier", ModifierProp::new);
        FIELD_TYPES.put("query", QueryProp::new);
        FIELD_TYPES.put("flex", FlexProp::new);
        FIELD_TYPES.put("itemclass", ItemClassProp::new);
        FIELD_TYPES.put("itemclasstype", ItemClassTypeProp::new);
        FIELD_TYPES.put("mulbasedata", MulBasedataProp::new);
        FIELD_TYPES.put("mulquery", MulQueryProp::new);
        FIELD_TYPES.put("refbill", RefBillProp::new);
        FIELD_TYPES.put("admindivision", AdminDivisionProp::new);
        FIELD_TYPES.put("attachment", AttachmentProp::new);
        FIELD_TYPES.put("attachmentcount", AttachmentCountProp::new);
    }

    private EntityTypeBuilder() {
    }

    /**
     * Builds the main type of a description; with {@code onlyFields} non-null, only those header fields (plus the
     * key and the name/number properties) are kept and entries are left out.
     */
    public static MainEntityType build(Map<String, Object> desc, Set<String> onlyFields) {
        boolean basedata = "BaseFormModel".equals(desc.get("modelType")) || desc.containsKey("nameProperty")
                || desc.containsKey("numberProperty");
        MainEntityType main = basedata ? new BasedataEntityType() : new MainEntityType();
        main.setName((String) desc.get("number"));
        main.setDisplayName(new LocaleString((String) desc.getOrDefault("name", desc.get("number"))));
        main.setAlias((String) desc.get("table"));
        main.setAppId((String) desc.get("appId"));
        main.setMainOrg((String) desc.getOrDefault("mainOrg", ""));
        main.setBillNo((String) desc.get("billNo"));
        main.setBillStatus((String) desc.get("billStatus"));
        PKFieldProp pk = new PKFieldProp("string".equals(desc.get("pkType")) ? String.class : Long.class);
        addSystemProperty(main, pk, (String) desc.getOrDefault("pk", "id"));
        main.setPrimaryKey(pk);
        if (basedata) {
            BasedataEntityType bd = (BasedataEntityType) main;
            bd.setNameProperty((String) desc.getOrDefault("nameProperty", "name"));
            bd.setNumberProperty((String) desc.getOrDefault("numberProperty", "number"));
            if (onlyFields != null) {
                onlyFields.add(bd.getNameProperty());
                onlyFields.add(bd.getNumberProperty());
            }
        }
        addFields(main, list(desc.get("fields")), onlyFields);
        if (onlyFields == null) {
            addEntries(main, main, list(desc.get("entries")));
        }
        return main;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object value) {
        return value == null ? List.of() : (List<Map<String, Object>>) value;
    }

    private static void addSystemProperty(EntityType owner, DynamicProperty p, String name) {
        p.setName(name);
        p.setAlias(name);
        p.setDisplayName(new LocaleString(name));
        p.setSysField(true);
        owner.addProperty(p);
    }

    private static void addFields(EntityType owner, List<Map<String, Object>> fields, Set<String> onlyFields) {
        for (Map<String, Object> f : fields) {
            String type = String.valueOf(f.get("type"));
            if ("daterange".equals(type) || "timerange".equals(type)) {
                Class<? extends DynamicProperty> cls = "daterange".equals(type) ? DateProp.class : TimeProp.class;
                addRangePart(owner, f, "startDateFieldKey", "startName", cls, onlyFields);
                addRangePart(owner, f, "endDateFieldKey", "endName", cls, onlyFields);
                continue;
            }
            if (onlyFields != null && !onlyFields.contains((String) f.get("key"))) {
                continue;
            }
            owner.addProperty(createProperty(f));
            if ("largetext".equals(type)) {
                TextProp tag = new TextProp();
                tag.configure(f);
                tag.setName(tag.getName() + "_tag");
                tag.setMaxLenth(0);
                owner.addProperty(tag);
            }
        }
    }

    private static void addRangePart(EntityType owner, Map<String, Object> range, String keyAttr, String nameAttr,
            Class<? extends DynamicProperty> cls, Set<String> onlyFields) {
        Map<String, Object> part = new HashMap<>(range);
        part.put("key", range.get(keyAttr));
        part.put("name", range.getOrDefault(nameAttr, range.get(keyAttr)));
        if (onlyFields == null || onlyFields.contains((String) part.get("key"))) {
            part.put("type", cls == DateProp.class ? "date" : "time");
            owner.addProperty(createProperty(part));
        }
    }

    /** A property for one field description (see the type table). */
    public static DynamicProperty createProperty(Map<String, Object> field) {
        Supplier<DynamicProperty> factory = FIELD_TYPES.get(String.valueOf(field.get("type")));
        if (factory == null) {
            throw new IllegalArgumentException("Unknown field type " + field.get("type") + " of field " + field.get("key"));
        }
        DynamicProperty p = factory.get();
        p.configure(field);
        return p;
    }

    private static void addEntries(MainEntityType main, EntityType owner, List<Map<String, Object>> entries) {
        for (Map<String, Object> e : entries) {
            String kind = (String) e.getOrDefault("type", "entry");
            EntryType entry = newEntryType(kind);
            String key = (String) e.get("key");
            entry.setName(key);
            entry.setDisplayName(new LocaleString((String) e.getOrDefault("name", key)));
            entry.setAlias((String) e.get("table"));
            entry.setParent(owner);
            PKFieldProp pk = new PKFieldProp();
            addSystemProperty(entry, pk, "id");
            entry.setPrimaryKey(pk);
            addSystemProperty(entry, new IntegerProp(), "seq");
            if (entry instanceof TreeEntryType) {
                addSystemProperty(entry, new LongProp(), "pid");
            }
            addFields(entry, list(e.get("fields")), null);
            EntryProp prop = entry instanceof LinkEntryType ? new LinkEntryProp() : new EntryProp();
            prop.setName(key);
            prop.setAlias(entry.getAlias());
            prop.setDisplayName(entry.getDisplayName());
            prop.setItemType(entry);
            owner.addProperty(prop);
            main.registerEntity(entry);
            addEntries(main, entry, list(e.get("entries")));
        }
    }

    private static EntryType newEntryType(String kind) {
        switch (kind) {
            case "tree":
                return new TreeEntryType();
            case "sub":
                return new SubEntryType();
            case "link":
                return new LinkEntryType();
            case "nameversion":
                return new NameVersionEntryType();
            default:
                return new EntryType();
        }
    }
}
