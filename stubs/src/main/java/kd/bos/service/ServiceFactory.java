/*
 * Stand-in for the host platform: gives the platform service that implements an interface, or
 * null when the stand-in has none.
 */
package kd.bos.service;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.stub.service.CodeRuleService;

public final class ServiceFactory {

    private ServiceFactory() {
    }

    public static Object getService(Class<?> type) {
        return type == ICodeRuleService.class ? new CodeRuleService() : null;
    }
}
