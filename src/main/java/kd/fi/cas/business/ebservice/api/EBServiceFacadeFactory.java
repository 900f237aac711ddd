/*
 * The bank-interface facade of cash management. getBankService gives the service that applies what
 * the bank interface reported for a bill: when the bank paid it (SUCCESS), the bill (cas_paybill,
 * cas_agentpaybill) becomes paid (status D, pay date today when empty, bank pay status "success";
 * an agent pay bill's bank status bankagentpaystatus and each row's paystatus TS, e_issuccess set)
 * and its source bills get the paid write-back; a bill already paid is left as it is. A bill that is
 * missing, or in a status the bank cannot have paid (not audited nor with the bank), gives ERROR.
 */
package kd.fi.cas.business.ebservice.api;

import java.util.Collections;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.ebservice.bean.EBResultStatusCode;
import kd.fi.cas.business.ebservice.bean.SyncStatusInfo;
import kd.fi.cas.business.ebservice.bean.SyncStatusResult;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.AgentWriteBackConsumer;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BeBillStatusEnum;
import kd.fi.cas.enums.BillStatusEnum;

public class EBServiceFacadeFactory {

    private static final BankService BANK_SERVICE = new BankService();

    private EBServiceFacadeFactory() {
    }

    public static BankService getBankService() {
        return BANK_SERVICE;
    }

    /** Applies bank results to the bills of cash management. */
    public static class BankService {

        /** 同步付款单银行处理状态 */
        public SyncStatusResult syncPayBillStatus(String entity, SyncStatusInfo info) {
            if (info == null || info.getPayBillId() == null) {
                return new SyncStatusResult(EBResultStatusCode.ERROR, ResManager.loadKDString("没有需要同步的单据。", "EBServiceFacadeFactory_0", "fi-cas-business"));
            }
            if (info.getStatusCode() != EBResultStatusCode.SUCCESS) {
                return new SyncStatusResult(info.getStatusCode(), info.getErrMsg());
            }
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(info.getPayBillId(), entity);
            if (bill == null) {
                return new SyncStatusResult(EBResultStatusCode.ERROR, String.format(ResManager.loadKDString("单据%s不存在。", "EBServiceFacadeFactory_1", "fi-cas-business"), info.getPayBillId()));
            }
            String status = bill.getString("billstatus");
            if (BillStatusEnum.PAY.getValue().equals(status)) {
                return new SyncStatusResult(EBResultStatusCode.SUCCESS, null);
            }
            if (!BillStatusEnum.BEING.getValue().equals(status) && !BillStatusEnum.AUDIT.getValue().equals(status)) {
                return new SyncStatusResult(EBResultStatusCode.ERROR,
                        String.format(ResManager.loadKDString("单据状态为%s，不能接收银行的付款结果。", "EBServiceFacadeFactory_2", "fi-cas-business"), status));
            }
            bill.set("billstatus", BillStatusEnum.PAY.getValue());
            boolean agent = "cas_agentpaybill".equals(entity);
            if (agent) {
                bill.set("bankagentpaystatus", BeBillStatusEnum.TS.getValue());
                for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                    row.set("paystatus", BeBillStatusEnum.TS.getValue());
                    row.set("e_issuccess", true);
                }
            } else {
                bill.set("bankpaystatus", "success");
            }
            if (bill.getDate("paydate") == null) {
                bill.set("paydate", new Date());
            }
            SaveServiceHelper.save(new DynamicObject[]{bill});
            WriteBackServiceImpl.getInstance().batchWrite(Collections.singletonList(bill), WriteBackOperateEnum.PAY,
                    agent ? AgentWriteBackConsumer.class : PaymentDisposeConsumer.class);
            return new SyncStatusResult(EBResultStatusCode.SUCCESS, null);
        }
    }
}
