// Stand-in for the host platform: the per-thread request context (user, org, language, trace id, client path).
package kd.bos.context;

import java.io.Serializable;
import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private long currUserId;
    private long orgId;
    private Lang lang = Lang.zh_CN;
    private String traceId = UUID.randomUUID().toString().replace("-", "");
    private String clientFullContextPath;

    /** The context bound to the current thread, or null when none is bound. */
    public static RequestContext get() {
        return CURRENT.get();
    }

    /** The context bound to the current thread; a new default one is bound when none is. */
    public static RequestContext getOrCreate() {
        RequestContext rc = CURRENT.get();
        if (rc == null) {
            rc = new RequestContext();
            CURRENT.set(rc);
        }
        return rc;
    }

    /** Binds the context to the current thread; null unbinds. */
    public static void set(RequestContext rc) {
        if (rc == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(rc);
        }
    }

    public RequestContext copy() {
        RequestContext rc = new RequestContext();
        rc.currUserId = currUserId;
        rc.orgId = orgId;
        rc.lang = lang;
        rc.traceId = traceId;
        rc.clientFullContextPath = clientFullContextPath;
        return rc;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    /** The current user id as text (same value as getCurrUserId). */
    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public void setUserId(String userId) {
        this.currUserId = userId == null || userId.isEmpty() ? 0L : Long.parseLong(userId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }

    public void setClientFullContextPath(String clientFullContextPath) {
        this.clientFullContextPath = clientFullContextPath;
    }
}
