/*
 * Removes the "no need to match" mark from business bills. The properties requested in
 * onPreparePropertys are exactly those the validator and the after-transaction step read.
 * Validators reject EAS history bills, and also any bill not flagged NONEED or whose status is
 * CHARGEBANK or DEAD. After the transaction, each bill's match flag returns to NONE and its manual
 * mark is cleared; on agent pay bills most entry flags are reset as well. All bills are then saved
 * together.
 */
package kd.fi.cas.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.enums.BeBillStatusEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.validator.common.EasHistoryBillValidator;

import org.apache.commons.lang3.StringUtils;

public class BizBillCancelMarkNoNeedMatchOp extends AbstractOperationServicePlugIn {
    
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // Without these keys the loaded entities would lack the header and entry fields read
        // later.
        fieldKeys.add("matchflag"); //匹配标识
        fieldKeys.add("handmarknomatch");//手工标识为无需匹配
        fieldKeys.add("billstatus"); //单据状态
        fieldKeys.add("isrepulsed");//是否被拒绝
        fieldKeys.add("entry");
        fieldKeys.add("entry.entrymatchflag");
        fieldKeys.add("entry.paystatus");
        fieldKeys.add("entry.e_issuccess");
    }
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new EasHistoryBillValidator());
        e.addValidator(new AbstractValidator() {

            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject bizBill = dataEntity.getDataEntity();
                    String matchFlag = bizBill.getString("matchflag");
                    String billStatus = bizBill.getString("billstatus");
                    // Both rules must hold for a bill to pass: its flag is NONEED, and its status
                    // is neither CHARGEBANK nor DEAD.
                    if (!AutoMatchFlagEnum.NONEED.getValue().equals(matchFlag)
                            || StringUtils.equalsAny(billStatus, BillStatusEnum.CHARGEBANK.getValue(), BillStatusEnum.DEAD.getValue())) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("所选单据匹配标识为无需匹配且单据状态不为作废或退单才允许该操作。", "BizBillCancelMarkNoNeedMatchOp_0",
                                "fi-cas-opplugin", new Object[0]));
                    }
                }
            }
        });
    }
    
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject bizBill : dataEntities) {
            bizBill.set("matchflag", AutoMatchFlagEnum.NONE.getValue());
            bizBill.set("handmarknomatch", false);
            String formName = bizBill.getDataEntityType().getName();
            // Only cas_agentpaybill has entry-level match flags to reset.
            if ("cas_agentpaybill".equalsIgnoreCase(formName)) {
                boolean isPayed = BillStatusEnum.PAY.getValue().equals(bizBill.getString("billstatus"));
                boolean isrepulsed = bizBill.getBoolean("isrepulsed");
                DynamicObjectCollection entries = bizBill.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entries) {
                    // An entry keeps its flag only when the bill is paid and repulsed, the entry
                    // did not succeed, and its pay status is TF.
                    if (isPayed && isrepulsed && !entry.getBoolean("e_issuccess") && BeBillStatusEnum.TF.getValue().equals(entry.getString("paystatus"))) {
                        continue;
                    }
                    entry.set("entrymatchflag", AutoMatchFlagEnum.NONE.getValue());
                }
            }
        }
        // One save after the loop persists both the header and the entry changes for every bill.
        SaveServiceHelper.save(dataEntities);
    }
}
