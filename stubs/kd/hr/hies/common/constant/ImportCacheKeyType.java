// Stand-in for the host platform: kind of task whose state is kept in the app cache.
package kd.hr.hies.common.constant;

public enum ImportCacheKeyType {
    IMPORT("import"),
    EXPORT("export");

    private final String code;

    ImportCacheKeyType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
