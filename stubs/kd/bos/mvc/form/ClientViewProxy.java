// Stand-in for the host platform: records the actions a page sends to its client, in order.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {
    private final List<Map<String, Object>> actions = new ArrayList<>();

    @Override
    public void addAction(String actionName, Object param) {
        Map<String, Object> action = new LinkedHashMap<>();
        action.put("action", actionName);
        action.put("param", param);
        actions.add(action);
    }

    public List<Map<String, Object>> getActions() {
        return actions;
    }
}
