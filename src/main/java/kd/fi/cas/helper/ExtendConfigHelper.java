/*
 * Extension switches of the cashier, kept in the store entity "cas_extendconfig": one row per
 * switch with its key (number) and text value (value). A switch that is not set is off / empty.
 */
package kd.fi.cas.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ExtendConfigHelper {

    public static final String CONFIG_ENTITY = "cas_extendconfig";
    /** on: base data that is disabled does not fail the checks of bills coming from other bills */
    public static final String SKIP_ENABLE_CHECK = "fi.cas.basedata.enable.skip";
    /** settlement type categories (comma-joined) whose bills do not book journals */
    public static final String NOT_BOOK_SETTLE_TYPES = "fi.cas.journal.notbook.settletype";
    /** on: a claim may be confirmed with another payment type or payer than the claim notice has */
    public static final String CLAIM_CONFIRM_CONSISTENT = "fi.cas.claim.confirm.consistent";

    /** The value of the switch, "" when it is not set. */
    public static String getExtendConfigValue(String key) {
        DynamicObject row = QueryServiceHelper.queryOne(CONFIG_ENTITY, "number,value",
                new QFilter[]{new QFilter("number", "=", key)});
        return row == null ? "" : row.getString("value").trim();
    }

    public static boolean skipEnableDataCheck() {
        return SystemParameterHelper.getBoolean(getExtendConfigValue(SKIP_ENABLE_CHECK));
    }

    public static boolean claimConfirmConsistent() {
        return SystemParameterHelper.getBoolean(getExtendConfigValue(CLAIM_CONFIRM_CONSISTENT));
    }

    public static Set<String> getNotBookSettleTypeSet() {
        Set<String> types = new LinkedHashSet<>();
        for (String type : getExtendConfigValue(NOT_BOOK_SETTLE_TYPES).split(",")) {
            if (!type.trim().isEmpty()) {
                types.add(type.trim());
            }
        }
        return types;
    }
}
