/*
 * Synchronizes agent pay bills with their bank processing status. Outside a view-originated call,
 * the bills are first narrowed by their bei_bankagentpay records. Inside the transaction, all bill
 * ids are sent in one call to the bei ebService sync method, and each returned status is sorted
 * into success, rollback or error. Successful statuses are pushed through the bank service's
 * syncPayBillStatus, and rolled-back bills are reset to audit status and saved. Every failure is
 * stored in errorInfoList, an instance field filled during beginOperationTransaction and reported
 * in onReturnOperation, so the return hook only shows what the transaction stage recorded.
 */
package kd.fi.cas.opplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.ebservice.api.EBServiceFacadeFactory;
import kd.fi.cas.business.ebservice.bean.EBResultStatusCode;
import kd.fi.cas.business.ebservice.bean.SyncStatusInfo;
import kd.fi.cas.business.ebservice.bean.SyncStatusResult;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.opplugin.helper.BillOperateHelper;
import kd.fi.cas.opplugin.helper.SyncBankBillStatusHelper;
import kd.fi.cas.validator.SyncBankBillStatusValidator;

public class AgentPaySyncBankBillStatusOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(AgentPaySyncBankBillStatusOp.class);

    /**
     * Collects error entries across beginOperationTransaction. onReturnOperation then copies every
     * entry into the operation result.
     */
    private List<OperateErrorInfo> errorInfoList = new ArrayList<>();

    /**
     * Loads the commit, status, cashier and repulse fields because the rollback branch overwrites
     * them before saving.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("iscommitbe");
        e.getFieldKeys().add("commitbetime");
        e.getFieldKeys().add("bankagentpaystatus");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("cashier");

        e.getFieldKeys().add("isrepulsed");
        e.getFieldKeys().add("repulsedreason");
        e.getFieldKeys().add("payeracctbank");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SyncBankBillStatusValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        //操作入口
        boolean fromView = BillOperateHelper.isFromView(this.getOption());
        if (!fromView) {
            List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
            // Keeps only the valid bills that pass SyncBankBillStatusHelper's check on the status
            // field of the entrys collection of bei_bankagentpay.
            List<ExtendedDataEntity> dataEntities = SyncBankBillStatusHelper.filterByBankBillEntry(
                    validExtDataEntities, "bei_bankagentpay", "entrys", "status");
            // The log treats a null list as size zero. The valid list is then cleared and refilled
            // with the filtered bills, so only those reach the transaction stage.
            logger.info("agentBill filterByBankBill before size {} after size {}", validExtDataEntities == null ? 0 : validExtDataEntities.size()
                    , dataEntities == null ? 0 : dataEntities.size());
            //移除不合规单据
            e.getValidExtDataEntities().clear();
            //有符合的单据
            e.getValidExtDataEntities().addAll(dataEntities);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        // Bills are indexed by id so each returned status can be matched to its bill.
        // Collectors.toMap throws IllegalStateException if two bills share an id.
        DynamicObject[] payBillArr = e.getDataEntities();

        //按照付款单id映射
        Map<Long, DynamicObject> agentBillMap = Arrays.stream(payBillArr).collect(Collectors.toMap(o -> o.getLong("id"), o -> o));



        // One remote call covers the whole batch. It passes the entity name bei_bankagentpay and
        // the bill ids serialized as JSON, and it returns a JSON string that is parsed into a list
        // of status records.
        String resultStr = (String) DispatchServiceHelper.invokeBizService("tmc",
                "bei",
                "ebService",
                "sync",
                new Object[]{"bei_bankagentpay", SerializationUtils.toJsonString(agentBillMap.keySet())});
        List<SyncStatusInfo> syncInfoList = JSON.parseObject(resultStr, new TypeReference<List<SyncStatusInfo>>() {
        });

        List<SyncStatusInfo> successList = new ArrayList<>(10);
        List<SyncStatusInfo> errorList = new ArrayList<>(10);
        List<SyncStatusInfo> rollbackList = new ArrayList<>(10);
        // SUCCESS and ROLLBACK get their own lists. Every other status code, whatever it is, lands
        // in errorList.
        for (SyncStatusInfo syncInfo : syncInfoList) {
            EBResultStatusCode statusCode = syncInfo.getStatusCode();
            if (EBResultStatusCode.SUCCESS == statusCode) {
                successList.add(syncInfo);
            } else if (EBResultStatusCode.ROLLBACK == statusCode) {
                rollbackList.add(syncInfo);
            } else {
                errorList.add(syncInfo);
            }
        }


        // 同步代付单的银行处理状态，失败时记录错误
        for (SyncStatusInfo syncStatusInfo : successList) {
            // A status that came back as SUCCESS can still fail here. If syncPayBillStatus reports
            // ROLLBACK or ERROR, an error entry with the bill number and message is recorded.
            SyncStatusResult syncResult = EBServiceFacadeFactory.getBankService().syncPayBillStatus("cas_agentpaybill", syncStatusInfo);
            if (EBResultStatusCode.ROLLBACK == syncResult.getStatusCode() || EBResultStatusCode.ERROR == syncResult.getStatusCode()) {
                // Results whose bill id is not in this batch are skipped without any error entry.
                DynamicObject payBill = agentBillMap.get(syncStatusInfo.getPayBillId());
                if (payBill == null) {
                    continue;
                }
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo("", ErrorLevel.Error, payBill.getPkValue(), payBill.getDynamicObjectType().getName());
                operateErrorInfo.setMessage(payBill.get("billno") + ":" + syncResult.getErrMsg());
                this.errorInfoList.add(operateErrorInfo);
            }
        }

        // 银行执行撤回操作
        List<DynamicObject> rollbackPayBillList = new ArrayList<>(rollbackList.size());
        // Each bill the bank rolled back is returned to audit status with its bank commit state
        // cleared.
        for (SyncStatusInfo syncStatusInfo : rollbackList) {
            DynamicObject payBill = agentBillMap.get(syncStatusInfo.getPayBillId());
            boolean bitBack = syncStatusInfo.isBitBack();
            String bitbackopinion = syncStatusInfo.getBitbackopinion();

            if (payBill == null) {
                continue;
            }
            // Clears the commit flag, commit time, bank status and cashier, and sets billstatus to
            // the AUDIT value. This puts the bill back in audit status.
            payBill.set("iscommitbe", "0");
            payBill.set("commitbetime", null);
            payBill.set("bankagentpaystatus", null);
            payBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
            payBill.set("cashier", null);

            // 是否被打回及打回原因
            payBill.set("isrepulsed", bitBack);
            // The repulse flag and reason come straight from the bank result, so a rollback
            // without a bit-back is saved with isrepulsed false.
            payBill.set("repulsedreason", bitbackopinion);
            rollbackPayBillList.add(payBill);

        }
        // All changed bills are persisted in one save call.
        if (rollbackList.size()>0) {
            SaveServiceHelper.save(rollbackPayBillList.toArray(new DynamicObject[0]));
        }

        // 未同步状态的处理
        for (SyncStatusInfo syncStatusInfo : errorList) {
            // When an error result has no matching bill in the batch, the message is attributed to
            // the first bill of the batch, so it still appears in the result.
            DynamicObject payBill = agentBillMap.get(syncStatusInfo.getPayBillId());
            if (payBill == null) {
                payBill = e.getDataEntities()[0];
            }
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo("", ErrorLevel.Error, payBill.getPkValue(), payBill.getDynamicObjectType().getName());
            operateErrorInfo.setMessage(payBill.get("billno") + ":" + syncStatusInfo.getErrMsg());
            this.errorInfoList.add(operateErrorInfo);
        }
    }

    /**
     * Adds each error gathered during the transaction to the operation result, one entry per
     * failed bill or result.
     */
    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        for (OperateErrorInfo operateErrorInfo : errorInfoList) {
            e.getOperationResult().addErrorInfo(operateErrorInfo);
        }
    }
}
