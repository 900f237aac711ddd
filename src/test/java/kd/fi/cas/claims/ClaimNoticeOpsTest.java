/*
 * Checks three operations on claim notices loaded from /claims/bills.json: canceladdfee, addfee
 * and claim. Cancelling an added fee is checked through the notice's row amounts and totals and
 * the rows of its claim bills. The two helpers turn amounts and rows into strings, so a whole
 * table is compared in one assertion.
 */
package kd.fi.cas.claims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.cas.JobTestSupport;

/** Operations on claim notices: cancelling an added fee, the add-fee check and the check before claiming. */
public class ClaimNoticeOpsTest extends JobTestSupport {

    @Before
    public void setUp() {
        // Each test starts from the same fixture.
        loadResource("/claims/bills.json");
    }

    @Test
    public void cancelAddFeeFoldsFeesBackIntoOpenRowsAndClaimBills() {
        // Cancels the added fee on notices 1 and 4; both must succeed.
        assertTrue(run("canceladdfee", "cas_claimcenterbill", null, 1L, 4L).isSuccess());
        DynamicObject notice = stored("cas_claimcenterbill", 1L);
        // the handled and confirmed row keeps its fee; the row of a claim bill that is gone no longer counts
        assertEquals("[95/5/false, 50/0/false, 7/0/true]", rows(notice, "e_actamt", "e_fee", "e_billstatus"));
        // The claimed 145 is the 95 plus the 50 of the first two rows, and the confirmed 95 equals
        // the first row's amount.
        assertEquals("145|5|95|true|2", amount(notice, "claimedamount") + "|" + amount(notice, "unclaimamount") + "|"
                + amount(notice, "confirmedamount") + "|" + notice.getBoolean("partconfirmflag") + "|" + notice.getString("claimstatus"));
        assertEquals("[100/0]", rows(stored("cas_claimbill", 31L), "e_actamt", "e_fee"));
        assertEquals("[50/0, 0/0]", rows(stored("cas_claimbill", 32L), "e_actamt", "e_fee"));
        // Notice 4 ends with nothing claimed.
        assertEquals("0", amount(stored("cas_claimcenterbill", 4L), "claimedamount"));
    }

    @Test
    public void addFeeIsRefusedOnConfirmedPartlyConfirmedFeeCarryingAndPaymentNotices() {
        OperationResult result = run("addfee", "cas_claimcenterbill", null, 1L, 2L, 3L, 4L);
        // Notices 1 and 4 accept the fee; 2 and 3 are refused, and 2 for three reasons.
        assertEquals(Arrays.asList(1L, 4L), result.getSuccessPkIds());
        assertEquals(Arrays.asList("已确认和变更中状态不能补充手续费", "该通知单已有认领单填写手续费，不可补充手续费。", "付款认领不允许补充手续费。"), messages(result, 2L));
        assertEquals(Arrays.asList("认领通知单（A3）已经部分确认认领结果，不允许补充手续费。"), messages(result, 3L));
    }

    @Test
    public void claimIsRefusedByStatusAmountSignsMixedTypesAndTheUsersOpenClaims() {
        // edited(...) passes notice 1 with unclaimamount changed to 0 in memory only, so it fails
        // the unclaimed check; the other notices are passed by id.
        OperationResult result = run("claim", "cas_claimcenterbill", null, edited("cas_claimcenterbill", 1L, "{\"unclaimamount\": 0}"), 3L, 4L, 5L);
        assertEquals(Arrays.asList(4L), result.getSuccessPkIds());
        assertEquals(Arrays.asList("未认领金额大于0的认领通知单，才能够认领/批量认领，请重新选择。",
                "当前用户已有暂存的认领单，且存在多条认领明细，不能进行认领/批量认领，请重新选择。"), messages(result, 1L));
        assertEquals(Arrays.asList("收款金额为负数，未认领金额小于0的认领通知单，才能够认领/批量认领，请重新选择。",
                "当前用户已有已提交的认领单，不能认领/批量认领，请重新选择。"), messages(result, 3L));
        // org 400 allows claiming beyond the notice (cs120): only the status counts
        assertEquals(Arrays.asList("只有可认领的记录，才能进行认领操作。"), messages(result, 5L));
        // A second run mixes notice 2, a payment claim, with notice 4, and 4 is refused for the
        // mix.
        assertEquals(Arrays.asList("批量认领不同时支持付款和收款，请重新选择。"), messages(run("claim", "cas_claimcenterbill", null, 2L, 4L), 4L));
    }

    static String amount(DynamicObject bill, String field) {
        // Trailing zeros are stripped, so 95.00 reads "95" and 0.00 reads "0".
        return bill.getBigDecimal(field).stripTrailingZeros().toPlainString();
    }

    /**
     * Turns each entryentity row into its fields joined by "/", with Booleans as true or false and
     * the rest as amounts, for example "95/5/false".
     */
    static String rows(DynamicObject bill, String... fields) {
        List<String> rows = bill.getDynamicObjectCollection("entryentity").stream().map(r -> Arrays.stream(fields)
                .map(f -> r.get(f) instanceof Boolean ? String.valueOf(r.get(f)) : amount(r, f)).collect(Collectors.joining("/")))
                .collect(Collectors.toList());
        return rows.toString();
    }
}
