/*
 * Books and checks the bank/cash journal entries (cas_bankjournal, cas_cashjournal) of payment and
 * receipt bills. validateBooks builds each bill's journals with the bill kind's builder and keeps
 * them, recording per bill the exception of a bill that cannot be booked; bookBatch then stores the
 * kept journals of the given bills, links each bill to its journals (BOTP) and remembers their book
 * dates (getJournalMapBatchBook).
 * validateCancelBooks finds the journals of bills and checks that they may be taken back: not
 * reconciled with a bank statement yet.
 */
package kd.fi.cas.business.journal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.helper.CasBotpHelper;

public class JournalServiceAdapter {

    /** Journals built by validateBooks and not booked yet, by bill id. */
    private final Map<Long, List<DynamicObject>> builtJournals = new LinkedHashMap<>();

    /** Book dates of the journals stored by the last bookBatch, by bill id. */
    private final Map<Long, Date> journalMapBatchBook = new HashMap<>();

    /**
     * 校验并构造日记账
     *
     * @param errorResult filled with the exception of each bill that cannot be booked
     */
    public void validateBooks(AbstractBookJournalBuilder builder, List<DynamicObject> bills, Map<Long, Exception> errorResult) {
        if (bills == null) {
            return;
        }
        for (DynamicObject bill : bills) {
            long id = bill.getLong("id");
            try {
                builtJournals.put(id, builder.build(bill));
            } catch (Exception e) {
                builtJournals.remove(id);
                errorResult.put(id, e);
            }
        }
    }

    /** 批量记日记账：stores the journals built for these bills. */
    public void bookBatch(Collection<Long> billIds) {
        journalMapBatchBook.clear();
        if (billIds == null) {
            return;
        }
        List<DynamicObject> toSave = new ArrayList<>();
        for (Long billId : billIds) {
            List<DynamicObject> journals = builtJournals.remove(billId);
            if (journals == null || journals.isEmpty()) {
                continue;
            }
            toSave.addAll(journals);
            journalMapBatchBook.put(billId, journals.get(0).getDate("bookdate"));
        }
        if (!toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
            // each booked bill leads to its journals (BOTP link)
            for (DynamicObject journal : toSave) {
                CasBotpHelper.saveRelation(journal.getString("sourcebilltype"), journal.getLong("sourcebillid"),
                        journal.getDataEntityType().getName(), journal.getLong("id"));
            }
        }
    }

    /** Bill id to the book date of its journal stored by the last bookBatch. */
    public Map<Long, Date> getJournalMapBatchBook() {
        return journalMapBatchBook;
    }

    /**
     * 校验取消记账
     *
     * @param bills        the bills by id
     * @param errorResult  filled with the exception of each bill whose journals may not be taken back
     * @param journalIds   filled with the ids of each bill's journals
     * @param checkReconciled whether journals reconciled with a bank statement block the cancel
     */
    public void validateCancelBooks(Map<Long, DynamicObject> bills, Map<Long, Exception> errorResult,
            Map<Long, List<Long>> journalIds, boolean checkReconciled) {
        if (bills == null) {
            return;
        }
        for (Map.Entry<Long, DynamicObject> bill : bills.entrySet()) {
            String entity = bill.getValue().getDataEntityType().getName();
            QFilter linked = new QFilter("sourcebilltype", "=", entity).and("sourcebillid", "=", bill.getKey());
            List<Long> ids = new ArrayList<>();
            boolean reconciled = false;
            for (String journalEntity : new String[]{AbstractBookJournalBuilder.BANK_JOURNAL, AbstractBookJournalBuilder.CASH_JOURNAL}) {
                for (DynamicObject row : QueryServiceHelper.query(journalEntity, "id,ischeck", new QFilter[]{linked})) {
                    ids.add(row.getLong("id"));
                    reconciled |= row.getBoolean("ischeck");
                }
            }
            journalIds.put(bill.getKey(), ids);
            String billNo = bill.getValue().getString("billno");
            if (checkReconciled && reconciled) {
                errorResult.put(bill.getKey(), new KDBizException(
                        String.format(ResManager.loadKDString("%s：单据的日记账已与银行对账单勾对，不能取消登账。", "JournalServiceAdapter_0", "fi-cas-business"), billNo)));
            }
        }
    }
}
