// Stand-in for the host platform: data model of a bill or base data form.
package kd.bos.mvc.bill;

import kd.bos.entity.MainEntityType;
import kd.bos.mvc.form.FormDataModel;

public class BillModel extends FormDataModel {
    public BillModel(MainEntityType type) {
        super(type);
    }
}
