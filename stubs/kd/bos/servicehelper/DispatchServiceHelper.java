// Stand-in for the host platform's micro-service dispatch: calls the static method of the app's stand-in service class kd.<cloud>.<app>.mservice.<service>Impl.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return invoke("kd." + cloudId + "." + appId + ".mservice." + serviceName + "Impl", methodName, params);
    }

    public static Object invoke(String className, String methodName, Object[] params) {
        try {
            for (Method method : Class.forName(className).getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(null, params);
                }
            }
            throw new KDBizException("no service method " + className + "." + methodName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new KDBizException(e.getCause().getMessage());
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("no service " + className + ": " + e.getMessage());
        }
    }
}
