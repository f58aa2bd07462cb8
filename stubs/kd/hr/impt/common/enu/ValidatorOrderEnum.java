// Stand-in for the host platform: where a custom validator runs relative to the built-in one it is attached to.
package kd.hr.impt.common.enu;

public enum ValidatorOrderEnum {
    BEFORE,
    DEFAULT,
    AFTER,
    REPLACE,
    IGNORE
}
