/*
 * Checks the validators that claim bills meet on save, submit, audit and unaudit, using fixtures
 * reloaded from /claims/bills.json before each test. Each test runs one operation over several
 * bills, each set up to fail particular checks, then compares the success list with each bill's
 * messages. Mutex locks are taken before a run to provoke a lock failure, and released after runs
 * so none carries into later tests.
 */
package kd.fi.cas.claims;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.cas.JobTestSupport;
import kd.fi.cas.helper.MutexServiceHelper;

/** The checks of claim bills: save and submit, audit and unaudit. */
public class ClaimBillValidatorsTest extends JobTestSupport {

    @Before
    public void setUp() {
        // Reloading before every test gives each one the same starting data.
        loadResource("/claims/bills.json");
    }

    @Test
    public void saveAndSubmitCheckTypesSettleOrgsCoreBillRangesAndNumbers() {
        // Only 44 is saved; 41 to 43 fail on row checks.
        OperationResult result = run("save", "cas_claimbill", null, 41L, 42L, 43L, 44L);
        assertEquals(Arrays.asList(44L), result.getSuccessPkIds());
        // messages(result, id) gives only the messages of that bill, in order.
        assertEquals(Arrays.asList("分录第1行：付款类型为空。", "第2行：认领明细中存在参与结算的付款类型，匹配的收款人类型应该属于供应商、客户或职员，请检查修改。",
                "第2行：参与结算的行，对应行结算组织字段必填。"), messages(result, 41L));
        // core bill types: settling rows take the settle combo, the others the unsettle combo and the settings
        assertEquals(Arrays.asList("第1行：参与结算的行，对应行结算组织字段必填。", "第1行：收款类型与核心单据不匹配。收款类型参与结算，核心单据类型可选范围：ar_finarbill。",
                "第3行：收款类型与核心单据不匹配。收款类型不参与结算，核心单据类型可选范围：sm_salorder、Custom。", "请在核心单据编号控件内选出正确的核心单据。"), messages(result, 42L));
        // Only the number of 43's messages is fixed here.
        assertEquals(1, messages(result, 43L).size());
        // a receiving org that links agent receipts only gets a tip for a row that is not agent receiving
        OperationResult tipped = run("save", "cas_claimbill", null, 40L);
        // The tip does not stop the save: 40 succeeds while its message is still reported.
        assertEquals(Arrays.asList(40L), tipped.getSuccessPkIds());
        assertEquals(Arrays.asList("收款组织开启了“代理收款关联生成结算组织虚拟收款单”参数，但第1行中的收款类型非代收款，此时不会关联生成结算组织的虚拟收款单。"), messages(tipped));
        // Submit repeats the save checks, and 42 is the only bill with errors.
        assertEquals(Arrays.asList(42L), run("submit", "cas_claimbill", null, 42L).getAllErrorOrValidateInfo().stream()
                .map(i -> i.getPkValue()).distinct().collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void auditChecksNoticeStatusFeesConsistencyAndUnclaimedAmount() {
        OperationResult result = run("audit", "cas_claimbill", null, 45L, 46L, 47L, 48L, 49L);
        assertEquals(Arrays.asList(49L), result.getSuccessPkIds());
        // The one audited bill moves to C.
        assertEquals("C", stored("cas_claimbill", 49L).getString("billstatus"));
        assertEquals(Arrays.asList("该认领通知单存在其它的已审核认领处理单，本次认领金额大于实际的未认领金额，请确认。"), messages(result, 45L));
        assertEquals(Arrays.asList("通知单已补充手续费。第1行手续费金额必须为0，请删除此认领单并重新认领。",
                "认领通知单与认领单 收款类型，付款类型，付款人，数据存在不一致"), messages(result, 46L));
        assertEquals(Arrays.asList("认领通知单不为已确认、变更中的状态，无法审核变更单。"), messages(result, 47L));
        assertEquals(Arrays.asList("请填写认领单，收款认领明细数据。", "认领单已取消通知认领。"), messages(result, 48L));
        // Releases the notice locks under ClaimBillClaimAuditOp so they do not carry into other
        // tests.
        MutexServiceHelper.batchRelease(Arrays.asList("A1", "A4", "A5", "ZZ"), "cas_claimannounce", "ClaimBillClaimAuditOp");
    }

    @Test
    public void unauditChecksStatusesPendingAppealsAndTheNoticeLock() {
        // Takes the lock for key 1 before the run, so unaudit meets a held lock.
        MutexServiceHelper.batchRequest(Collections.singletonList("1"), "default_netctrl", "cas_claimcenterbill", "unauditclaimbill");
        OperationResult result = run("unaudit", "cas_claimbill", null, 51L, 52L, 53L, 54L, 55L, 56L);
        assertEquals(Arrays.asList(51L), result.getSuccessPkIds());
        // The bill that passes unaudit returns to A.
        assertEquals("A", stored("cas_claimbill", 51L).getString("billstatus"));
        assertEquals(Arrays.asList("只有已审核的单据才能执行反审核操作。", "已确认的认领单无法反审核。"), messages(result, 52L));
        assertEquals(Arrays.asList("变更单无法反审核，因通知单未变更。"), messages(result, 53L));
        assertEquals(Arrays.asList("申诉正在处理中，无法反审核。如有疑问，请联系认领结果确认人员以进行驳回。"), messages(result, 54L));
        assertEquals(Arrays.asList("未找到对应通知单。", "认领单状态必须为待认领、部分认领或已认领才可进行反审核。"), messages(result, 55L));
        // Only the number of 56's messages is fixed here.
        assertEquals(1, messages(result, 56L).size());
        // Releases key 1, taken above, together with keys 4 and 5.
        MutexServiceHelper.batchRelease(Arrays.asList("1", "4", "5"), "default_netctrl", "cas_claimcenterbill", "unauditclaimbill");
    }
}
