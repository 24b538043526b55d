// Stand-in for the platform, written from this project's calls.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Finds the app's service through its ServiceFactory and calls the method by reflection. */
public class DispatchServiceHelper {
    private static final String FACTORY = "kd.tmc.%s.servicehelper.ServiceFactory";

    /**
     * Here cloudId is ignored and the app's service is called in this JVM by reflection, unlike
     * the platform, which dispatches the call to that app's service remotely.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... args) {
        try {
            Class<?> factory = Class.forName(String.format(FACTORY, appId), true,
                    Thread.currentThread().getContextClassLoader());
            Object service = factory.getMethod("getService", String.class).invoke(null, serviceName);
            for (Method m : service.getClass().getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == (args == null ? 0 : args.length)) {
                    return m.invoke(service, args);
                }
            }
            throw new IllegalArgumentException(serviceName + "." + methodName);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
