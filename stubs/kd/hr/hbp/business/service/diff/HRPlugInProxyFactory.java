// Stand-in for the host platform's extension-plugin factory: extensions are registered per extension-point name.
package kd.hr.hbp.business.service.diff;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HRPlugInProxyFactory {

    private static final Map<String, Object> EXTENSIONS = new ConcurrentHashMap<>(8);

    private HRPlugInProxyFactory() {
    }

    // null 注销该扩展点的扩展
    public static void register(String extPointName, Object extension) {
        if (extension == null) {
            EXTENSIONS.remove(extPointName);
        } else {
            EXTENSIONS.put(extPointName, extension);
        }
    }

    public static <T> HRPluginProxy<T> create(T defaultImpl, Class<T> extType, String extPointName, Object filter) {
        Object extension = EXTENSIONS.get(extPointName);
        return new HRPluginProxy<>(defaultImpl, extType.isInstance(extension) ? extType.cast(extension) : null);
    }
}
