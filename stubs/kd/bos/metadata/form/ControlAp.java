// Stand-in for the host platform: design-time item of a form (a control): key, parent, position, control type and its description.
package kd.bos.metadata.form;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp<T> {
    private String id;
    private String key;
    private LocaleString name;
    private String parentId;
    private int index;
    private String type;
    private Map<String, Object> description = new HashMap<>();

    public ControlAp() {
    }

    protected ControlAp(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /** Simple class name of the control this item becomes (null for a field: chosen from its property). */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** The item's entry in the form description (extra keys such as items, startDateFieldKey). */
    public Map<String, Object> getDescription() {
        return description;
    }

    public void setDescription(Map<String, Object> description) {
        this.description = description;
    }

    /** The client description of the control: key, id, type (containers add their items). */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", id);
        control.put("key", key);
        control.put("type", type);
        if (name != null) {
            control.put("name", name.getLocaleValue());
        }
        return control;
    }
}
