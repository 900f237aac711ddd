/*
 * Fills derived fields of agent pay bills (cas_agentpaybill): each entry row's payee province and
 * city (recprovince, reccity), where still empty, from the row's payee bank (bd_bebank: provincetxt,
 * citytxt), all banks read in one query.
 */
package kd.fi.cas.business.helper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.util.EmptyUtil;

public class AgentFillPropHelper {

    private AgentFillPropHelper() {
    }

    /** 默认收款省市：from each row's payee bank where the row has none. */
    public static void setDefaultProviceCity(DynamicObject[] bills) {
        Set<Object> bankIds = new HashSet<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                if (row.getDynamicObject("payeebank") != null && lacksRegion(row)) {
                    bankIds.add(row.getDynamicObject("payeebank").getPkValue());
                }
            }
        }
        if (bankIds.isEmpty()) {
            return;
        }
        Map<Object, DynamicObject> banks = BusinessDataServiceHelper.loadFromCache("bd_bebank", "id,provincetxt,citytxt",
                new QFilter[]{new QFilter("id", "in", bankIds)});
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                DynamicObject payeeBank = row.getDynamicObject("payeebank");
                DynamicObject bank = payeeBank == null ? null : banks.get(payeeBank.getPkValue());
                if (bank == null) {
                    continue;
                }
                if (EmptyUtil.isBlank(row.getString("recprovince"))) {
                    row.set("recprovince", bank.getString("provincetxt"));
                }
                if (EmptyUtil.isBlank(row.getString("reccity"))) {
                    row.set("reccity", bank.getString("citytxt"));
                }
            }
        }
    }

    private static boolean lacksRegion(DynamicObject row) {
        return EmptyUtil.isBlank(row.getString("recprovince")) || EmptyUtil.isBlank(row.getString("reccity"));
    }
}
