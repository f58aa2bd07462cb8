// Stand-in for the host platform: control classes by the simple names used as "type" in form descriptions.
package kd.bos.mvc.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;

public final class ControlTypes {
    private static final String[] PACKAGES = {"kd.bos.form.control", "kd.bos.form.field", "kd.bos.form.container",
            "kd.bos.list", "kd.bos.ext.hr.metadata.form.control", "kd.bos.ext.hr.metadata.edit"};
    private static final Map<String, Class<? extends Control>> TYPES = new ConcurrentHashMap<>();

    private ControlTypes() {
    }

    public static Class<? extends Control> resolve(String type) {
        return TYPES.computeIfAbsent(type, ControlTypes::find);
    }

    private static Class<? extends Control> find(String type) {
        for (String pkg : PACKAGES) {
            try {
                Class<?> c = Class.forName(pkg + "." + type);
                if (Control.class.isAssignableFrom(c)) {
                    return c.asSubclass(Control.class);
                }
            } catch (ClassNotFoundException e) {
                // not in this package
            }
        }
        throw new KDBizException("Unknown control type " + type);
    }

    public static Control create(String type) {
        try {
            return resolve(type).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("Cannot create control of type " + type + ": " + e.getMessage());
        }
    }
}
