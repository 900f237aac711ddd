/*
 * Bill numbers from the platform's coding rule (ICodeRuleService) of an entity, for a bill the
 * cashier builds itself (e.g. the new receipt of a reversal change).
 */
package kd.fi.cas.helper;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.ServiceFactory;

public class CodeRuleHelper {

    private CodeRuleHelper() {
    }

    /**
     * The next number of the entity's coding rule for the bill (in the org, when given).
     *
     * @param defaultNumber given back when the rule yields no number
     */
    public static String generateNumber(String entity, DynamicObject bill, String orgId, String defaultNumber) {
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService(ICodeRuleService.class);
        String number = service == null ? null : service.getNumber(entity, bill, orgId);
        return number == null || number.trim().isEmpty() ? defaultNumber : number;
    }
}
