/*
 * Core bill settings (cas_corebill_setting): the bill types a bill of one kind (biztype, e.g.
 * cas_claimbill) may name as its core bill beyond the built-in ones. A setting holds the core bill
 * entity number ("number"), its display "name", whether rows that take part in settlement
 * ("settle") or rows that do not ("unsettle") may name it, whether it is in use ("enable") and
 * whether a claim on it is written off against the core bill directly ("isbizwriteoff").
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CoreBillSettingHelper {

    public static final String SETTING_ENTITY = "cas_corebill_setting";

    private CoreBillSettingHelper() {
    }

    /**
     * The settings of the bill kind, only the enabled ones with onlyEnabled, only those written off
     * directly with onlyBizWriteOff.
     */
    public static List<DynamicObject> loadCoreBillSetting(String bizType, boolean onlyEnabled, boolean onlyBizWriteOff) {
        QFilter filter = new QFilter("biztype", "=", bizType);
        if (onlyEnabled) {
            filter.and(new QFilter("enable", "=", "1"));
        }
        if (onlyBizWriteOff) {
            filter.and(new QFilter("isbizwriteoff", "=", "1"));
        }
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(SETTING_ENTITY,
                "id,biztype,number,name,settle,unsettle,enable,isbizwriteoff", new QFilter[]{filter})));
    }

    /** The core bill entity numbers of the settings. */
    public static Set<String> getNumberBySetting(List<DynamicObject> settings) {
        Set<String> numbers = new LinkedHashSet<>();
        for (DynamicObject setting : settings) {
            String number = setting.getString("number");
            if (!number.trim().isEmpty()) {
                numbers.add(number.trim());
            }
        }
        return numbers;
    }
}
