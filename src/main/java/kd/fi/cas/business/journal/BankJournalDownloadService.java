/*
 * Downloads the bank transaction details (bei_transdetail_cas) of orgs and bank accounts in a date
 * range into the bank journal (cas_bankjournal): a received amount (credit on the bank's side)
 * becomes a journal debit, a paid amount a journal credit. Details of orgs without cashier
 * initialization are skipped, and so are details dated before the org's current period unless the
 * org's parameter cs1044 allows it (the period is closed). A detail is downloaded once: its journal
 * line keeps the detail id in sourcebillid.
 */
package kd.fi.cas.business.journal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.exception.BankJournalDownIException;
import kd.fi.cas.helper.BalanceAccHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.RecDecInitHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.pojo.BankJournalDownload;

/**
 * Has no state besides the instance itself; each download call keeps everything it needs in local
 * variables.
 */
public class BankJournalDownloadService {

    private static final String SOURCE_TYPE = "bei_transdetail_cas";

    private static final BankJournalDownloadService INSTANCE = new BankJournalDownloadService();

    public static BankJournalDownloadService getInstance() {
        return INSTANCE;
    }

    /**
     * Ids of the journal lines made; or, when none was made because every detail found was
     * downloaded already, one BankJournalDownIException telling so; or an empty list.
     */
    public List<Object> download(BankJournalDownload bjd) {
        // The status map is keyed by the org id as text, which is why the lookup below converts
        // each id with String.valueOf.
        Map<String, DynamicObject> casInitMap = SystemStatusCtrolHelper.getSystemStatusCtrol(new HashSet<>(bjd.getOrgIds()));
        Map<Long, Date> orgCurrentBegin = new HashMap<>();
        for (Long orgId : bjd.getOrgIds()) {
            DynamicObject init = casInitMap == null ? null : casInitMap.get(String.valueOf(orgId));
            // An org with no status row, or whose initialization is unfinished, never enters
            // orgCurrentBegin, so its details are never queried.
            if (init == null || !init.getBoolean("isfinishinit")) {
                continue;
            }
            DynamicObject current = init.getDynamicObject("currentperiod");
            boolean allowChgDate = SystemParameterHelper.getParameterBoolean(orgId, "cs1044");
            // A null value means no lower date limit, either because there is no current period or
            // because cs1044 is on; the org still stays in the map. Example: with cs1044 off, a
            // detail dated before the current period's begin date is skipped, and with it on the
            // same detail is kept.
            orgCurrentBegin.put(orgId, current == null || allowChgDate ? null : current.getDate("begindate"));
        }
        // With no initialized org the method returns before querying any detail.
        if (orgCurrentBegin.isEmpty()) {
            return Collections.emptyList();
        }
        QFilter filter = new QFilter("company", "in", orgCurrentBegin.keySet());
        // A null or empty account list leaves the filter at every bank account of the initialized
        // orgs, and a missing begin or end date leaves that side open.
        if (bjd.getAcctIds() != null && !bjd.getAcctIds().isEmpty()) {
            filter.and("accountbank", "in", bjd.getAcctIds());
        }
        if (bjd.getBeginDate() != null) {
            filter.and("bizdate", ">=", bjd.getBeginDate());
        }
        if (bjd.getEndDate() != null) {
            filter.and("bizdate", "<=", bjd.getEndDate());
        }
        // Sorting by bizdate, then id, builds and saves the journal lines in date order.
        DynamicObject[] details = BusinessDataServiceHelper.load(SOURCE_TYPE, "id,company,accountbank,currency,bizdate,"
                + "debitamount,creditamount,oppunit,oppbanknumber,description,billno", filter.toArray(), "bizdate,id");
        Set<Long> detailIds = new HashSet<>();
        for (DynamicObject detail : details) {
            detailIds.add(detail.getLong("id"));
        }
        Set<Long> downloaded = new HashSet<>();
        if (!detailIds.isEmpty()) {
            // Details already downloaded are found as journal lines whose sourcebilltype is the
            // detail entity and whose sourcebillid is the detail id.
            QueryServiceHelper.query("cas_bankjournal", "sourcebillid", new QFilter[]{
                    new QFilter("sourcebillid", "in", detailIds), new QFilter("sourcebilltype", "=", SOURCE_TYPE)})
                    .forEach(r -> downloaded.add(r.getLong("sourcebillid")));
        }
        List<DynamicObject> journals = new ArrayList<>(details.length);
        Map<Long, DynamicObject> recEdcs = new HashMap<>();
        for (DynamicObject detail : details) {
            long orgId = DynamicObject.toLong(detail.get("company"));
            Date bizDate = detail.getDate("bizdate");
            Date currentBegin = orgCurrentBegin.get(orgId);
            if (downloaded.contains(detail.getLong("id")) || (currentBegin != null && bizDate.before(currentBegin))) {
                continue;
            }
            // An org date with no matching period stores period 0.
            DynamicObject period = PeriodHelper.getPeriodByDate(orgId, bizDate);
            DynamicObject journal = BusinessDataServiceHelper.newDynamicObject("cas_bankjournal");
            journal.set("org", detail.get("company"));
            journal.set("accountbank", detail.get("accountbank"));
            journal.set("currency", detail.get("currency"));
            journal.set("bizdate", bizDate);
            journal.set("bookdate", bizDate);
            journal.set("period", period == null ? 0L : period.getPkValue());
            // The sides swap: a detail with credit 500 and debit 0 gives a journal debit of 500
            // and a credit of 0.
            journal.set("debitamount", detail.getBigDecimal("creditamount"));
            journal.set("creditamount", detail.getBigDecimal("debitamount"));
            journal.set("oppunit", detail.getString("oppunit"));
            journal.set("oppacctnumber", detail.getString("oppbanknumber"));
            journal.set("description", detail.getString("description"));
            journal.set("sourcebilltype", SOURCE_TYPE);
            journal.set("sourcebillid", detail.getPkValue());
            journal.set("sourcebillnumber", detail.getString("billno"));
            journal.set("ischeck", "0");
            // The balance account data is loaded once per org through computeIfAbsent and reused
            // for that org's later details; isvalid comes from it, the org and the business date.
            journal.set("isvalid", RecDecInitHelper.getValidByRecEdc(orgId, recEdcs.computeIfAbsent(orgId, BalanceAccHelper::balanceAcc), bizDate));
            journals.add(journal);
        }
        List<Object> ids = new ArrayList<>(journals.size());
        if (journals.isEmpty()) {
            // The exception is returned inside the list, not thrown, whenever at least one found
            // detail was already downloaded, even if others were skipped for their date; with no
            // detail found, or all skipped by date, the list is empty.
            if (!downloaded.isEmpty()) {
                ids.add(new BankJournalDownIException(ResManager.loadKDString(
                        "日期范围内的交易明细已在银行日记账中。",
                        "BankJournalDownloadService_0", "fi-cas-business")));
            }
            return ids;
        }
        DynamicObject[] saved = journals.toArray(new DynamicObject[0]);
        // All lines are saved in one call, and their ids are then read from the saved objects.
        SaveServiceHelper.save(saved);
        for (DynamicObject journal : saved) {
            ids.add(journal.getPkValue());
        }
        return ids;
    }
}
