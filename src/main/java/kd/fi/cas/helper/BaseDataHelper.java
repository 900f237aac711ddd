/*
 * Base-data tests of cashier bills. A settle type (bd_settlementtype) is classified by its
 * category "settlementtype" (SettleMentTypeEnum); a settle type reference that does not carry the
 * category is read from the store. An internal org is an org (bos_org) that a supplier or customer
 * stands for through its internal_company.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.SettleMentTypeEnum;

public class BaseDataHelper {

    private static String category(DynamicObject settleType) {
        if (settleType == null) {
            return "";
        }
        if (settleType.containsProperty("settlementtype")) {
            return settleType.getString("settlementtype");
        }
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(settleType.getPkValue(), "bd_settlementtype");
        return stored == null ? "" : stored.getString("settlementtype");
    }

    private static boolean is(DynamicObject settleType, SettleMentTypeEnum... types) {
        String category = category(settleType);
        for (SettleMentTypeEnum type : types) {
            if (type.getValue().equals(category)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSettleTypeCash(DynamicObject settleType) {
        return is(settleType, SettleMentTypeEnum.MONEY);
    }

    public static boolean isSettleTypeCheck(DynamicObject settleType) {
        return is(settleType, SettleMentTypeEnum.CHECK);
    }

    /** Bank, commercial and other drafts. */
    public static boolean isSettleTypeDraft(DynamicObject settleType) {
        return is(settleType, SettleMentTypeEnum.BANK, SettleMentTypeEnum.BUSINESS, SettleMentTypeEnum.DRAFT);
    }

    public static boolean isSettleTypeProm(DynamicObject settleType) {
        return is(settleType, SettleMentTypeEnum.PROMISSORY);
    }

    public static boolean isPromissory(DynamicObject settleType) {
        return isSettleTypeProm(settleType);
    }

    public static boolean isSettleTypeDcep(DynamicObject settleType) {
        return is(settleType, SettleMentTypeEnum.DCEP);
    }

    public static boolean isSettleTypeVirtual(DynamicObject settleType) {
        return is(settleType, SettleMentTypeEnum.VIRTUAL);
    }

    /**
     * The internal org that a supplier or customer payee of the bill's org stands for (its
     * internal_company); null when it stands for none.
     */
    public static DynamicObject getInternalOrg(DynamicObject org, DynamicObject payee) {
        if (payee == null) {
            return null;
        }
        if (payee.containsProperty("internal_company")) {
            return payee.getDynamicObject("internal_company");
        }
        for (String entity : new String[]{"bd_supplier", "bd_customer"}) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(payee.getPkValue(), entity);
            if (stored != null && stored.getDynamicObject("internal_company") != null) {
                return stored.getDynamicObject("internal_company");
            }
        }
        return null;
    }

    public static boolean isInternalOrg(DynamicObject org) {
        if (org == null) {
            return false;
        }
        QFilter[] filters = {new QFilter("internal_company.id", "=", org.getPkValue())};
        return QueryServiceHelper.exists("bd_supplier", filters) || QueryServiceHelper.exists("bd_customer", filters);
    }
}
