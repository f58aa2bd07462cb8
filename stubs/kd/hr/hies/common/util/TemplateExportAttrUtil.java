// Stand-in for the host platform: the referenced properties a base data field can export (choices, captions, the pick dialog).
package kd.hr.hies.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import org.apache.commons.lang3.StringUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.field.ComboItem;

public final class TemplateExportAttrUtil {

    /** Multi-select pop-up (TemplatePopComboEditPlugin) used to pick the exported properties. */
    public static final String POP_COMBO_FORM = "hies_popcomboedit";

    private static final String CALLBACK_SELECTREFPROPS = "selectrefprops";

    private static final String TREE_ENTRY = "treeentryentity";

    private static final String CACHE_PREFIX = "refprops_";

    private TemplateExportAttrUtil() {
    }

    /**
     * Properties of the base data referenced by entity.field that can be exported next to it
     * (caption and key); taken from the view's page cache when cacheRefProps stored them there.
     */
    public static List<ComboItem> getRefProps(String entityNumber, String fieldNumber, IFormView view) {
        String cached = view == null ? null : view.getPageCache().get(CACHE_PREFIX + fieldNumber);
        Map<String, String> props = cached != null
            ? JSON.parseObject(cached, new TypeReference<LinkedHashMap<String, String>>() { })
            : readRefProps(entityNumber, fieldNumber);
        List<ComboItem> items = new ArrayList<>(props.size());
        props.forEach((key, caption) -> items.add(new ComboItem(new LocaleString(caption), key)));
        return items;
    }

    private static Map<String, String> readRefProps(String entityNumber, String fieldNumber) {
        Map<String, String> props = new LinkedHashMap<>();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        IDataEntityProperty field = type.getAllFields().get(fieldNumber);
        if (!(field instanceof IBasedataField)) {
            return props;
        }
        MainEntityType bdType = EntityMetadataCache.getDataEntityType(((IBasedataField) field).getBaseEntityId());
        for (IDataEntityProperty prop : bdType.getProperties()) {
            if (prop instanceof IFieldHandle) {
                LocaleString caption = prop.getDisplayName();
                props.put(prop.getName(), caption == null || StringUtils.isEmpty(caption.getLocaleValue()) ? prop.getName() : caption.getLocaleValue());
            }
        }
        return props;
    }

    /** Stores the exportable properties of the field in the page cache of the view. */
    public static void cacheRefProps(IDataModel model, String entityNumber, IDataEntityProperty field, IFormView view) {
        view.getPageCache().put(CACHE_PREFIX + field.getName(), JSON.toJSONString(readRefProps(entityNumber, field.getName())));
    }

    /** Captions of the chosen property keys of the field on the given row, joined with ",". */
    public static String getExportPropsDisplayName(String entityNumber, IFormView view, List<String> keys, int row) {
        String fieldNumber = rowFieldNumber(view, row);
        Map<String, String> captions = getRefProps(entityNumber, fieldNumber, view.getParentView() == null ? view : view.getParentView())
            .stream().collect(Collectors.toMap(item -> item.getValue().toLowerCase(), item -> item.getCaption().getLocaleValue(), (a, b) -> a));
        return keys.stream().map(key -> captions.getOrDefault(key.toLowerCase(), key)).collect(Collectors.joining(","));
    }

    /** Writes the chosen properties to the row: captions in "exptattr", keys in "exptattrtemp". */
    public static void setExportProps(String entityNumber, IFormView view, List<String> keys, int row) {
        IDataModel model = view.getModel();
        model.setValue("exptattr", getExportPropsDisplayName(entityNumber, view, keys, row), row);
        model.setValue("exptattrtemp", String.join(",", keys), row);
    }

    /**
     * Opens the multi-select pop-up with the exportable properties of the current row's base data
     * field; the chosen keys come back to the plug-in as a list under action "selectrefprops".
     */
    public static void showSelectExportPropForm(IFormView view, IFormPlugin plugin) {
        IDataModel model = view.getModel();
        int row = model.getEntryCurrentRowIndex(TREE_ENTRY);
        String entityNumber = (String) model.getEntryRowEntity(TREE_ENTRY, 0).get("childentity");
        String fieldNumber = rowFieldNumber(view, row);
        List<ComboItem> refProps = getRefProps(entityNumber, fieldNumber, view.getParentView());
        String lang = RequestContext.get() == null || RequestContext.get().getLang() == null
            ? LocaleString.DEFAULT_LANG : RequestContext.get().getLang().name();
        JSONArray items = new JSONArray();
        for (ComboItem item : refProps) {
            JSONObject caption = new JSONObject();
            caption.put(lang, item.getCaption().getLocaleValue());
            JSONObject entry = new JSONObject();
            entry.put("caption", caption);
            entry.put("value", item.getValue());
            items.add(entry);
        }
        String chosen = (String) model.getValue("exptattrtemp", row);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(POP_COMBO_FORM);
        parameter.setCustomParam("items", items);
        JSONArray values = new JSONArray();
        values.addAll(Arrays.asList(StringUtils.split(StringUtils.defaultString(chosen), ",")));
        parameter.setCustomParam("values", values);
        parameter.setCustomParam("maxselect", Math.max(refProps.size(), 1));
        parameter.setCustomParam("templatetype", "EXPT");
        parameter.setCloseCallBack(new CloseCallBack(plugin, CALLBACK_SELECTREFPROPS));
        view.showForm(parameter);
    }

    /** Field of a row of the field tree ("fieldnumber", possibly "entry.field"), as the field key. */
    private static String rowFieldNumber(IFormView view, int row) {
        Object fieldNumber = view.getModel().getValue("fieldnumber", row);
        return MethodUtil.getLastKey(fieldNumber == null ? "" : fieldNumber.toString());
    }
}
