// Stand-in for the host platform: sets the check boxes and import description of a row of a template field tree.
package kd.hr.hies.common.util;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.datamodel.IDataModel;

public final class TemplateUtil {

    private static final String IS_MUST_INPUT = "ismustinput";
    private static final String IS_IMPORT = "isimport";
    private static final String IMPORT_DESC = "fieldimportdesc";

    private TemplateUtil() {
    }

    public static void setIsMustInput(IDataModel model, Boolean mustInput, int row) {
        model.setValue(IS_MUST_INPUT, Boolean.TRUE.equals(mustInput), row);
    }

    public static void setIsImport(IDataModel model, Boolean isImport, int row) {
        model.setValue(IS_IMPORT, Boolean.TRUE.equals(isImport), row);
    }

    /** A required field is always imported. */
    public static void setIsMustInputTrue(IDataModel model, int row) {
        model.setValue(IS_MUST_INPUT, Boolean.TRUE, row);
        model.setValue(IS_IMPORT, Boolean.TRUE, row);
    }

    public static void setIsMustInputFalse(IDataModel model, int row) {
        model.setValue(IS_MUST_INPUT, Boolean.FALSE, row);
    }

    public static void setIsImportFalse(IDataModel model, int row) {
        model.setValue(IS_IMPORT, Boolean.FALSE, row);
    }

    public static void setImportDesc(IDataModel model, Object desc, int row) {
        model.setValue(IMPORT_DESC, desc, row);
    }

    /** The text of an import description, whether saved as multi-language value or as plain text. */
    public static Object getImportDescRealVal(Object desc) {
        if (desc instanceof ILocaleString) {
            return ((ILocaleString) desc).getLocaleValue();
        }
        return desc == null ? null : desc.toString();
    }
}
