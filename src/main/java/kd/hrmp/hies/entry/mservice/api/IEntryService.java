package kd.hrmp.hies.entry.mservice.api;

import java.util.Map;

import kd.hr.hies.common.dto.Result;

/**
* @desc 执行录入相关服务
*/
public interface IEntryService {

    /**
     * 下载当前模板
     * @param params 参数
     * @return 操作结果
     */
    Result downLoadCurrentTemplate(Map<String,Object> params);
    /**
     * 导出当前模板excel
     * @param params 参数
     * @return 操作结果
     */
    Result startExportExcel(Map<String,Object> params);

    /**
     * 回调afterUpload结束事件
     * @param params 参数
     * @return 操作结果
     */
    Result afterUploadFileEvent(Map<String,Object> params);
}
