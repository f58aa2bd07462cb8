// Stand-in for the host platform: calls a named service method, in a module's service factory or among the platform services.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.service.ServiceFactory;
import kd.hr.hbp.common.util.ReflectUtil;

public final class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    /**
     * Finds the service through the static getService(String) of class "factoryPackage.ServiceFactory" and
     * calls its method by name with the arguments. The app id only routes in a cluster and is not needed here.
     */
    public static Object invokeService(String factoryPackage, String appId, String serviceName, String methodName,
            Object... args) {
        Object service;
        try {
            Class<?> factory = Class.forName(factoryPackage + ".ServiceFactory", true,
                    Thread.currentThread().getContextClassLoader());
            service = factory.getMethod("getService", String.class).invoke(null, serviceName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new KDException(new ErrorCode("dispatch", "Service lookup failed: " + serviceName), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new KDException(new ErrorCode("dispatch", "No service factory in " + factoryPackage), e);
        }
        return ReflectUtil.invoke(service, methodName, args);
    }

    /** Calls a platform service registered in kd.bos.service.ServiceFactory under serviceName. */
    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        return ReflectUtil.invoke(ServiceFactory.getService(serviceName), methodName, args);
    }
}
