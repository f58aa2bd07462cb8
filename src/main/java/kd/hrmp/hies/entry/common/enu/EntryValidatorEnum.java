/*
 * Lists the entry validators, each paired with an explicit order number and the binary class name
 * that Class.getName gives for its validator class.
 */
package kd.hrmp.hies.entry.common.enu;

import kd.hrmp.hies.entry.core.validate.EntryControlledBDValidator;
import kd.hrmp.hies.entry.core.validate.EntryDataRuleBDPermValidator;
import kd.hrmp.hies.entry.core.validate.EntryDataRulePermValidator;
import kd.hrmp.hies.entry.core.validate.EntryExistsValidator;
import kd.hrmp.hies.entry.core.validate.EntryFieldControlValidator;
import kd.hrmp.hies.entry.core.validate.EntryFormatValidator;
import kd.hrmp.hies.entry.core.validate.EntryMustFillInValidator;

public enum EntryValidatorEnum {
    //必录项校验
    MUST_FILL_IN_VALIDATOR(1,EntryMustFillInValidator.class.getName()),
    //存在性校验
    EXISTS_VALIDATOR(2,EntryExistsValidator.class.getName()),
    //格式校验
    FORMAT_VALIDATOR(3,EntryFormatValidator.class.getName()),
    //数据规则权限校验
    DATA_RULE_PERM_VALIDATOR(4, EntryDataRulePermValidator.class.getName()),
    //可控基础资料校验
    CONTROLLED_BD_PERM_VALIDATOR(5, EntryControlledBDValidator.class.getName()),
    //字段属性校验
    FIELD_CONTROL_PERM_VALIDATOR(6, EntryFieldControlValidator.class.getName()),
    //引用基础资料权限校验
    DATA_RULE_BD_PERM_VALIDATOR(7,EntryDataRuleBDPermValidator.class.getName()),
    //自定义校验
    CUSTOM_VALIDATOR(8,""),;

    //校验顺序
    private int order;
    //校验器类名
    private String className;

    EntryValidatorEnum(int order,String className){
        this.order = order;
        this.className = className;
    }

    /**
     * The order value is set explicitly and is not ordinal(): EXISTS_VALIDATOR returns 2 here
     * while its ordinal is 1. The values run from 1 to 8 in declaration order, so sorting by
     * either gives the same sequence.
     */
    public int getOrder() {
        return order;
    }

    public String getClassName() {
        return className;
    }
}
