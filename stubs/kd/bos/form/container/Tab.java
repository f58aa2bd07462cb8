// Stand-in for the host platform: a tab control whose pages are containers; one page is active.
package kd.bos.form.container;

public class Tab extends Container {
    private String activeTabKey;

    public void activeTab(String tabKey) {
        this.activeTabKey = tabKey;
    }

    public String getActiveTabKey() {
        return activeTabKey;
    }
}
