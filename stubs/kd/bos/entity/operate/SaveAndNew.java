// Stand-in for the host platform: save, then start a new blank data object on the same page.
package kd.bos.entity.operate;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.form.FormView;

public class SaveAndNew extends Save {
    private final String oriOperateKey;

    public SaveAndNew(String operateKey) {
        super(operateKey);
        this.oriOperateKey = operateKey;
    }

    public String getOriOperateKey() {
        return oriOperateKey;
    }

    @Override
    public OperationResult execute(FormView view) {
        OperationResult result = super.execute(view);
        view.newData();
        return result;
    }
}
