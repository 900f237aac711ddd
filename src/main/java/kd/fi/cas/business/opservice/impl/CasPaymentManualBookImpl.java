/*
 * Manual booking (手工登账) of paid payment bills into the bank or cash journal. Only a paid bill
 * may be booked. Booking (re)makes the bill's journal from its current values with
 * PaymentBillBookJournalBuilder: the bill's journals not yet reconciled are taken back first, so
 * booking a bill again follows its changed amounts and dates; a bill whose journal is reconciled
 * keeps it. The new journals are linked to the bill (BOTP), and the bill takes their book date.
 */
package kd.fi.cas.business.opservice.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.journal.AbstractBookJournalBuilder;
import kd.fi.cas.business.journal.JournalAntiBookImpl;
import kd.fi.cas.business.journal.PaymentBillBookJournalBuilder;
import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasBotpHelper;

public class CasPaymentManualBookImpl implements IOpService {

    @Override
    public List<String> getSelector() {
        return new ArrayList<>(Arrays.asList("billno", "billstatus", "org", "currency", "payeracctbank", "payeracctcash",
                "actpayamt", "localamt", "paydate", "bizdate", "bookdate", "settletype", "settletnumber", "payeename",
                "payeebanknum", "payeebankname", "description", "matchflag", "entry", "entry.e_actamt",
                "entry.e_localamt", "entry.e_fundflowitem"));
    }

    @Override
    public void validate(DynamicObject bill) {
        if (!BillStatusEnum.PAY.getValue().equals(bill.getString("billstatus"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s：只有已付款的付款单才能登账。",
                    "CasPaymentManualBookImpl_0", "fi-cas-business"), bill.getString("billno")));
        }
    }

    @Override
    public void process(DynamicObject bill) {
        String entity = bill.getDataEntityType().getName();
        QFilter made = new QFilter("sourcebilltype", "=", entity).and("sourcebillid", "=", bill.getLong("id"));
        JournalAntiBookImpl antiBook = new JournalAntiBookImpl();
        List<DynamicObject> old = new ArrayList<>();
        for (String journalEntity : new String[]{AbstractBookJournalBuilder.BANK_JOURNAL, AbstractBookJournalBuilder.CASH_JOURNAL}) {
            old.addAll(Arrays.asList(BusinessDataServiceHelper.load(journalEntity, String.join(",", antiBook.getSelector()),
                    new QFilter[]{made})));
        }
        if (old.stream().anyMatch(j -> j.getBoolean("ischeck"))) {
            return;
        }
        old.forEach(antiBook::process);
        List<DynamicObject> journals = new PaymentBillBookJournalBuilder().build(bill);
        if (journals.isEmpty()) {
            return;
        }
        SaveServiceHelper.save(journals.toArray(new DynamicObject[0]));
        for (DynamicObject journal : journals) {
            CasBotpHelper.saveRelation(DBRoute.basedata, bill, journal);
        }
        bill.set("bookdate", journals.get(0).getDate("bookdate"));
        SaveServiceHelper.update(new DynamicObject[]{bill});
    }
}
