// Stand-in for the host platform: base of plug-in event arguments (extension parameters and custom params).
package kd.hr.hies.common.dto;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractEventArgs implements Serializable {
    private static final long serialVersionUID = 1L;

    private String extParams;
    private ConcurrentHashMap<String, Object> customParams;

    protected AbstractEventArgs() {
        this.customParams = new ConcurrentHashMap<>();
    }

    protected AbstractEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams) {
        this.extParams = extParams;
        this.customParams = customParams == null ? new ConcurrentHashMap<>() : customParams;
    }

    public String getExtParams() {
        return extParams;
    }

    public void setExtParams(String extParams) {
        this.extParams = extParams;
    }

    public ConcurrentHashMap<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(ConcurrentHashMap<String, Object> customParams) {
        this.customParams = customParams;
    }
}
