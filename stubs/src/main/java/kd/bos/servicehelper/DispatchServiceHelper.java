// Stand-in for the host platform's service dispatcher: an app's service is found through that app's service
// factory (kd.<cloud>.<app>.servicehelper.ServiceFactory.getService(name)), and the named method is called on it.
// Other apps' services, which cannot be had, are the stand-ins kd.bos.host.services.<app>.<service>.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Finds the service by reflection and calls the first public method matching name and argument
 * count whose non-null arguments fit; primitive parameters skip the check, and runtime exceptions
 * the method throws are rethrown unwrapped.
 */
public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        Object[] args = paras == null ? new Object[0] : paras;
        String factory = "kd." + cloudId + "." + appId + ".servicehelper.ServiceFactory";
        try {
            Object service = exists(factory) ? Class.forName(factory).getMethod("getService", String.class).invoke(null, serviceName)
                    : Class.forName("kd.bos.host.services." + appId + "." + serviceName).newInstance();
            for (Method m : service.getClass().getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == args.length && accepts(m.getParameterTypes(), args)) {
                    return m.invoke(service, args);
                }
            }
            throw new IllegalStateException("no method " + methodName + " on service " + serviceName + " of " + appId);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no service factory " + factory, e);
        }
    }

    private static boolean exists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !types[i].isPrimitive() && !types[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
