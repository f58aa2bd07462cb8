/*
 * Backs the template-related calls of the import wizard: building a preview, checking a template
 * configuration, and letting plugins shape the template selection list. Each method returns a
 * Result that becomes a failure with code "999" when an exception occurs. The selection-list
 * method fires plugins with the "config" type and then reduces the event args to a serializable
 * form, turning filters into strings and dropping the view and model, before returning the args as
 * the Result data.
 */
package kd.hrmp.hies.entry.mservice;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.ReflectUtil;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.util.MethodUtil;
import kd.hrmp.hies.entry.business.template.EntryExcelCfgTplGenerator;
import kd.hrmp.hies.entry.common.HiesEntryRes;
import kd.hrmp.hies.entry.common.plugin.EntryEventConstant;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeShowTemplateSelectListEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImpPluginEngine;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;
import kd.hrmp.hies.entry.common.plugin.impt.UserEntryImportPluginUtil;
import kd.hrmp.hies.entry.core.validate.util.EntryTemplateUtils;
import kd.hrmp.hies.entry.mservice.api.IEntryTemplateService;

public class EntryTemplateService implements IEntryTemplateService {

    private static Log log = LogFactory.getLog(EntryTemplateService.class);

    /**
     * 生成模板预览
     */
    @Override
    public Result genPreView(DynamicObject templateData, Map<String, Object> mapParam) {
        Result result = new Result();
        result.setSuccess(true);
        try {
            // All of the preview work is done by the configuration template generator. Its URL
            // becomes the Result data.
            String url = EntryExcelCfgTplGenerator.genPreView(templateData, mapParam);
            result.setData(url);
        } catch (Throwable e) {
            log.error(e);
            result.setSuccess(false);
            result.setCode("999");
            result.setMsg(e.getMessage());
        }
        return result;
    }

    /**
     * 智能向导的模板配置界面校验
     */
    @Override
    public Result templateValidate(Map<String, Object> params) {
        Result result = new Result();
        result.setSuccess(true);
        try {
            // The whole check result is returned as data even on failure, so the caller can read
            // its details. A non-empty "msg" is what marks failure: for example {"msg": "x"}
            // produces success false, code "999" and message "x".
            Map<String, Object> ret = EntryTemplateUtils.checkTemplate(params);
            result
                    .setData(ret);
            String msg = (String) ret.get("msg");
            if (StringUtils.isNotEmpty(msg)) {
                result.setCode("999");
                result.setSuccess(false);
                result.setMsg(msg);
            }

        } catch (Exception e) {
            log.error(e);
            result.setSuccess(false);
            result.setCode("999");
            result.setMsg(e.getMessage());
        }
        return result;
    }

    /**
     * 智能向导点击模板配置界面的模板导航选择之前事件
     */
    @Override
    public Result beforeShowTemplateSelectListEvent(Map<String, Object> params) {
        Result result = new Result();
        result.setSuccess(true);
        try {
            String extParam = (String) params.get("extParam");
            String entityId = (String) params.get("formId");
            String entryKey = (String) params.get("entryKey");
            // Without an entry key no plugins or args can be built, so the method stops with a
            // localized message in a failed Result.
            if (StringUtils.isEmpty(entryKey)) {
                throw new KDBizException(
                        ResManager.loadKDString("请先配置操作参数。", HiesEntryRes.EntryTemplateService_0.resId(), "hrmp-hies-entry"));
            }
            log.info("HREntryImportStartPlugin entryKey:{}", entryKey);

            IFormView parentView = MethodUtil.initFormView((String) params.get("pageId"));
            BeforeShowTemplateSelectListEventArgs args = new BeforeShowTemplateSelectListEventArgs(extParam, entityId,
                    entryKey, parentView, "config");

            // The show form ids are set before the event fires so that plugins can read or replace
            // them.
            args.setShowFormId((String) params.get("showFormId"));
            args.setShowBillFormId((String) params.get("showBillFormId"));

            Object opPlugin = params.get("importPlugin");
            // 添加插件点
            List<HREntryImportPlugin> hrImportPlugin = UserEntryImportPluginUtil
                    .getHREntryImportPlugin((String) opPlugin, null, extParam, null, entityId, entryKey, parentView,
                            parentView.getModel(), "config");

            // 插件点3，选择模板前；
            HREntryImpPluginEngine.fireImptPluginEvent(hrImportPlugin, EntryEventConstant.BEFORE_SHOW_TEMPLATE_SELECT_LIST, args);

            // 过滤条件序列化为字符串后传出
            List<String> qfilterstr = new LinkedList<>();
            // Plugins may add query filters. Each filter is turned into a string with
            // toSerializedString and stored through the reflective setqFilterListStr call, and the
            // filter list is then cleared so that only strings leave the service. For example, two
            // filters become two strings.
            if (args.getqFilterList() != null) {
                args.getqFilterList().forEach(item -> {
                    qfilterstr.add(item.toSerializedString());
                });
                ReflectUtil.invoke(args, "setqFilterListStr", qfilterstr);
                args.getqFilterList().clear();
            }
            // 避免序列化失败
            args.setFormView(null);
            args.setDataModel(null);
            result.setData(args);
        } catch (Throwable e) {
            // Throwable is caught, so failures inside plugins are also reported through the Result
            // rather than thrown.
            log.error(e);
            result.setSuccess(false);
            result.setCode("999");
            result.setMsg(e.getMessage());
        }
        return result;
    }

}
