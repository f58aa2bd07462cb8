// Stand-in for the host platform: import types of a template ("new", "update", "updateandnew", "delete").
package kd.hr.hies.common.enu;

public enum OprCategory {
    NEW("new"),
    UPDATE("update"),
    UPDATE_AND_NEW("updateandnew"),
    DELETE("delete");

    private final String value;

    OprCategory(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** Only adds rows. */
    public static boolean isNew(String importType) {
        return NEW.value.equals(importType);
    }

    /** Matches existing rows by the unique fields (update, or update and add). */
    public static boolean isUpdate(String importType) {
        return UPDATE.value.equals(importType) || UPDATE_AND_NEW.value.equals(importType);
    }
}
