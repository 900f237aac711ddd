/*
 * Claims of incoming money (cas_claimcenterbill: reamount, claimedamount, unclaimamount,
 * claimstatus, sourceid = the bank transaction detail) and the payment and receipt bills made from
 * them (sourcebilltype cas_claimcenterbill, sourcebillid). The claimed amount of a claim is the
 * amount of the bills made from it; the bank transaction detail (bei_transdetail_cas) lists the
 * receipts that took it in its rows recedbillentry (e_recedbilltype, e_recedbillid,
 * e_recedbillnumber) and is received ("1") while it has any, pending ("0") otherwise.
 */
package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.ReceredtypeEnum;

/**
 * Claimed amounts are recomputed from the bills behind each claim rather than adjusted by a delta,
 * so calling a write-back twice gives the same result; transaction details are rewritten the same
 * way, by removing and re-adding rows.
 */
public class RecClaimBillHelper {

    private static final String CLAIM = "cas_claimcenterbill";
    private static final String DETAIL = "bei_transdetail_cas";
    private static final String RECEIVED = "1";

    private RecClaimBillHelper() {
    }

    /**
     * 认领单回写已认领金额：recomputes the claimed amounts of the claims the bills come from, with
     * the bills counted (added) or left out (not added).
     */
    public static void writeBackByClaimBatch(DynamicObject[] bills, boolean added) {
        // Duplicate source ids collapse. batchIds holds the bills of this call so that their
        // stored copies are not counted a second time below.
        Set<Long> claimIds = new LinkedHashSet<>();
        Set<Long> batchIds = new HashSet<>();
        for (DynamicObject bill : bills) {
            if (CLAIM.equals(bill.getString("sourcebilltype")) && bill.getLong("sourcebillid") != 0L) {
                claimIds.add(bill.getLong("sourcebillid"));
                batchIds.add(bill.getLong("id"));
            }
        }
        if (claimIds.isEmpty()) {
            return;
        }
        Map<Long, BigDecimal> claimed = new HashMap<>();
        QFilter fromClaims = new QFilter("sourcebilltype", "=", CLAIM).and("sourcebillid", "in", claimIds);
        // Both kinds of bill count towards one claim, each by its own paid or received amount
        // field.
        for (String entity : new String[]{"cas_paybill", "cas_recbill"}) {
            String fields = "id,sourcebillid,billstatus," + ("cas_recbill".equals(entity) ? "actrecamt" : "actpayamt");
            for (DynamicObject stored : BusinessDataServiceHelper.load(entity, fields, new QFilter[]{fromClaims})) {
                // Bills of this call are skipped here and count only through the added branch,
                // with their in-memory amounts. So with added false they drop out entirely. Bills
                // in CHARGEBANK or DEAD status never count.
                if (!batchIds.contains(stored.getLong("id")) && !isReleased(stored)) {
                    claimed.merge(stored.getLong("sourcebillid"), amount(stored), BigDecimal::add);
                }
            }
        }
        // Example: reamount 100, another stored receipt of 30 and a batch bill of 50. With added,
        // claimed is 80, unclaimed 20 and the status PART; without it, claimed is 30.
        if (added) {
            for (DynamicObject bill : bills) {
                if (CLAIM.equals(bill.getString("sourcebilltype")) && !isReleased(bill)) {
                    claimed.merge(bill.getLong("sourcebillid"), amount(bill), BigDecimal::add);
                }
            }
        }
        // A claim id that no stored claim has is dropped here, and its total is never used.
        DynamicObject[] claims = BusinessDataServiceHelper.load(CLAIM, "id,reamount,claimedamount,unclaimamount,claimstatus",
                new QFilter[]{new QFilter("id", "in", claimIds)});
        for (DynamicObject claim : claims) {
            // A claim with no counting bill gets zero claimed, the whole reamount unclaimed and,
            // by statusOf, WAIT.
            BigDecimal amount = claimed.getOrDefault(claim.getLong("id"), BigDecimal.ZERO);
            claim.set("claimedamount", amount);
            claim.set("unclaimamount", claim.getBigDecimal("reamount").subtract(amount));
            // A confirmed (SURE) claim keeps its status, but its amounts are still rewritten.
            if (!ClaimStatusEnum.SURE.getValue().equals(claim.getString("claimstatus"))) {
                claim.set("claimstatus", statusOf(claim));
            }
        }
        if (claims.length > 0) {
            SaveServiceHelper.save(claims);
        }
    }

    /**
     * 取消认领确认到账：the claims lose their confirmed status and take the one their claimed amount
     * gives; claims in one of keepStatuses are left alone.
     */
    public static void claimCancelAccount(String[] claimIds, String entity, String[] keepStatuses) {
        List<Long> ids = new ArrayList<>();
        for (String id : claimIds) {
            // Null or blank ids are skipped. A non-numeric id makes Long.valueOf throw, and then
            // nothing is saved.
            if (id != null && !id.trim().isEmpty()) {
                ids.add(Long.valueOf(id.trim()));
            }
        }
        if (ids.isEmpty()) {
            return;
        }
        // With null keepStatuses, every loaded claim is recalculated.
        Set<String> keep = keepStatuses == null ? new HashSet<>() : new HashSet<>(Arrays.asList(keepStatuses));
        DynamicObject[] claims = BusinessDataServiceHelper.load(entity, "id,reamount,claimedamount,claimstatus",
                new QFilter[]{new QFilter("id", "in", ids)});
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject claim : claims) {
            if (!keep.contains(claim.getString("claimstatus"))) {
                // The status comes from the stored claimedamount; amounts are not recomputed here.
                claim.set("claimstatus", statusOf(claim));
                changed.add(claim);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 回写交易明细：the receipts are added to (or, not added, taken off) the rows of the bank
     * transaction details behind them: their claim's detail, or the detail they were made from.
     */
    public static void writeBackTransDetail(DynamicObject[] recBills, boolean added) {
        Map<Long, List<DynamicObject>> byDetail = new HashMap<>();
        for (DynamicObject recBill : recBills) {
            // Each receipt from a claim costs one load of that claim inside detailOf.
            long detailId = detailOf(recBill);
            if (detailId != 0L) {
                byDetail.computeIfAbsent(detailId, k -> new ArrayList<>()).add(recBill);
            }
        }
        if (byDetail.isEmpty()) {
            return;
        }
        DynamicObject[] details = BusinessDataServiceHelper.load(DETAIL, "id,receredtype,recedbillentry",
                new QFilter[]{new QFilter("id", "in", byDetail.keySet())});
        for (DynamicObject detail : details) {
            DynamicObjectCollection rows = detail.getDynamicObjectCollection("recedbillentry");
            // The details were loaded by the keys of byDetail, so every loaded detail has its
            // list.
            for (DynamicObject recBill : byDetail.get(detail.getLong("id"))) {
                String type = recBill.getDataEntityType().getName();
                long id = recBill.getLong("id");
                // Removing any existing row first means adding a receipt twice still leaves one
                // row, and not adding only removes.
                rows.removeIf(row -> row.getLong("e_recedbillid") == id && type.equals(row.getString("e_recedbilltype")));
                if (added) {
                    DynamicObject row = rows.addNew();
                    row.set("e_recedbilltype", type);
                    row.set("e_recedbillid", id);
                    row.set("e_recedbillnumber", recBill.getString("billno"));
                }
            }
            // The status follows all remaining rows, those of other receipts included.
            detail.set("receredtype", rows.isEmpty() ? ReceredtypeEnum.Pending.getValue() : RECEIVED);
        }
        if (details.length > 0) {
            SaveServiceHelper.save(details);
        }
    }

    private static long detailOf(DynamicObject recBill) {
        String sourceType = recBill.getString("sourcebilltype");
        long sourceId = recBill.getLong("sourcebillid");
        // A bill with no source id has no detail.
        if (sourceId == 0L) {
            return 0L;
        }
        // For a receipt made from a claim, the claim's sourceid is the detail; a claim that no
        // longer loads gives no detail.
        if (CLAIM.equals(sourceType)) {
            DynamicObject claim = BusinessDataServiceHelper.loadSingle(sourceId, CLAIM, "id,sourceid");
            return claim == null ? 0L : claim.getLong("sourceid");
        }
        // Any source type starting with bei_transdetail is taken as the detail itself; other
        // sources give 0 and are skipped by the caller.
        return sourceType != null && sourceType.startsWith("bei_transdetail") ? sourceId : 0L;
    }

    private static String statusOf(DynamicObject claim) {
        BigDecimal claimed = claim.getBigDecimal("claimedamount");
        // Example with reamount 100: claimed 0 gives WAIT, 40 gives PART, and 100 or 120 gives
        // CLAIMED, since anything not below reamount counts as fully claimed.
        if (claimed.signum() == 0) {
            return ClaimStatusEnum.WAIT.getValue();
        }
        return claimed.compareTo(claim.getBigDecimal("reamount")) < 0 ? ClaimStatusEnum.PART.getValue() : ClaimStatusEnum.CLAIMED.getValue();
    }

    /**
     * CHARGEBANK and DEAD bills no longer hold any part of a claim.
     */
    private static boolean isReleased(DynamicObject bill) {
        String status = bill.getString("billstatus");
        return BillStatusEnum.CHARGEBANK.getValue().equals(status) || BillStatusEnum.DEAD.getValue().equals(status);
    }

    private static BigDecimal amount(DynamicObject bill) {
        // The field is chosen by entity name, so stored bills must have been loaded with their own
        // amount field, as the load query above does.
        return bill.getBigDecimal("cas_recbill".equals(bill.getDataEntityType().getName()) ? "actrecamt" : "actpayamt");
    }
}
