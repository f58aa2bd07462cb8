// Stand-in for the host platform: what to open (form id, custom params, parent page, callback, style).
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.OperationStatus;

public class FormShowParameter implements Cloneable {
    private String formId;
    private String pageId;
    private String parentPageId;
    private String rootPageId;
    private String appId;
    private String serviceAppId;
    private String caption;
    private Map<String, Object> customParams = new HashMap<>();
    private CloseCallBack closeCallBack;
    private OpenStyle openStyle = new OpenStyle();
    private OperationStatus status = OperationStatus.ADDNEW;

    /** Builds a parameter from a map with the keys formId, appId and caption. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> param) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId((String) param.get("formId"));
        p.setAppId((String) param.get("appId"));
        p.setCaption((String) param.get("caption"));
        return p;
    }

    /**
     * The copy a newly opened page gets: same settings, custom params passed through a JSON
     * round trip as the client-server hop would.
     */
    public FormShowParameter createCopy() {
        try {
            FormShowParameter copy = (FormShowParameter) super.clone();
            String json = JSON.toJSONString(customParams, SerializerFeature.DisableCircularReferenceDetect);
            copy.customParams = new HashMap<>(JSON.parseObject(json));
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceAppId() {
        return serviceAppId;
    }

    public void setServiceAppId(String serviceAppId) {
        this.serviceAppId = serviceAppId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams == null ? new HashMap<>() : customParams;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    /** The parameter that carries the page's settings; here the parameter itself. */
    public FormShowParameter getShowParameter() {
        return this;
    }

    /** Key under which the user's saved layout of this form is kept: the form id. */
    public String getSettingKey() {
        return formId;
    }
}
