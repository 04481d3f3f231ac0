// Stand-in for the base platform's remote call to another app's service (in-process, through DispatchServiceHelper).
package kd.sit.sitbp.common.util;

import kd.bos.servicehelper.DispatchServiceHelper;

public class SITMServiceUtils {

    private SITMServiceUtils() {
    }

    public static Object invokeSITService(String appId, String serviceName, String methodName, Object[] args) {
        return DispatchServiceHelper.invokeBizService("sit", appId, serviceName, methodName, args);
    }
}
