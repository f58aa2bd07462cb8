// Stand-in for the host platform: design-time description of a form, read from the classpath description
// metadata/<number>.json: its items (fields, entry grids, controls) and its form-level settings (plug-ins ...).
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.container.Container;
import kd.bos.metadata.form.container.ContainerAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.mvc.form.ControlTypes;

public class FormMetadata {
    private final String key;
    private final JSONObject description;
    private final List<ControlAp<?>> items = new ArrayList<>();

    /** Reads the description of the form; fails when there is none. */
    public FormMetadata(String formNumber) {
        this.key = formNumber;
        this.description = EntityMetadataCache.getDescription(formNumber);
        addFields(description.getJSONArray("fields"), null);
        addEntries(description.getJSONArray("entries"), null);
        addControls(description.getJSONArray("controls"));
    }

    private void addFields(JSONArray fields, EntryAp entry) {
        if (fields == null) {
            return;
        }
        for (int i = 0; i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            FieldAp ap = new FieldAp();
            describe(ap, field, entry == null ? null : entry.getKey(), i);
            ap.setType(field.getString("control"));
            items.add(ap);
            if (entry != null) {
                entry.getItems().add(ap);
            }
        }
    }

    private void addEntries(JSONArray entries, EntryAp outer) {
        if (entries == null) {
            return;
        }
        for (int i = 0; i < entries.size(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            EntryAp ap = new EntryAp();
            describe(ap, entry, outer == null ? null : outer.getKey(), i);
            String control = entry.getString("control");
            ap.setType(control != null ? control : "tree".equals(entry.getString("type")) ? "TreeEntryGrid" : "EntryGrid");
            items.add(ap);
            addFields(entry.getJSONArray("fields"), ap);
            addEntries(entry.getJSONArray("entries"), ap);
        }
    }

    private void addControls(JSONArray controls) {
        if (controls == null) {
            return;
        }
        Map<String, ControlAp<?>> byKey = new HashMap<>();
        for (ControlAp<?> ap : items) {
            byKey.put(ap.getKey(), ap);
        }
        List<ControlAp<?>> added = new ArrayList<>();
        for (int i = 0; i < controls.size(); i++) {
            JSONObject control = controls.getJSONObject(i);
            String type = control.getString("type") == null ? "Control" : control.getString("type");
            ControlAp<?> ap = Container.class.isAssignableFrom(ControlTypes.resolve(type)) ? new ContainerAp<>() : new ControlAp<>();
            describe(ap, control, control.getString("parent"), i);
            ap.setType(type);
            items.add(ap);
            added.add(ap);
            byKey.put(ap.getKey(), ap);
        }
        for (ControlAp<?> ap : added) {
            ControlAp<?> parent = ap.getParentId() == null ? null : byKey.get(ap.getParentId());
            if (parent instanceof ContainerAp) {
                ((ContainerAp<?>) parent).getItems().add(ap);
            }
        }
    }

    private static void describe(ControlAp<?> ap, JSONObject item, String parentId, int index) {
        ap.setKey(item.getString("key"));
        ap.setId(item.getString("key"));
        ap.setName(item.getString("name") == null ? null : new LocaleString(item.getString("name")));
        ap.setParentId(parentId);
        ap.setIndex(index);
        ap.setDescription(item);
    }

    public String getKey() {
        return key;
    }

    public LocaleString getName() {
        return new LocaleString(description.getString("name"));
    }

    /** Every item of the form (fields, entry grids, controls); parents are named by getParentId(). */
    public List<ControlAp<?>> getItems() {
        return items;
    }

    public ControlAp<?> getItem(String itemKey) {
        for (ControlAp<?> ap : items) {
            if (ap.getKey().equals(itemKey)) {
                return ap;
            }
        }
        return null;
    }

    /** A form-level setting of the description (modelType, listEntity, listDataProvider ...). */
    public String getSetting(String name) {
        return description.getString(name);
    }

    /** A form-level list setting of the description (plugins, listPlugins, listColumns); empty when absent. */
    public List<String> getSettingList(String name) {
        JSONArray values = description.getJSONArray(name);
        return values == null ? new ArrayList<>() : values.toJavaList(String.class);
    }
}
