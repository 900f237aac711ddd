/*
 * Tests two save validators. cas_rec_edc needs the org to have finished cash init, the chosen
 * period to be the current one, and no earlier enablement. cas_recpayrule refuses an enabled rule
 * for the same business type and org, an empty rule list, and rows with conflicting or missing
 * settings. Each message is checked in order.
 */
package kd.fi.cas.closeinit;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.cas.JobTestSupport;

public class RecEdcAndRecPayRuleSaveValidatorTest extends JobTestSupport {

    @Test
    public void recEdcNeedsFinishedInitNoEarlierEnableAndTheCurrentPeriod() {
        loadStore("""
            {"cas_cashmgtinit": [{"id": 1, "org": {"id": 100}, "isfinishinit": true, "currentperiod": {"id": 2}},
                                 {"id": 2, "org": {"id": 200}, "isfinishinit": false},
                                 {"id": 3, "org": {"id": 300}, "isfinishinit": true, "currentperiod": {"id": 2}}],
             "cas_rec_edc": [{"id": 10, "org": {"id": 300}, "recperiod": {"id": 2}}]}""");
        // The four new bills test, in order: a valid one, a period other than current period 2, an
        // unfinished org 200, and org 300, which already has enablement 10.
        OperationResult result = run("save", "cas_rec_edc", null,
                bill("cas_rec_edc", "{'org': {'id': 100}, 'recperiod': {'id': 2}}"),
                bill("cas_rec_edc", "{'org': {'id': 100}, 'recperiod': {'id': 1}}"),
                bill("cas_rec_edc", "{'org': {'id': 200}, 'recperiod': {'id': 2}}"),
                bill("cas_rec_edc", "{'org': {'id': 300}, 'recperiod': {'id': 2}}"));
        // Only the first bill saves.
        assertEquals(1, result.getSuccessPkIds().size());
        assertEquals(Arrays.asList(
                "组织当前期间已变化，请确认启用银企对账期间是否正确，如需继续请先反结账使得当前期间与启用期间相同，或者刷新界面获取最新当前期间启用对账。",
                "组织未结束出纳初始化，不允许启用对账。", "组织已启用对账，不允许重复启用。"), messages(result));
    }

    @Test
    public void recPayRuleChecksOrgOverlapAndEachRow() {
        // Rule R1 is an enabled rec rule for org 100. R0 is an enabled pay rule with an empty
        // org_entry, which the messages treat as covering all orgs.
        loadStore("""
            {"cas_recpayrule": [{"id": 1, "number": "R1", "biztype": "rec", "enable": "1", "org_entry": [{"u_org": {"id": 100}}]},
                                {"id": 2, "number": "R0", "biztype": "pay", "enable": "1", "org_entry": []}]}""");
        // Bill 1 clashes with R1 and pairs IsCustomer with IsSupplier. Bill 2 clashes with R0 and
        // has no rows.
        OperationResult result = run("save", "cas_recpayrule", null,
                bill("cas_recpayrule", """
                    {"biztype": "rec", "org_entry": [{"u_org": {"id": 100, "name": "Org A"}}],
                     "entryentity": [{"e_datafilter_TAG": "IsCustomer(1) and IsSupplier(1)"}]}"""),
                bill("cas_recpayrule", "{'biztype': 'pay', 'org_entry': [], 'entryentity': []}"),
                bill("cas_recpayrule", """
                    {"biztype": "rec", "org_entry": [{"u_org": {"id": 200}}],
                     "entryentity": [{"e_handlescheme": "recv", "e_receivingtypestr": "x", "e_payertypestr": "y"},
                                     {"e_handlescheme": "rule", "e_handlebill": "none"},
                                     {"e_datafilter_TAG": "IsCustomer(1)", "e_payer": "P1"},
                                     {"e_handlescheme": "rule", "e_handlebill": "upbill"}]}"""));
        // No pk saves.
        assertEquals(0, result.getSuccessPkIds().size());
        assertEquals(Arrays.asList(
                "组织“Org A”在业务类型为“收款”已经存在“可用”状态的“生单/通知规则”（单据编号“R1”），请检查。",
                "入账规则第1行：适用条件同时使用了“交易对方是否客户”和“交易对方是否供应商”两个函数，存在冲突，请根据实际情况选择其中一个函数。",
                "在业务类型为”付款“时已经存在“适用全组织”的收付入账规则，请检查。", "请输入入账规则。",
                "入账规则第1行，当处理方案为收款认领、付款认领时，通知方案不能为空，请检查。",
                "入账规则第2行，收款类型或者付款人类型为空，请检查。",
                "入账规则第3行：适用条件使用了“交易对方是否客户”函数，又同时指定“付款人”，存在冲突。请根据实际情况，使用函数获取付款人，或指定具体的付款人。"),
                messages(result));
    }
}
