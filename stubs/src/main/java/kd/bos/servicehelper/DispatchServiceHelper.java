/*
 * Stand-in for the host platform: calls a service of another application. Each service that the
 * project calls has one small stand-in class in kd.bos.stub.service working on the run's data; the
 * method of that name and number of parameters is called. Any other service is not available.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.stub.service.ApAutoUnSettleValidateService;
import kd.bos.stub.service.ArRecSelfService;
import kd.bos.stub.service.BeiAutoMatchService;
import kd.bos.stub.service.BeiEbService;
import kd.bos.stub.service.CdmLockDraftService;
import kd.bos.stub.service.PsdPayScheService;

public final class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put("ar/recself", new ArRecSelfService());
        SERVICES.put("ap/AutoUnSettleValidate", new ApAutoUnSettleValidateService());
        SERVICES.put("bei/AutoMatchHelperService", new BeiAutoMatchService());
        SERVICES.put("bei/ebService", new BeiEbService());
        SERVICES.put("psd/tmcPayScheService", new PsdPayScheService());
        SERVICES.put("cdm/LockDraftService", new CdmLockDraftService());
    }

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Object service = SERVICES.get(appId + "/" + serviceName);
        int count = params == null ? 0 : params.length;
        if (service != null) {
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == count) {
                    try {
                        return method.invoke(service, params);
                    } catch (InvocationTargetException e) {
                        throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new KDBizException("Service not available: " + cloudId + "/" + appId + "/" + serviceName + "." + methodName);
    }
}
