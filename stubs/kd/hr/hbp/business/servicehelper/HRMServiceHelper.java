// Stand-in for the host platform: calls HR micro-services by app, service and method name.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public final class HRMServiceHelper {
    private HRMServiceHelper() {
    }

    /** Runs the named service method; the services known here are listed in the switch. */
    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        String name = appId + "." + serviceName + "." + methodName;
        switch (name) {
            case "hrcs.IHRCSService.queryPromptContent":
                return queryPromptContent((String) args[0], (String) args[1]);
            default:
                throw new KDBizException("No HR service " + name);
        }
    }

    /** Prompt texts configured for a form's control: hrcs_promptconfig records (entity, controlkey, content). */
    private static List<String> queryPromptContent(String entityNumber, String controlKey) {
        QFilter filter = new QFilter("entity", "=", entityNumber).and("controlkey", "=", controlKey);
        List<String> contents = new ArrayList<>();
        for (DynamicObject prompt : DataStore.loadOptional("hrcs_promptconfig", new QFilter[]{filter})) {
            contents.add(prompt.getString("content"));
        }
        return contents;
    }
}
