/*
 * Runs as the submit operation of the payment application bill. It loads the header and entry
 * fields that the submit checks need. It registers a longer validator chain than save, adding info
 * and settle-type checks. Inside the transaction it re-initialises the header refund and repay
 * amounts and fills the payee on every entity. Unlike save, it has no split check and does not
 * refill payee base or bank data.
 */
package kd.fi.cas.opplugin.payapply;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.PayApplyHelper;
import kd.fi.cas.helper.RefundHelper;
import kd.fi.cas.validator.QuotationEntryOpValidator;
import kd.fi.cas.validator.common.SealedOrgValidator;
import kd.fi.cas.validator.payapply.PayApplyAmountValidator;
import kd.fi.cas.validator.payapply.PayApplyEntryValidator;
import kd.fi.cas.validator.payapply.PayApplyInfoValidator;
import kd.fi.cas.validator.payapply.PayApplyIsFreezeValidator;
import kd.fi.cas.validator.payapply.PayApplySubmitValidator;
import kd.fi.cas.validator.settletype.PayApplyBillSettleTypeValidator;

public class PayApplySubmitOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // Whole entries cas_businessentry and cas_payapplyentry are requested by name. Currency
        // and amount fields come next, then entry.field paths for specific entry columns.
        fieldKeys.add("cas_businessentry");
        fieldKeys.add("cas_payapplyentry");
        fieldKeys.add("paycurrency");
        fieldKeys.add("payeecurrency");
        fieldKeys.add("isdiffcur");
        fieldKeys.add("e_buspayeeamount");
        fieldKeys.add("e_payeeamount");
        fieldKeys.add("refundandrepay");
        fieldKeys.add("cas_payapplyentry.entry_payeraccbank");
        fieldKeys.add("cas_payapplyentry.entry_paymentchannel");
        fieldKeys.add("cas_payinfo"+"."+"entry_profitcenter");
        fieldKeys.add("cas_payinfo"+"."+"entry_cprofitcenter");
        fieldKeys.add(String.format("%s.%s", "cas_payinfo", "entry_quotation"));
        // Entry properties from the helper are added last; keys that repeat the ones above are not
        // filtered out.
        fieldKeys.addAll(EntityPropertyHelper.getEntryPropertys("cas_payapplybill", "cas_payapplyentry"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Order of registration: the sealed-org check comes first and the settle-type check last.
        // Both of these use addValidator, while the others are appended to the list.
        e.addValidator(new SealedOrgValidator());
        e.getValidators().add(new PayApplySubmitValidator());
        e.getValidators().add(new PayApplyEntryValidator());
        e.getValidators().add(new PayApplyInfoValidator());
        e.getValidators().add(new PayApplyAmountValidator());
        e.getValidators().add(new QuotationEntryOpValidator());
        e.getValidators().add(new PayApplyIsFreezeValidator());
        e.addValidator(new PayApplyBillSettleTypeValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // 初始化表头退票金额和冲还金额
        RefundHelper.initHeadRefundAndRepay(dataEntities);
        // Only fillPayee runs here; payee base and bank data are left as the bill already holds
        // them.
        PayApplyHelper.fillPayee(dataEntities);
    }

}
