// Stand-in for the host platform: one link of a list operation column on one row.
package kd.bos.form.operatecol;

public class OperationColItem {
    private String operationKey;
    private String caption;
    private boolean visible = true;

    public OperationColItem(String operationKey, String caption) {
        this.operationKey = operationKey;
        this.caption = caption;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public String getCaption() {
        return caption;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
