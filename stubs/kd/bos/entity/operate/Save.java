// Stand-in for the host platform: the save operation: stores the page's data object.
package kd.bos.entity.operate;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;

public class Save extends FormOperate {
    public Save(String operateKey) {
        super(operateKey);
    }

    @Override
    public OperationResult execute(FormView view) {
        DataStore.save(view.getModel().getDataEntity());
        return new OperationResult(true, null);
    }
}
