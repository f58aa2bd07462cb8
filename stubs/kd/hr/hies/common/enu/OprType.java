// Stand-in for the host platform: kind of operation (import or export).
package kd.hr.hies.common.enu;

public enum OprType {
    IMPORT("import"),
    EXPORT("export");

    private final String value;

    OprType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
