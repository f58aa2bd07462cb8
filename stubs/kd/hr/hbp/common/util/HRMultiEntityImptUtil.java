// Stand-in for the host platform: which entity fields may take part in an import.
package kd.hr.hbp.common.util;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.businessfield.BillStatusField;
import kd.bos.metadata.entity.businessfield.ModifierField;
import kd.bos.metadata.entity.businessfield.PrintCountField;
import kd.bos.metadata.entity.businessfield.UserAvatarField;
import kd.bos.metadata.entity.commonfield.AttachmentCountField;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IconField;
import kd.bos.metadata.entity.commonfield.PictureField;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.entity.commonfield.RadioGroupField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;

public final class HRMultiEntityImptUtil {

    private HRMultiEntityImptUtil() {
    }

    /** Importable, and not a status, check box, radio, modifier, picture, avatar, icon, attachment or print-count field. */
    public static boolean isValid(Field<?> field) {
        return field.getFeatures().isImportable()
                && !(field instanceof BillStatusField || field instanceof CheckBoxField || field instanceof RadioField
                || field instanceof RadioGroupField || field instanceof ModifierField || field instanceof PictureField
                || field instanceof UserAvatarField || field instanceof IconField
                || field instanceof AttachmentCountField || field instanceof AttachmentField
                || field instanceof PrintCountField);
    }

    /** True when one of the items is the property's field, or a date/time range whose start or end it is. */
    public static boolean isPropertyImport(List<EntityItem<?>> items, IDataEntityProperty prop) {
        String name = prop.getName();
        for (EntityItem<?> item : items) {
            if (name.equals(item.getKey())) {
                return true;
            }
            if (item instanceof DateRangeField && (name.equals(((DateRangeField) item).getStartDateFieldKey())
                    || name.equals(((DateRangeField) item).getEndDateFieldKey()))) {
                return true;
            }
            if (item instanceof TimeRangeField && (name.equals(((TimeRangeField) item).getStartDateFieldKey())
                    || name.equals(((TimeRangeField) item).getEndDateFieldKey()))) {
                return true;
            }
        }
        return false;
    }
}
