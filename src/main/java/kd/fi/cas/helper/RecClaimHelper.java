/*
 * Receipt claim notices (cas_claimcenterbill) as their claims fill and confirm them. A notice
 * receives reamount (a payment notice: payamount when reamount is zero). Its claim rows
 * (entryentity: e_claimbill the claim bill number, e_actamt, e_confirmed, e_recorg; e_billstatus
 * true marks a row that no longer counts) or, on a payment notice (payamount not zero), its
 * payentity rows (e_payactamt, e_payhandlestatus "1" once confirmed, e_paybillstatus) give the
 * claimed amount (claimedamount, unclaimamount = received - claimed), the confirmed amount
 * (confirmedamount, unconfirmamount = received - confirmed) and the partial confirmation flag
 * (partconfirmflag: some rows confirmed while others, or an unclaimed rest, are not).
 * Users belong to organisations through their rows entryentity.dpt (bos_user); an organisation's
 * administrative organisations are the bos_org below it (parent).
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ClaimHandleStatusEnum;
import kd.fi.cas.enums.ClaimStatusEnum;

public class RecClaimHelper {

    private static final String NOTICE = "cas_claimcenterbill";

    private RecClaimHelper() {
    }

    /** The enabled users of the organisations and of the administrative organisations below them. */
    public static Set<Long> getOrgAndAdminOrgUsers(List<Object> orgIds) {
        Set<Long> orgs = orgIds.stream().map(id -> Long.valueOf(id.toString())).collect(Collectors.toCollection(HashSet::new));
        Set<Long> level = new HashSet<>(orgs);
        while (!level.isEmpty()) {
            Set<Long> next = new HashSet<>();
            for (DynamicObject row : QueryServiceHelper.query("bos_org", "id", new QFilter[]{new QFilter("parent", "in", level)})) {
                if (orgs.add(row.getLong("id"))) {
                    next.add(row.getLong("id"));
                }
            }
            level = next;
        }
        List<Long> users = QueryServiceHelper.query("bos_user", "id", new QFilter[]{new QFilter("entryentity.dpt", "in", orgs)})
                .stream().map(row -> row.getLong("id")).distinct().collect(Collectors.toList());
        return UserServiceHelper.isUserEnable(users).entrySet().stream().filter(Map.Entry::getValue)
                .map(Map.Entry::getKey).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Refreshes the notice from its rows: a row whose claim bill was deleted or disabled no longer
     * counts, then the claimed and confirmed amounts are summed again.
     */
    public static void processClaimNoticeInfo(DynamicObject info) {
        if (!isPay(info)) {
            DynamicObjectCollection rows = info.getDynamicObjectCollection("entryentity");
            Set<String> claimNos = rows.stream().map(row -> row.getString("e_claimbill")).filter(no -> !no.trim().isEmpty())
                    .collect(Collectors.toSet());
            if (!claimNos.isEmpty()) {
                Map<String, String> statusByNo = new HashMap<>();
                QueryServiceHelper.query("cas_claimbill", "billno,billstatus", new QFilter[]{new QFilter("billno", "in", claimNos)})
                        .forEach(claim -> statusByNo.put(claim.getString("billno"), claim.getString("billstatus")));
                for (DynamicObject row : rows) {
                    String no = row.getString("e_claimbill");
                    if (claimNos.contains(no) && (!statusByNo.containsKey(no) || BillStatusEnum.DEAD.getValue().equals(statusByNo.get(no)))) {
                        row.set("e_billstatus", true);
                    }
                }
            }
        }
        calAmounts(info);
    }

    /**
     * Sets partconfirmflag from the rows; on a confirmation (confirm) also the claim status: a notice
     * wholly confirmed is confirmed (SURE), otherwise it is waiting, partly or fully claimed by its
     * claimed amount.
     */
    public static void processPartConfirmFlag(DynamicObject info, boolean confirm) {
        List<DynamicObject> valid = validRows(info);
        long confirmed = valid.stream().filter(row -> isConfirmed(info, row)).count();
        boolean part = confirmed > 0 && (confirmed < valid.size() || info.getBigDecimal("unclaimamount").signum() != 0);
        info.set("partconfirmflag", part);
        if (confirm) {
            info.set("claimstatus", confirmed > 0 && !part ? ClaimStatusEnum.SURE.getValue() : claimedStatus(info));
        }
    }

    /** A whole confirmation: the amounts summed again, the notice not partly confirmed. */
    public static void calPartConfirmClaimNoticeInfo(DynamicObject info) {
        calAmounts(info);
        info.set("partconfirmflag", false);
    }

    /** Whether the notice's valid rows come from one claim bill, so that one receipt is made. */
    public static boolean isOneRec(DynamicObject info) {
        return validRows(info).stream().map(row -> row.getString("e_claimbill")).distinct().count() <= 1;
    }

    /**
     * Whether the notice makes one receipt (countInvalid: counting its invalid rows too) for another
     * receiving organisation (a row's e_recorg) than its own.
     */
    public static boolean isOneRecAndDiffOrg(DynamicObject info, boolean countInvalid) {
        List<DynamicObject> rows = countInvalid ? new ArrayList<>(info.getDynamicObjectCollection("entryentity")) : validRows(info);
        if (rows.stream().map(row -> row.getString("e_claimbill")).distinct().count() > 1) {
            return false;
        }
        long orgId = DynamicObjectHelper.getPk(info, "org");
        return rows.stream().map(row -> DynamicObjectHelper.getPk(row, "e_recorg")).anyMatch(recOrg -> recOrg != 0L && recOrg != orgId);
    }

    /**
     * The bank transaction details behind each notice made from one (sourcetype bei_transdetail):
     * its own detail and those of the notices merged into it (margeid the notice id).
     */
    public static HashMap<Object, List<Object>> getAllChildNoticeBatchBill(DynamicObject[] notices) {
        HashMap<Object, List<Object>> result = new HashMap<>(notices.length);
        List<Object> ids = new ArrayList<>();
        for (DynamicObject notice : notices) {
            if ("bei_transdetail".equals(notice.getString("sourcetype"))) {
                List<Object> details = new ArrayList<>();
                addDetail(details, notice.getString("sourceid"));
                result.put(notice.getPkValue(), details);
                ids.add(notice.getPkValue());
            }
        }
        if (!ids.isEmpty()) {
            for (DynamicObject child : QueryServiceHelper.query(NOTICE, "id,sourceid,margeid", new QFilter[]{new QFilter("margeid", "in", ids)})) {
                for (Map.Entry<Object, List<Object>> entry : result.entrySet()) {
                    if (QFilter.same(entry.getKey(), child.get("margeid")) && !QFilter.same(entry.getKey(), child.get("id"))) {
                        addDetail(entry.getValue(), child.getString("sourceid"));
                    }
                }
            }
        }
        return result;
    }

    /**
     * The claim bill numbers a (partial) confirmation confirms now: those of the valid rows not yet
     * confirmed, of the selected ones only when a selection is given.
     */
    public static Set<String> getPushClaimNoSet(List<DynamicObject> recBills, DynamicObject info, Set<String> selectedClaimNos) {
        return validRows(info).stream().filter(row -> !row.getBoolean("e_confirmed")).map(row -> row.getString("e_claimbill"))
                .filter(no -> selectedClaimNos == null || selectedClaimNos.isEmpty() || selectedClaimNos.contains(no))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /** Adds a receipt behind a bank transaction detail (through its notice or directly) once. */
    public static void addWriteBackTransDetailRec(Set<DynamicObject> recBills, DynamicObject recBill) {
        String sourceType = recBill.getString("sourcebilltype");
        if ((NOTICE.equals(sourceType) || sourceType.startsWith("bei_transdetail"))
                && recBills.stream().noneMatch(bill -> bill.getLong("id") == recBill.getLong("id"))) {
            recBills.add(recBill);
        }
    }

    private static void addDetail(List<Object> details, String sourceId) {
        if (sourceId.matches("\\d+") && !details.contains(Long.valueOf(sourceId))) {
            details.add(Long.valueOf(sourceId));
        }
    }

    private static boolean isPay(DynamicObject info) {
        return info.getBigDecimal("payamount").signum() != 0;
    }

    private static List<DynamicObject> validRows(DynamicObject info) {
        boolean pay = isPay(info);
        return info.getDynamicObjectCollection(pay ? "payentity" : "entryentity").stream()
                .filter(row -> !row.getBoolean(pay ? "e_paybillstatus" : "e_billstatus")).collect(Collectors.toList());
    }

    private static boolean isConfirmed(DynamicObject info, DynamicObject row) {
        return isPay(info) ? ClaimHandleStatusEnum.CLAIMED.getValue().equals(row.getString("e_payhandlestatus"))
                : row.getBoolean("e_confirmed");
    }

    private static BigDecimal received(DynamicObject info) {
        BigDecimal received = info.getBigDecimal("reamount");
        return received.signum() == 0 && isPay(info) ? info.getBigDecimal("payamount") : received;
    }

    private static void calAmounts(DynamicObject info) {
        String amountKey = isPay(info) ? "e_payactamt" : "e_actamt";
        BigDecimal claimed = BigDecimal.ZERO;
        BigDecimal confirmed = BigDecimal.ZERO;
        for (DynamicObject row : validRows(info)) {
            claimed = claimed.add(row.getBigDecimal(amountKey));
            if (isConfirmed(info, row)) {
                confirmed = confirmed.add(row.getBigDecimal(amountKey));
            }
        }
        BigDecimal received = received(info);
        info.set("claimedamount", claimed);
        info.set("unclaimamount", received.subtract(claimed));
        info.set("confirmedamount", confirmed);
        info.set("unconfirmamount", received.subtract(confirmed));
    }

    private static String claimedStatus(DynamicObject info) {
        BigDecimal claimed = info.getBigDecimal("claimedamount");
        if (claimed.signum() == 0) {
            return ClaimStatusEnum.WAIT.getValue();
        }
        return info.getBigDecimal("unclaimamount").signum() == 0 ? ClaimStatusEnum.CLAIMED.getValue() : ClaimStatusEnum.PART.getValue();
    }
}
