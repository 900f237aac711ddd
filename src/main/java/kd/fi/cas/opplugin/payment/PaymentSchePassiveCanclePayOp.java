/*
 * Takes payment bills out of payment back to saved status. Field loading and a validator run
 * first. Then, inside the transaction, each bill is reloaded, its status fields are reset and it
 * is saved. The isrollback option variable decides how iswaitsche is set. It also decides whether
 * letter-of-credit opening records are written back and their settletnumber cleared.
 */
package kd.fi.cas.opplugin.payment;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.service.LetterCreditService;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.paymentbill.PaymentSchePassiveCanclePayValidator;

/**
 * 撤销支付暂存
 */
public class PaymentSchePassiveCanclePayOp extends AbstractOperationServicePlugIn {

    /**
     * Adds the fields the validator and the transaction logic read. settletnumber is not listed
     * here, because the bills are reloaded in full before it is read.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("iswaitsche");
        fieldKeys.add("settletype");
        fieldKeys.add("sourcebilltype");
        fieldKeys.add("entry");
        fieldKeys.add("e_payableamt");
        fieldKeys.add("entrustorg");
        fieldKeys.add("isheadpush");
        fieldKeys.add("isdiffcur");
        fieldKeys.add("currency");
        fieldKeys.add("exchangerate");
        fieldKeys.add("exratedate");
        fieldKeys.add("draftbill");
        fieldKeys.add("paymentchannel");
        fieldKeys.add("payee");
    }

    /**
     * The validator runs before beginOperationTransaction and can remove bills from the batch, so
     * only bills that pass are reset.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PaymentSchePassiveCanclePayValidator());
    }

    /**
     * Every bill gets billstatus SAVE and draftbill null, whichever isrollback value is set.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] payBills = e.getDataEntities();
        List<Object> payBillIds = Arrays.stream(payBills).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        // Reloading against the full cas_paybill type replaces the partially loaded entities, so
        // every property, including settletnumber, can be read and is written back by the save.
        payBills = BusinessDataServiceHelper.load(payBillIds.toArray(), EntityMetadataCache.getDataEntityType("cas_paybill"));
        String isrollback = getOption().getVariables().get("isrollback");
        // When isrollback is set, for example "1", iswaitsche becomes "0". When it is absent or
        // empty, iswaitsche becomes "1".
        String iswaitsche = EmptyUtil.isNoEmpty(isrollback) ? "0" : "1";
        for(DynamicObject payBill : payBills) {
            payBill.set("iswaitsche", iswaitsche);
            payBill.set("billstatus", BillStatusEnum.SAVE.getValue());
            payBill.set("draftbill", null);
        }
        // The letter-of-credit writeback happens only when isrollback is empty. With a rollback,
        // settletnumber is left unchanged.
        if(EmptyUtil.isEmpty(isrollback)) {
            List<DynamicObject> lcOpenPayBillList = Arrays.stream(payBills).filter(data -> {
                DynamicObject settleType = data.getDynamicObject("settletype");
                String settletNumber = data.getString("settletnumber");
                // A bill qualifies only when it has a settlement number and its settletype is set
                // with settlementtype equal to the CREDITOPEN value. A bill without a settletype
                // is skipped.
                return EmptyUtil.isNoEmpty(settletNumber) && settleType != null && SettleMentTypeEnum.CREDITOPEN.getValue().equals(settleType.getString("settlementtype"));
            }).collect(Collectors.toList());
            if(EmptyUtil.isNoEmpty(lcOpenPayBillList)) {
                LetterCreditService.writeBackLetterCredit("delete", lcOpenPayBillList);
                // settletnumber is cleared only after the delete writeback, and the save below
                // persists the empty value.
                lcOpenPayBillList.forEach(p -> p.set("settletnumber",""));
            }
        }
        // All reloaded bills are saved in one call, whether or not they took part in the
        // writeback.
        SaveServiceHelper.save(payBills);
    }

}
