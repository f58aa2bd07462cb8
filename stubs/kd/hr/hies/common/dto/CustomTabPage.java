// Stand-in for the host platform: a tab page of the template field editor (key and caption), usable as a map key.
package kd.hr.hies.common.dto;

import java.io.Serializable;
import java.util.Objects;

public class CustomTabPage implements Serializable {
    private static final long serialVersionUID = 1L;

    private String tabPageKey;
    private String tabPageName;

    public CustomTabPage() {
    }

    public CustomTabPage(String tabPageKey, String tabPageName) {
        this.tabPageKey = tabPageKey;
        this.tabPageName = tabPageName;
    }

    public String getTabPageKey() {
        return tabPageKey;
    }

    public void setTabPageKey(String tabPageKey) {
        this.tabPageKey = tabPageKey;
    }

    public String getTabPageName() {
        return tabPageName;
    }

    public void setTabPageName(String tabPageName) {
        this.tabPageName = tabPageName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CustomTabPage)) {
            return false;
        }
        CustomTabPage that = (CustomTabPage) o;
        return Objects.equals(tabPageKey, that.tabPageKey) && Objects.equals(tabPageName, that.tabPageName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tabPageKey, tabPageName);
    }

    @Override
    public String toString() {
        return tabPageKey + ":" + tabPageName;
    }
}
