// Stand-in for the platform, written from this project's calls.
package kd.bos.service;

/** The platform's services by class. */
public class ServiceFactory {
    public static Object getService(Class<?> serviceClass) {
        try {
            return serviceClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
