// Stand-in for the host platform: an operation of a page, run by key; this base does nothing but succeed.
package kd.bos.form.operate;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.form.FormView;

public class FormOperate {
    private final String operateKey;

    public FormOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperationResult execute(FormView view) {
        return new OperationResult(true, null);
    }
}
