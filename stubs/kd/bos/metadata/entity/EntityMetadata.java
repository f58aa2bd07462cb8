// Stand-in for the host platform: entity design metadata: items for the entity, its entries and fields.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.metadata.entity.businessfield.BillStatusField;
import kd.bos.metadata.entity.businessfield.ModifierField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.AttachmentCountField;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.PictureField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;

public class EntityMetadata {
    /** Field type of the description -> item class (types not listed give a plain Field). */
    private static final Map<String, Supplier<Field<?>>> FIELD_ITEMS = new HashMap<>();

    static {
        FIELD_ITEMS.put("billstatus", BillStatusField::new);
        FIELD_ITEMS.put("modifier", ModifierField::new);
        FIELD_ITEMS.put("mulbasedata", MulBasedataField::new);
        FIELD_ITEMS.put("mulquery", MulBasedataField::new);
        FIELD_ITEMS.put("attachment", AttachmentField::new);
        FIELD_ITEMS.put("attachmentcount", AttachmentCountField::new);
        FIELD_ITEMS.put("boolean", CheckBoxField::new);
        FIELD_ITEMS.put("picture", PictureField::new);
        FIELD_ITEMS.put("daterange", DateRangeField::new);
        FIELD_ITEMS.put("timerange", TimeRangeField::new);
    }

    private final String key;
    private final List<EntityItem<?>> items = new ArrayList<>();

    public EntityMetadata(Map<String, Object> desc) {
        key = (String) desc.get("number");
        EntityItem<?> root = item(new EntityItem<>(), desc, null);
        root.setKey(key);
        addChildren(desc, key);
    }

    @SuppressWarnings("unchecked")
    private void addChildren(Map<String, Object> entity, String parentId) {
        for (Map<String, Object> f : (List<Map<String, Object>>) entity.getOrDefault("fields", List.of())) {
            Field<?> field = FIELD_ITEMS.getOrDefault(String.valueOf(f.get("type")), Field::new).get();
            field.configure(f);
            item(field, f, parentId);
        }
        for (Map<String, Object> e : (List<Map<String, Object>>) entity.getOrDefault("entries", List.of())) {
            EntityItem<?> entry = item(new EntityItem<>(), e, parentId);
            addChildren(e, entry.getId());
        }
    }

    private EntityItem<?> item(EntityItem<?> item, Map<String, Object> desc, String parentId) {
        item.setKey((String) desc.get("key"));
        item.setId((String) desc.getOrDefault("id", desc.getOrDefault("key", desc.get("number"))));
        item.setName((String) desc.getOrDefault("name", item.getKey()));
        item.setParentId(parentId);
        items.add(item);
        return item;
    }

    public String getKey() {
        return key;
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }

    /** The item with this id (an item's key also identifies it); null when there is none. */
    public EntityItem<?> getItemById(String id) {
        for (EntityItem<?> item : items) {
            if (id.equals(item.getId())) {
                return item;
            }
        }
        for (EntityItem<?> item : items) {
            if (id.equals(item.getKey())) {
                return item;
            }
        }
        return null;
    }
}
