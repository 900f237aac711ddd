/*
 * Downloads the bank transaction details (bei_transdetail_cas) of orgs and bank accounts in a date
 * range into bank statements (cas_bankstatement). Only orgs that finished cashier initialization
 * and have a start period take part, and only details dated from that start period on. A detail is
 * downloaded once: its statement keeps the detail id in sourcebillid. Orgs whose details could not
 * be downloaded are recorded, per reason, in the shared message map.
 */
package kd.fi.cas.business.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.helper.BalanceAccHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.RecDecInitHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;

public class BankStatementDownloadService {

    /**
     * Used both to load the details and to tag the statements made from them, so the duplicate
     * check below finds only statements this service created.
     */
    public static final String SOURCE_TYPE = "bei_transdetail_cas";

    /**
     * Owned by the caller and filled by addError: each message maps to the orgs it applies to, in
     * the order they were first added, each org once.
     */
    private final Map<String, Set<Long>> errorMsgAndOrgIdsMap;

    /** Number of transaction details found by the last download. */
    private int transDetailCount;

    public BankStatementDownloadService(Map<String, Set<Long>> errorMsgAndOrgIdsMap) {
        this.errorMsgAndOrgIdsMap = errorMsgAndOrgIdsMap;
    }

    /**
     * Counts every detail the last download loaded, including those skipped as already downloaded
     * or dated too early, so it can exceed the number of returned ids.
     */
    public int getTransDetailCount() {
        return transDetailCount;
    }

    /** Ids of the statements made from the details; empty when none was made. */
    public List<Object> download(List<Long> orgIds, List<Long> acctIds, Date beginDate, Date endDate) {
        List<Object> ids = new ArrayList<>();
        // Results are keyed by the org id as a string, hence String.valueOf below.
        Map<String, DynamicObject> casInitMap = SystemStatusCtrolHelper.getSystemStatusCtrol(new HashSet<>(orgIds));
        Map<Long, Date> orgStart = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            DynamicObject init = casInitMap == null ? null : casInitMap.get(String.valueOf(orgId));
            DynamicObject startPeriod = init == null ? null : init.getDynamicObject("startperiod");
            // An org takes part only when initialization is finished and a start period is set;
            // its start date is that period's begindate.
            if (init != null && init.getBoolean("isfinishinit") && startPeriod != null) {
                orgStart.put(orgId, startPeriod.getDate("begindate"));
            }
        }
        // Reset before the early return so a call with no qualifying org does not report the
        // previous call's count.
        transDetailCount = 0;
        if (orgStart.isEmpty()) {
            return ids;
        }
        // Only qualifying orgs are queried; a null or empty acctIds means all of their accounts,
        // and a null begin or end date leaves that side open.
        QFilter filter = new QFilter("company", "in", orgStart.keySet());
        if (acctIds != null && !acctIds.isEmpty()) {
            filter.and("accountbank", "in", acctIds);
        }
        if (beginDate != null) {
            filter.and("bizdate", ">=", beginDate);
        }
        if (endDate != null) {
            filter.and("bizdate", "<=", endDate);
        }
        // Ordered by bizdate then id, so statements are built and saved in date order.
        DynamicObject[] details = BusinessDataServiceHelper.load(SOURCE_TYPE, "id,company,accountbank,currency,bizdate,"
                + "debitamount,creditamount,balanceamt,oppunit,oppbanknumber,description,billno", filter.toArray(), "bizdate,id");
        transDetailCount = details.length;
        Set<Long> downloaded = new HashSet<>();
        Set<Long> detailIds = new HashSet<>();
        for (DynamicObject detail : details) {
            detailIds.add(detail.getLong("id"));
        }
        // Already-downloaded details are found in one query rather than one per detail; the query
        // is skipped when nothing was loaded.
        if (!detailIds.isEmpty()) {
            QueryServiceHelper.query("cas_bankstatement", "sourcebillid", new QFilter[]{
                    new QFilter("sourcebillid", "in", detailIds), new QFilter("sourcebilltype", "=", SOURCE_TYPE)})
                    .forEach(r -> downloaded.add(r.getLong("sourcebillid")));
        }
        List<DynamicObject> statements = new ArrayList<>(details.length);
        Map<Long, DynamicObject> recEdcs = new HashMap<>();
        for (DynamicObject detail : details) {
            long orgId = DynamicObject.toLong(detail.get("company"));
            Date bizDate = detail.getDate("bizdate");
            Date start = orgStart.get(orgId);
            // The message is added once per detail, but the org set keeps each org once, so three
            // repeated details of org 5 record org 5 a single time.
            if (downloaded.contains(detail.getLong("id"))) {
                addError(ResManager.loadKDString("下载失败，组织%1$s日期范围内的交易明细已下载为对账单。",
                        "BankStatementDownloadService_0", "fi-cas-business"), orgId);
                continue;
            }
            // A detail with no bizdate, or whose org start has no begindate, is not checked
            // against the start date.
            if (start != null && bizDate != null && bizDate.before(start)) {
                addError(ResManager.loadKDString("下载失败，组织%1$s的交易明细日期早于出纳启用期间。",
                        "BankStatementDownloadService_1", "fi-cas-business"), orgId);
                continue;
            }
            // Cached per org so the helper runs once per org, not once per detail.
            DynamicObject recEdc = recEdcs.computeIfAbsent(orgId, BalanceAccHelper::balanceAcc);
            DynamicObject period = PeriodHelper.getPeriodByDate(orgId, bizDate);
            DynamicObject statement = BusinessDataServiceHelper.newDynamicObject("cas_bankstatement");
            statement.set("org", detail.get("company"));
            statement.set("accountbank", detail.get("accountbank"));
            statement.set("currency", detail.get("currency"));
            statement.set("bizdate", bizDate);
            // Zero stands for "no period found" for the bizdate.
            statement.set("period", period == null ? 0L : period.getPkValue());
            statement.set("debitamount", detail.getBigDecimal("debitamount"));
            statement.set("creditamount", detail.getBigDecimal("creditamount"));
            statement.set("balanceamt", detail.getBigDecimal("balanceamt"));
            statement.set("oppunit", detail.getString("oppunit"));
            statement.set("oppaccountnumber", detail.getString("oppbanknumber"));
            statement.set("description", detail.getString("description"));
            statement.set("tradenumber", detail.getString("billno"));
            statement.set("isbank", "1");
            statement.set("ischeck", "0");
            // Validity is decided per statement by the helper from the org, the cached value and
            // the statement's date.
            statement.set("isvalid", RecDecInitHelper.getValidByRecEdc(orgId, recEdc, bizDate));
            statement.set("sourcebilltype", SOURCE_TYPE);
            // Keeping the detail id here is what lets the next download recognise this detail as
            // done.
            statement.set("sourcebillid", detail.getPkValue());
            statements.add(statement);
        }
        if (!statements.isEmpty()) {
            DynamicObject[] saved = statements.toArray(new DynamicObject[0]);
            // All statements are saved in one call; their ids are read afterwards from the saved
            // objects.
            SaveServiceHelper.save(saved);
            for (DynamicObject statement : saved) {
                ids.add(statement.getPkValue());
            }
        }
        return ids;
    }

    /**
     * computeIfAbsent creates the org set on a message's first use; the caller's map must be
     * non-null once any error is recorded.
     */
    private void addError(String msg, Long orgId) {
        errorMsgAndOrgIdsMap.computeIfAbsent(msg, k -> new LinkedHashSet<>()).add(orgId);
    }
}
