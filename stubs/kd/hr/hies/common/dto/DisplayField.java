// Stand-in for the host platform: one row of the column-caption editor (field number, name, caption shown in Excel).
package kd.hr.hies.common.dto;

import java.io.Serializable;

public class DisplayField implements Serializable {
    private static final long serialVersionUID = 1L;

    private String number;
    private String name;
    private String displayName;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
