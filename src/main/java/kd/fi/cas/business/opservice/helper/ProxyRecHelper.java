/*
 * Receipts the settlement center collects on behalf of a member unit (receiving type biztype
 * SETTLCENTER_COLLECT). Once such a receipt is received, the collection is pushed on as an
 * internal finance receipt (ifm_rectransbill) that books the money to the bill's inner account;
 * it names the receipt as its source and is linked to it. A receipt gets one such bill only, and an
 * org can turn the push off with its parameter proxyrecpush (on when not set).
 */
package kd.fi.cas.business.opservice.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.RefundHelper;
import kd.fi.cas.helper.SystemParameterHelper;

public class ProxyRecHelper {

    private static final String IFM_REC_BILL = "ifm_rectransbill";

    private ProxyRecHelper() {
    }

    /** 代理收款下推 */
    public static void proxyRecPush(DynamicObject[] recBills, Map<String, Map<String, Object>> sysParamOrgIdMap) {
        for (DynamicObject recBill : recBills) {
            Map<String, Object> params = sysParamOrgIdMap == null ? null
                    : sysParamOrgIdMap.get(String.valueOf(DynamicObjectHelper.getPk(recBill, "org")));
            boolean pushOn = params == null || params.get("proxyrecpush") == null || SystemParameterHelper.getBoolean(params.get("proxyrecpush"));
            if (!pushOn || !BillStatusEnum.PAY.getValue().equals(recBill.getString("billstatus"))
                    || !RefundHelper.isSettleCenterCollect(recBill)
                    || QueryServiceHelper.exists(IFM_REC_BILL, new QFilter[]{new QFilter("sourcebillid", "=", recBill.getLong("id"))})) {
                continue;
            }
            DynamicObject ifmBill = BusinessDataServiceHelper.newDynamicObject(IFM_REC_BILL);
            ifmBill.set("billno", recBill.getString("billno"));
            ifmBill.set("billstatus", BillStatusEnum.SAVE.getValue());
            ifmBill.set("org", recBill.getDynamicObject("org"));
            ifmBill.set("currency", recBill.getDynamicObject("currency"));
            ifmBill.set("amount", recBill.getBigDecimal("actrecamt"));
            ifmBill.set("inneraccount", recBill.getDynamicObject("inneraccount"));
            ifmBill.set("accountbank", recBill.getDynamicObject("accountbank"));
            ifmBill.set("bizdate", recBill.getDate("payeedate"));
            ifmBill.set("sourcebilltype", recBill.getDataEntityType().getName());
            ifmBill.set("sourcebillid", recBill.getLong("id"));
            SaveServiceHelper.save(new DynamicObject[]{ifmBill});
            CasBotpHelper.saveRelation(recBill.getDataEntityType().getName(), recBill.getLong("id"), IFM_REC_BILL, ifmBill.getLong("id"));
        }
    }
}
