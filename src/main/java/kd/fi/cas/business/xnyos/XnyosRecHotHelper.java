/*
 * Hot (red-reversal) receipts in the business tenant of a multi-tenant installation. A red
 * reversal receipt (hotaccount HOTBILL) synced from the main tenant is made from the receipt it
 * reverses (sourcebilltype cas_recbill, sourcebillid); once the reversal is received here, that
 * receipt is marked as reversed (hotaccount HOTEDBILL). The multi-tenant transfer is a licensed
 * feature: without the licence, or outside a business tenant, nothing is changed.
 */
package kd.fi.cas.business.xnyos;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.HotAccountEnum;
import kd.fi.cas.xnyos.BillTransXnyosCommon;

public class XnyosRecHotHelper {

    private XnyosRecHotHelper() {
    }

    /** 热数据更新状态 */
    public static void updateHotStatus(DynamicObject[] recBills) {
        if (!XnyosLicenseCheck.checkLicense() || !BillTransXnyosCommon.isErpTenant(BillTransXnyosCommon.getLoginTenant())) {
            return;
        }
        Set<Long> reversedIds = Stream.of(recBills)
                .filter(bill -> HotAccountEnum.HOTBILL.getValue().equals(bill.getString("hotaccount"))
                        && BillStatusEnum.PAY.getValue().equals(bill.getString("billstatus"))
                        && "cas_recbill".equals(bill.getString("sourcebilltype")))
                .map(bill -> bill.getLong("sourcebillid")).filter(id -> id != 0L).collect(Collectors.toSet());
        if (reversedIds.isEmpty()) {
            return;
        }
        DynamicObject[] reversed = BusinessDataServiceHelper.load("cas_recbill", "id,hotaccount",
                new QFilter[]{new QFilter("id", "in", reversedIds)});
        for (DynamicObject bill : reversed) {
            bill.set("hotaccount", HotAccountEnum.HOTEDBILL.getValue());
        }
        SaveServiceHelper.update(reversed);
    }
}
