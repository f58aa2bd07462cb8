// Stand-in for the host platform: persistence/change flags of a data object.
package kd.bos.dataentity.entity;

public class DataEntityState {
    private boolean fromDatabase;
    private boolean bizChanged;
    private long[] bizChangeFlags = new long[0];

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public void setBizChanged(boolean bizChanged) {
        this.bizChanged = bizChanged;
    }

    public long[] getBizChangeFlags() {
        return bizChangeFlags;
    }

    public void setBizChangeFlags(long[] bizChangeFlags) {
        this.bizChangeFlags = bizChangeFlags;
    }
}
