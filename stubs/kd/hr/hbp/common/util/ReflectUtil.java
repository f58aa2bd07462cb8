// Stand-in for the host platform: calls a method by name on an object, private methods included.
package kd.hr.hbp.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.lang3.ClassUtils;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public final class ReflectUtil {

    private ReflectUtil() {
    }

    /**
     * Invokes the method of the target's class (or a superclass) with that name whose parameters accept the
     * arguments; exceptions thrown by the method come out unchanged when unchecked.
     */
    public static Object invoke(Object target, String methodName, Object... args) {
        Object[] values = args == null ? new Object[0] : args;
        Method method = findMethod(target.getClass(), methodName, values);
        try {
            method.setAccessible(true);
            return method.invoke(target, values);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new KDException(new ErrorCode("reflectInvoke", methodName + " failed."), cause);
        } catch (IllegalAccessException e) {
            throw new KDException(new ErrorCode("reflectInvoke", methodName + " is not accessible."), e);
        }
    }

    private static Method findMethod(Class<?> type, String methodName, Object[] args) {
        Class<?>[] argTypes = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            argTypes[i] = args[i] == null ? null : args[i].getClass();
        }
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(methodName) && ClassUtils.isAssignable(argTypes, m.getParameterTypes(), true)) {
                    return m;
                }
            }
        }
        for (Method m : type.getMethods()) {
            if (m.getName().equals(methodName) && ClassUtils.isAssignable(argTypes, m.getParameterTypes(), true)) {
                return m;
            }
        }
        throw new KDException(new ErrorCode("reflectInvoke",
                "No method " + methodName + " with " + args.length + " matching arguments in " + type.getName()));
    }
}
