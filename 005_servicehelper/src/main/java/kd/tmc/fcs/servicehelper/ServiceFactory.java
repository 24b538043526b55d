/*
 * Maps six fixed service keys to implementation class names and resolves a key to an instance
 * through TypesContainer's singleton registry.
 */
package kd.tmc.fcs.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

/**
 * 定义服务实现类的服务接口宏定义，通过静态map注册。
 */
public class ServiceFactory {

    /**
     * Values are fully qualified class names; only the static block writes to this map, so every
     * lookup sees the same six entries.
     */
    private static Map<String, String> serviceMap = new HashMap<>();

    static {
        // 订阅服务
        serviceMap.put("tmcSubscribeService", "kd.tmc.fcs.mservice.subscribe.TmcSubscribeService");
        // 支付受理服务
        serviceMap.put("payAccessService", "kd.tmc.fcs.mservice.payaccess.PayAccessService");
        // 支付重复性控制服务
        serviceMap.put("payAccessRepeatCtrlService", "kd.tmc.fcs.mservice.repeat.PayAccessRepeatCtrlService");
        // 可疑重复服务
        serviceMap.put("suspectRepeatService", "kd.tmc.fcs.mservice.suspect.SuspectRepeatService");
        // 支付轨迹日志服务
        serviceMap.put("payTraceLogService", "kd.tmc.fcs.mservice.log.PayLogServiceMQImpl");
        // 任务流日志服务
        serviceMap.put("taskFlowLogService", "kd.tmc.fcs.mservice.log.TaskFlowLogService");
    }

    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        // An unknown key, or a null key, gives null here and becomes a RuntimeException whose
        // localized message names the key.
        if (className == null) {
            throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到", "ServiceFactory_0", 
            		"tmc-fcs-servicehelper", new Object[0]), serviceName));
        }
        // Callers get an Object back and must cast it to the expected type.
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
