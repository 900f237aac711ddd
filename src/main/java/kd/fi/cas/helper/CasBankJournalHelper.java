/*
 * Cashier journals (cas_bankjournal, cas_cashjournal) and the parameters that decide whether
 * bills book them: an org's bills book their journals when its cs105 booking mode is "0" (by
 * bill) or "3" (by bill, mixed with manual journals). The draft application's "ispromissorynote"
 * switch tells whether promissory notes are handled by drafts in an org.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CasBankJournalHelper {

    public static boolean considerBillBookJournal(long orgId) {
        String mode = String.valueOf(SystemParameterHelper.getSystemParamsByOrgIds(
                Collections.singletonList(orgId), "cs105").get(String.valueOf(orgId)));
        return "0".equals(mode) || "3".equals(mode);
    }

    public static Map<Long, Boolean> batchConsiderBillBookJournal(Collection<Long> orgIds) {
        Map<Long, Boolean> result = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            result.put(orgId, considerBillBookJournal(orgId));
        }
        return result;
    }

    public static Map<Long, Boolean> batchGetCdmPromissoryParams(Collection<Long> orgIds) {
        Map<Long, Boolean> result = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            result.put(orgId, SystemParameterHelper.getCdmParameterBoolean(orgId, "ispromissorynote"));
        }
        return result;
    }

    /**
     * Brings each journal's header amount in line with its entries: the side it is booked on
     * (credit when only the credit amount is set, debit otherwise) takes the total of the entry
     * amounts; the journals are then stored.
     */
    public static void updateBillValue(DynamicObject[] journals) {
        if (journals == null || journals.length == 0) {
            return;
        }
        for (DynamicObject journal : journals) {
            BigDecimal total = BigDecimal.ZERO;
            for (DynamicObject entry : journal.getDynamicObjectCollection("entry")) {
                total = total.add(entry.getBigDecimal("e_amount"));
            }
            boolean credit = journal.getBigDecimal("debitamount").signum() == 0
                    && journal.getBigDecimal("creditamount").signum() != 0;
            journal.set(credit ? "creditamount" : "debitamount", total);
        }
        SaveServiceHelper.save(journals);
    }

    /** Takes back the org's reconciliation enable record (cas_rec_edc) when its initialization is undone. */
    public static void deInitBalanceAccount(DynamicObject cashMgtInit) {
        long orgId = DynamicObjectHelper.getPk(cashMgtInit, "org");
        if (orgId != 0) {
            DeleteServiceHelper.delete("cas_rec_edc", new QFilter[]{new QFilter("org.id", "=", orgId)});
        }
    }
}
