// Stand-in for the host platform: template kinds (import template, export template).
package kd.hr.hies.common.enu;

public enum TemplateTypeEnum {
    IMPT("IMPT"),
    EXPT("EXPT");

    private final String code;

    TemplateTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
