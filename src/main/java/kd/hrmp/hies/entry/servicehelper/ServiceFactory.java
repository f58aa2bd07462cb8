/*
 * Maps service interfaces to their implementation classes and returns one shared instance per
 * implementation. Callers pass an interface class or its simple name; a static map filled at class
 * load turns that name into a class name, which TypesContainer resolves to a singleton. An unknown
 * name raises a business exception.
 */
package kd.hrmp.hies.entry.servicehelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hrmp.hies.entry.common.HiesEntryRes;
import kd.hrmp.hies.entry.mservice.EntryServiceImpl;
import kd.hrmp.hies.entry.mservice.EntryTemplateService;
import kd.hrmp.hies.entry.mservice.api.IEntryService;
import kd.hrmp.hies.entry.mservice.api.IEntryTemplateService;

/**
* @desc 服务工厂
 */
public class ServiceFactory {


    /**
     * Keys are interface simple names, not fully qualified names; values are implementation class
     * names.
     */
    private static Map<String,String> serviceMap = new HashMap<>();

    static {
        serviceMap.put(IEntryService.class.getSimpleName(),    EntryServiceImpl.class.getName());
        serviceMap.put(IEntryTemplateService.class.getSimpleName(), EntryTemplateService.class.getName());
    }

    /**
     * 根据接口类获取对应实例
     * @param clazz 接口类
     * @param <T> 对应接口范型
     * @return 服务实例
     */
    public static <T> T getService(Class<T> clazz) {
        // The cast assumes the mapped class implements clazz; for example, IEntryService resolves
        // to an EntryServiceImpl instance.
        return (T) getService(clazz.getSimpleName());
    }

    /**
     * 根据服务名称-获取实例对象
     * @param serviceName  服务名称
     * @return 服务实例
     */
    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        if (className == null) {
            throw new KDBizException(
                    String.format(Locale.ROOT,
                            ResManager.loadKDString("未找到%s对应的服务实现。", HiesEntryRes.ServiceFactory_1.resId(), "hrmp-hies-entry"),serviceName));
        }
        // Every call with the same name returns the same registered instance, so callers share it.
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
