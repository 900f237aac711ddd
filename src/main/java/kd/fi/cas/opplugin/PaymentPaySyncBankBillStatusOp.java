/*
 * Synchronizes payment bills with their bank payment status. Before the transaction, requests not
 * launched from a view have their valid entities narrowed using bank payment bill data. Inside the
 * transaction, the bill ids go to a remote sync service, and each returned result is sorted into
 * success, rollback or error. Successes are applied by the bank service, rollbacks reset the
 * payment bill to audited and clear its bank submission fields, and the rest become error
 * messages. Errors gather in an instance list that onReturnOperation adds to the operation result
 * afterwards.
 */
package kd.fi.cas.opplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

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
import kd.fi.cas.validator.common.EasHistoryBillValidator;

public class PaymentPaySyncBankBillStatusOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(PaymentPaySyncBankBillStatusOp.class);
    /**
     * Filled during beginOperationTransaction and emptied into the operation result only in
     * onReturnOperation.
     */
    private List<OperateErrorInfo> errorInfoList = new ArrayList<>();

    /**
     * Every field the rollback reset writes is listed here so it is loaded and saved with the
     * bill.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("bankpayingid");
        e.getFieldKeys().add("iscommitbe");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("bankpaystatus");
        e.getFieldKeys().add("commitbetime");
        e.getFieldKeys().add("cashier");
        e.getFieldKeys().add("isrepulsed");
        e.getFieldKeys().add("repulsedreason");

        e.getFieldKeys().add("payeracctbank");
        e.getFieldKeys().add("settletype");
        e.getFieldKeys().add("inneraccount");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new EasHistoryBillValidator());
        e.addValidator(new SyncBankBillStatusValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        // 非视图发起时，按银行付款单过滤数据
        if (!BillOperateHelper.isFromView(getOption())) {
            List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
            List<ExtendedDataEntity> dataEntities = SyncBankBillStatusHelper.filterByBankBill(validExtDataEntities,
                    "bei_bankpaybill", "bankpaystate");
            // A null list is logged as size 0.
            logger.info("payBill filterByBankBill before size {} after size {}", validExtDataEntities == null ? 0 : validExtDataEntities.size(), dataEntities == null ? 0 : dataEntities.size());

            // The args' own list is cleared and refilled in place, so the framework processes only
            // the filtered entities.
            e.getValidExtDataEntities().clear();
            e.getValidExtDataEntities().addAll(dataEntities);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] payBillArr = e.getDataEntities();

        Map<Long, DynamicObject> payBillIdMap = Arrays.stream(payBillArr).collect(Collectors.toMap(o -> o.getLong("id"), o -> o));

        // Sends the entity name and the JSON of the bill id set to the remote sync service, which
        // answers with a JSON list of per-bill results.
        String resultStr = (String) DispatchServiceHelper.invokeBizService("tmc", "bei", "ebService",
                "sync", new Object[]{"bei_bankpaybill", SerializationUtils.toJsonString(payBillIdMap.keySet())});
        List<SyncStatusInfo> syncInfoList = JSON.parseObject(resultStr, new TypeReference<List<SyncStatusInfo>>() {}, new Feature[0]);

        List<SyncStatusInfo> successList = new ArrayList<>(10);
        List<SyncStatusInfo> errorList = new ArrayList<>(10);
        List<SyncStatusInfo> rollbackList = new ArrayList<>(10);

        // 按同步结果分组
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

        // 状态为成功，同步付款单状态
        for (SyncStatusInfo syncStatusInfo : successList) {
            // Each success is applied by the bank service. A ROLLBACK or ERROR answer here only
            // records an error message and does not reset the bill as the rollback branch does.
            SyncStatusResult syncResult = EBServiceFacadeFactory.getBankService().syncPayBillStatus("cas_paybill", syncStatusInfo);

            if (EBResultStatusCode.ROLLBACK == syncResult.getStatusCode() || EBResultStatusCode.ERROR == syncResult.getStatusCode()) {

                DynamicObject payBill = payBillIdMap.get(syncStatusInfo.getPayBillId());
                // Results whose id is not in this batch are skipped.
                if (payBill == null) {
                    continue;
                }

                OperateErrorInfo operateErrorInfo = new OperateErrorInfo("", ErrorLevel.Error, payBill.getPkValue(), payBill.getDynamicObjectType().getName());
                operateErrorInfo.setMessage(payBill.get("billno") + ":" + syncResult.getErrMsg());
                errorInfoList.add(operateErrorInfo);
            }
        }

        List<DynamicObject> rollbackPayBillList = new ArrayList<>(rollbackList.size());
        // 退回则重置付款单
        for (SyncStatusInfo syncStatusInfo : rollbackList) {
            DynamicObject payBill = payBillIdMap.get(syncStatusInfo.getPayBillId());
            boolean bitBack = syncStatusInfo.isBitBack();
            String bitbackopinion = syncStatusInfo.getBitbackopinion();

            if (payBill == null) {
                continue;
            }

            // Undoes bank submission: the bank link, commit flag, bank status, commit time and
            // cashier are cleared, and the bill returns to audited. The repulsed flag and reason
            // are taken from the result.
            payBill.set("bankpayingid", null);
            payBill.set("iscommitbe", "0");
            payBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
            payBill.set("bankpaystatus", null);
            payBill.set("commitbetime", null);
            payBill.set("cashier", null);
            payBill.set("isrepulsed", bitBack);
            payBill.set("repulsedreason", bitbackopinion);

            rollbackPayBillList.add(payBill);
        }

        // 更新付款单
        if (rollbackList.size() > 0) {
            SaveServiceHelper.save(rollbackPayBillList.toArray(new DynamicObject[0]));
        }

        // 失败部分做错误信息提示
        for (SyncStatusInfo syncStatusInfo : errorList) {
            DynamicObject payBill = payBillIdMap.get(syncStatusInfo.getPayBillId());
            if (payBill == null) {
                // An error whose id is not in the batch is attached to the first bill, so its
                // message is still shown.
                payBill = e.getDataEntities()[0];
            }
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo("", ErrorLevel.Error, payBill.getPkValue(), payBill.getDynamicObjectType().getName());
            operateErrorInfo.setMessage(payBill.get("billno") + ":" + syncStatusInfo.getErrMsg());
            errorInfoList.add(operateErrorInfo);
        }
    }

    /**
     * Runs after the transaction, so errors found during sync are reported without stopping the
     * save of reset bills.
     */
    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        for (OperateErrorInfo operateErrorInfo : errorInfoList) {
            e.getOperationResult().addErrorInfo(operateErrorInfo);
        }
    }

}
