/*
 * Cancels the booking of journal entries linked to payment bills when done by hand.
 * PaymentManualCancelValidator fills the shared set checkSuccessJournals during validation. The
 * transaction step then hands that set to JournalAntiBookImpl to reverse the bookings. When the
 * cdm_promissory_book option is true, it also marks every bill in the operation as not needing a
 * match.
 */
package kd.fi.cas.opplugin.payment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.journal.JournalAntiBookImpl;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.validator.paymentbill.PaymentManualCancelValidator;

/**
 * @Description : 勾兑 - 手动取消入账
 */
public class PaymentManualCancelBookOp extends AbstractOperationServicePlugIn {

    /**
     * Only the validator adds to this set, and only the transaction step reads it, so validation
     * has to run first. Entries that fail validation are never added and are never reversed.
     */
    private final Set<DynamicObject> checkSuccessJournals = new HashSet<>(16);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The match flag is loaded here because it is changed and saved below.
        final List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("billno");
        fieldKeys.add("matchflag");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PaymentManualCancelValidator(checkSuccessJournals));
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        //对校验通过的日记账执行反入账
        final JournalAntiBookImpl journalAntiBookImpl = new JournalAntiBookImpl();
        journalAntiBookImpl.process(checkSuccessJournals.toArray(new DynamicObject[0]));

        //票据入账时，付款单匹配标志置为无需匹配
        String cdmPromissoryBook = getOption().getVariableValue("cdm_promissory_book", "false");
        if (Boolean.parseBoolean(cdmPromissoryBook)) {
            DynamicObject[] payBills = e.getDataEntities();
            for (DynamicObject payBill : payBills) {
                payBill.set("matchflag", AutoMatchFlagEnum.NONEED.getValue());
            }
            SaveServiceHelper.save(payBills);
        }
    }
}
