// Stand-in for the host platform: the data currently loaded in a list.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ListModel {
    private DynamicObjectCollection data = new DynamicObjectCollection();

    public DynamicObjectCollection getData() {
        return data;
    }

    public void setData(DynamicObjectCollection data) {
        this.data = data;
    }

    public int getBillDataCount() {
        return data.size();
    }
}
