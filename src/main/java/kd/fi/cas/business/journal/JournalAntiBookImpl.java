/*
 * Takes journal entries (cas_bankjournal, cas_cashjournal) made from bills back out of the journal
 * (反入账). A journal may be taken back only while it is not reconciled with a bank statement
 * (ischeck) and its book date lies in the org's current period or later (an earlier period is
 * closed). Taking it back deletes it and its links to the bills it was made from.
 */
package kd.fi.cas.business.journal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;

public class JournalAntiBookImpl implements IOpService {

    @Override
    public List<String> getSelector() {
        return new ArrayList<>(Arrays.asList("id", "org", "bookdate", "ischeck", "sourcebilltype", "sourcebillid",
                "sourcebillnumber"));
    }

    @Override
    public void validate(DynamicObject journal) {
        String billNo = journal.getString("sourcebillnumber");
        if (journal.getBoolean("ischeck")) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "%s：日记账已与银行对账单勾对，请先取消勾对。",
                    "JournalAntiBookImpl_0", "fi-cas-business"), billNo));
        }
        DynamicObject period = SystemStatusCtrolHelper.getCurrentPeriod(DynamicObjectHelper.getPk(journal, "org"));
        if (period != null && !period.containsProperty("begindate")) {
            period = PeriodHelper.getPeriodById(period.getLong("id"));
        }
        Date bookDate = journal.getDate("bookdate");
        if (period != null && bookDate != null && period.getDate("begindate") != null && bookDate.before(period.getDate("begindate"))) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "%s：日记账所在期间已结账，请先反结账。", "JournalAntiBookImpl_1", "fi-cas-business"), billNo));
        }
    }

    @Override
    public void process(DynamicObject journal) {
        String entity = journal.getDataEntityType().getName();
        long id = journal.getLong("id");
        DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("id", "=", id)});
        String sourceType = journal.getString("sourcebilltype");
        if (!sourceType.isEmpty()) {
            CasBotpHelper.deleteRation(sourceType, new Long[]{journal.getLong("sourcebillid")}, id);
        }
    }
}
