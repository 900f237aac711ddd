/*
 * Runs save and submit on payment applications built from a JSON template, over a store of two
 * orgs and two bank accounts. It checks success ids, per-bill messages and the stored bill. Save
 * fills the payee from a typed account number and refuses bills for status, freeze, currency,
 * amount or empty detail. A split save of a scheduled payment row is refused as a whole. Submit
 * from the form refuses unlinked payment rows and unmatched or typed accounts, but only warns
 * about a settlement type outside the payer account's limits.
 */
package kd.fi.cas.changes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;
import kd.fi.cas.JobTestSupport;

public class PayApplyOpsTest extends JobTestSupport {

    /**
     * A store fragment without braces, so further lists can follow it; account 300 of payee org
     * 200 has number 6222, a bank whose bebank is 50, and allows settlement type 8.
     */
    private static final String BASE = """
        "bos_org": [{"id": 100, "name": "Payer Org"}, {"id": 200, "name": "Payee Org"}],
        "bd_accountbanks": [{"id": 300, "bankaccountnumber": "6222", "acctstatus": "normal", "company": {"id": 200},
           "bank": {"id": 40, "bebank": {"id": 50, "name": "Bank of Test"}}, "settlementtype": [{"fbasedataid": {"id": 8}}]},
          {"id": 301, "bankaccountnumber": "6333", "company": {"id": 200}, "openorg": {"id": 201}}]""";

    /** A payment application: one application row (41) of a company payee by account number, one payment row. */
    private static DynamicObject apply(long id, String status, String extra) {
        // Row ids are the bill id with 1 or 2 appended, so bill 4 has application row 41 and
        // payment row 42 linked to it; extra must start with a comma, and a key it repeats
        // replaces the template's list.
        return Store.fromJson(Store.type("cas_payapplybill"), JSON.parseObject("""
            {"id": %d, "billno": "SQ%d", "billstatus": "%s", "payorg": {"id": 100}, "paymentidentify": {"id": 1, "type": "0"},
             "paycurrency": {"id": 1}, "payeecurrency": {"id": 1}, "payeeamount": 100.00,
             "cas_payapplyentry": [{"id": %d1, "e_payeetype": "bos_org", "e_payeeaccbanknum": "6222", "e_payeeamount": 100.00,
                "e_settlementtype": {"id": 7, "settlementtype": "1"}, "entry_payeraccbank": {"id": 300}}],
             "cas_payinfo": [{"id": %d2, "entry_applyid": %d1, "entry_quotation": ""}] %s}""".formatted(id, id, status, id, id, id, extra)));
    }

    /**
     * The row names only account number 6222. Save finds account 300 and fills payee 200, its
     * name, the account and bebank 50. It also turns the empty quotation into 0 and copies payee
     * and number into the payment row.
     */
    @Test
    public void saveFillsPayeeFromAccount() {
        loadData("{\"store\": {" + BASE + "}}");
        OperationResult result = run("save", "cas_payapplybill", null, apply(4, "A", ""));
        assertEquals(Collections.emptyList(), pkMessages(result));
        DynamicObject bill = stored("cas_payapplybill", 4);
        DynamicObject row = bill.getDynamicObjectCollection("cas_payapplyentry").get(0);
        assertEquals(200L, row.getDynamicObject("e_payee").getLong("id"));
        assertEquals("Payee Org", row.getString("e_payeename"));
        assertEquals(300L, row.getDynamicObject("e_payeeaccbank").getLong("id"));
        assertEquals(50L, row.getDynamicObject("e_payeebank").getLong("id"));
        DynamicObject info = bill.getDynamicObjectCollection("cas_payinfo").get(0);
        assertEquals("0", info.getString("entry_quotation"));
        assertEquals(200L, info.getLong("entry_payeeid"));
        assertEquals("6222", info.getString("entry_payeeaccbanknum"));
        assertFalse(bill.getBoolean("refundandrepay"));
    }

    @Test
    public void saveChecksAmountsStatusAndFreeze() {
        // Bill 7 is stored frozen beforehand while the posted bill 7 is not, so the freeze is read
        // from the store.
        loadData("{\"store\": {" + BASE + ", \"cas_payapplybill\": [{\"id\": 7, \"isfreeze\": true}]}}");
        OperationResult result = run("save", "cas_payapplybill", null,
                apply(5, "B", ""), apply(6, "A", ", \"payeeamount\": 10000000000000, \"payeecurrency\": {\"id\": 2}"),
                apply(7, "A", ""), apply(8, "A", ", \"cas_payapplyentry\": []"));
        assertEquals(Collections.emptyList(), result.getSuccessPkIds());
        // The expected list fixes the order across bills, with bill 6's amount error coming after
        // the other bills' errors.
        assertEquals(Arrays.asList("5:付款申请单SQ5不是暂存状态，不能保存。",
                "6:付款币别与收款币别不同，但单据未标记为异币别付款。",
                "8:申请明细不能为空。", "7:付款申请单SQ7已冻结。",
                "6:收款金额超过最大值。"), pkMessages(result));
    }

    /**
     * Pay row 42 of audited bill 4 has status D and row 92 of bill 9 has status C. The
     * entryPkValue option names the row being split, and only the split of 42 is refused. That
     * refusal is a whole-operation message and leaves bill 4's application row without a payee.
     */
    @Test
    public void saveRefusesSplitOfScheduledPaymentRow() {
        loadData("{\"store\": {" + BASE + "}}");
        Store.save(apply(4, "C", ", \"cas_payinfo\": [{\"id\": 42, \"entry_paystatus\": \"D\"}]"),
                apply(9, "C", ", \"cas_payinfo\": [{\"id\": 92, \"entry_paystatus\": \"C\"}]"));
        // the split save of an audited application's payment row
        OperationResult result = run("save", "cas_payapplybill", option("entryPkValue", "42"), apply(4, "C", ""));
        assertFalse(result.isSuccess());
        assertEquals("所选“付款明细”已完成“排款”或者“下推付款”，不允许拆分。", result.getMessage());
        assertEquals(null, stored("cas_payapplybill", 4).get("cas_payapplyentry.e_payee"));
        assertTrue(run("save", "cas_payapplybill", option("entryPkValue", "92"), apply(9, "C", "")).isSuccess());
    }

    /**
     * Bill 4 is saved first so its account is filled, and the others never are. The loop gives
     * them type 8, which account 300 allows. So only bill 4 keeps type 7 and gets the range
     * warning, which does not keep it from reaching B.
     */
    @Test
    public void submitChecksRowsAndSubmits() {
        loadData("{\"store\": {" + BASE + "}}");
        run("save", "cas_payapplybill", null, apply(4, "A", ""));
        DynamicObject unlinked = apply(5, "A", "");
        unlinked.getDynamicObjectCollection("cas_payinfo").get(0).set("entry_applyid", 99L);
        DynamicObject unmatched = apply(6, "A", "");
        unmatched.getDynamicObjectCollection("cas_payapplyentry").get(0).set("e_payeeaccbanknum", "6999");
        DynamicObject otherSettle = apply(7, "C", "");
        for (DynamicObject bill : new DynamicObject[]{unlinked, unmatched, otherSettle}) {
            // a settlement type the payer account is limited to
            bill.getDynamicObjectCollection("cas_payapplyentry").get(0).set("e_settlementtype", stored("bd_accountbanks", 300)
                    .getDynamicObjectCollection("settlementtype").get(0).getDynamicObject("fbasedataid"));
        }
        OperationResult result = run("submit", "cas_payapplybill", option("fromview", "true"),
                stored("cas_payapplybill", 4), unlinked, unmatched, otherSettle);
        assertEquals(Collections.singletonList(4L), result.getSuccessPkIds());
        assertEquals(Arrays.asList("7:付款申请单SQ7不是暂存状态，不能提交。",
                "5:付款明细第1行不属于任何申请明细。",
                // a row never saved has its account only typed
                "5:申请明细第1行收款人类型为公司、供应商（内部业务单元不为空），客户（内部业务单元不为空）时，收款账号需要通过选择方式填写。",
                "6:第1行：收款账号未匹配到银行账户基础资料，请通过选择方式填写或者修改手工填写的收款账号。",
                "7:申请明细第1行收款人类型为公司、供应商（内部业务单元不为空），客户（内部业务单元不为空）时，收款账号需要通过选择方式填写。",
                "4:申请明细第1行：结算方式不在付款账户限定的结算方式范围内。"),
                pkMessages(result));
        assertEquals("B", stored("cas_payapplybill", 4).getString("billstatus"));
    }
}
