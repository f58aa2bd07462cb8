/*
 * Base type for the entry import validators: each subclass fixes its order once and checks a list
 * of imported bills, writing any failures to the import log.
 */
package kd.hrmp.hies.entry.core.validate;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;

public abstract class AbstractEntryValidateHandler {
    /**
     * Set while the base constructor runs, before subclass fields are assigned, so
     * setValidatorRole must not read them.
     */
    private final ValidatorOrderEnum validatorOrderEnum = setValidatorRole();

    /**
     * 指定校验器优先级
     * @return 校验器顺序
     */
    public abstract ValidatorOrderEnum setValidatorRole();

    public ValidatorOrderEnum getValidatorOrderEnum() {
        return this.validatorOrderEnum;
    }

    /**
     * 校验数据
     * @param billDataList aggBillData
     * @param importLog ImportLog
     */
    public abstract void validate(List<ImportBillData> billDataList, ImportLog importLog);
}
