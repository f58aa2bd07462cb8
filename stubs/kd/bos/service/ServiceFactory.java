// Stand-in for the host platform: registry of platform service implementations, looked up by interface or name.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;
import kd.bos.inte.api.IInteService;
import kd.bos.inte.service.InteServiceImpl;

public final class ServiceFactory {

    /** Service name (the interface's simple name) -> implementation. */
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        register(IInteService.class.getSimpleName(), new InteServiceImpl());
        register("IBaseDataService", new BaseDataService());
    }

    private ServiceFactory() {
    }

    public static void register(String serviceName, Object implementation) {
        SERVICES.put(serviceName, implementation);
    }

    public static <T> T getService(Class<T> serviceInterface) {
        return serviceInterface.cast(getService(serviceInterface.getSimpleName()));
    }

    public static Object getService(String serviceName) {
        Object service = SERVICES.get(serviceName);
        if (service == null) {
            throw new KDBizException("No service registered as " + serviceName);
        }
        return service;
    }
}
