/*
 * Collects extra validators for an entry import, grouped by EntryValidatorEnum, together with a
 * flag for the data-rule validator. A Spring LinkedMultiValueMap keeps several handlers under one
 * key, in the order they were added, and keeps the keys in first-insertion order.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.List;

import kd.hrmp.hies.entry.common.enu.EntryValidatorEnum;
import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.hrmp.hies.entry.core.validate.AbstractEntryValidateHandler;
import kd.sdk.annotation.SdkPublic;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * @Description 初始化校验器前事件参数
 */
@SdkPublic(scriptName = "初始化校验器前事件参数")
public class BeforeInitValidatorEventArgs extends EntryImportBaseEventArgs {

    private static final long serialVersionUID = -7617956887517860555L;

    /**
     * Defaults to false until setEnableDataRuleValidator is called.
     */
    private boolean isEnableDataRuleValidator;

    /**
     * Created eagerly, so setValidator works without any prior setup.
     */
    private MultiValueMap<EntryValidatorEnum, AbstractEntryValidateHandler> abstractValidateHandler = new LinkedMultiValueMap<>();

    public BeforeInitValidatorEventArgs(EntryImportContext context) {
        super(context);
    }

    /**
     * @param validatorEnum 校验器Key
     * @param validateHandler 校验器
     * @Description 可以维护自定义的校验器
     */
    public void setValidator(EntryValidatorEnum validatorEnum, AbstractEntryValidateHandler validateHandler) {
        // Appends to the list for this key. Adding the same handler twice keeps both entries; for
        // example, two calls for one key give a list of size 2.
        abstractValidateHandler.add(validatorEnum, validateHandler);
    }

    public List<AbstractEntryValidateHandler> getAbstractValidateHandler(EntryValidatorEnum validatorEnum) {
        // Returns null for a key that never had a handler added, not an empty list.
        return this.abstractValidateHandler.get(validatorEnum);
    }

    public MultiValueMap<EntryValidatorEnum, AbstractEntryValidateHandler> getAbstractValidateHandler() {
        // Returns the live map, so changes made through it are seen by anyone reading these args.
        return abstractValidateHandler;
    }

    public boolean isEnableDataRuleValidator() {
        return isEnableDataRuleValidator;
    }

    public void setEnableDataRuleValidator(boolean enableDataRuleValidator) {
        isEnableDataRuleValidator = enableDataRuleValidator;
    }
}
