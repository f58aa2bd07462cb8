// Stand-in for the host platform: how a base data value is written in Excel (number, name, number##name, id).
package kd.hr.hies.common.enu;

public enum BaseInfoFormatEnum {
    NUMBER("number"),
    NAME("name"),
    NUMBER_NAME("number_name"),
    ID("id");

    private final String code;

    BaseInfoFormatEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
