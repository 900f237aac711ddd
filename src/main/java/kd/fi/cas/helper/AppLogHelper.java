package kd.fi.cas.helper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.log.api.AppLogInfo;

/**
 * Builds application log entries of cash management operations.
 */
public class AppLogHelper {

    public static MultiLangEnumBridge buildMultiLangBridge(String text, String resourceId, String systemType) {
        return new MultiLangEnumBridge(text, resourceId, systemType);
    }

    /**
     * A log entry of the operation on the entity for the org; the description is formatted with
     * the arguments.
     */
    public static AppLogInfo createAppLog(String entityNumber, long orgId, String opKey, MultiLangEnumBridge opName,
                                          MultiLangEnumBridge opDesc, Object[] args) {
        RequestContext ctx = RequestContext.get();
        AppLogInfo log = new AppLogInfo();
        log.setBizAppID("cas");
        log.setBizObjID(entityNumber);
        log.setOrgID(orgId);
        log.setOpName(opName.getDescription());
        log.setOpDescription(String.format(opDesc.getDescription(), args));
        log.setUserID(ctx.getCurrUserId());
        log.setOpTime(new Date());
        log.setClientType(ctx.getClient());
        log.setClientIP(ctx.getLoginIP());
        return log;
    }
}
