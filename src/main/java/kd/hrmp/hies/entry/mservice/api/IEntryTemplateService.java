package kd.hrmp.hies.entry.mservice.api;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hies.common.dto.Result;

/**
* @desc 模板服务接口
*/
public interface IEntryTemplateService {
    /**
     * 预览模板
     * @param template 当前模板动态实体对象
     * @param params 其他参数
     * @return 操作结果
     */
    Result genPreView(DynamicObject template, Map<String, Object> params);

    /**
     * 校验模板
     * @param params 其他参数
     * @return 操作结果
     */
    Result templateValidate(Map<String, Object> params);

    /**
     * 模板选择事件
     * @param params 其他参数
     * @return 操作结果
     */
    Result beforeShowTemplateSelectListEvent(Map<String, Object> params);
}
