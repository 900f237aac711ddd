/*
 * Drives agent pay bills through save, submit, audit and bitback on a store loaded from JSON. Each
 * test then checks which bills pass, which messages come back and what was stored. Bills come from
 * the base class template, and each alters one header or row value so that it breaks a single
 * rule. All bills of a test go through one operation. Success ids are compared as exact lists, but
 * messages are mostly checked only for presence, so some tests also assert a message count to
 * catch extra errors.
 */
package kd.fi.cas.agentpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/** The rules the agent pay validators and helpers check, each bill breaking one of them. */
public class AgentPayRulesTest extends AgentPayTestBase {

    /**
     * Fails on the first expected message missing from the result; messages beyond those expected
     * are not caught here, which is why some tests also check the count.
     */
    private static void assertHas(OperationResult result, String... expected) {
        for (String message : expected) {
            assertTrue(message + " not in " + messages(result), messages(result).contains(message));
        }
    }

    /**
     * Bill 5 carries 150.5 against the 100 its reimbursement source has. Bill 6 pairs settle type
     * 42 with account 31, whose bank is virtual, while bill 3 uses the same settle type with
     * fixture account 30.
     */
    @Test
    public void saveRefusesFrozenMixedVirtualForeignCashAndOverSourceBills() {
        // These lists replace the fixture's of the same name, so account 30 is given again; cash
        // account 81 belongs to org 200 and is closed, and only bill 4 uses it.
        load("""
            {"bd_accountbanks": [{"id": 30, "bankaccountnumber": "6222001", "company": {"id": 100}, "acctstatus": "normal"},
                                 {"id": 31, "bankaccountnumber": "6222009", "company": {"id": 100}, "acctstatus": "normal",
                                  "bank": {"id": 70, "isvirtual": true, "isvisible": true}}],
             "cas_accountcash": [{"id": 80, "number": "C80", "org": {"id": 100}}, {"id": 81, "number": "C81", "org": {"id": 200}, "isclosed": true}],
             "cas_writebackconfig": [{"id": 800, "sourceentity": {"id": 801, "number": "er_publicreimbursebill"},
               "targetentity": {"id": 802, "number": "cas_agentpaybill"}, "srcamtfield": "amount", "srclockfield": "lockedamt"}],
             "er_publicreimbursebill": [{"id": 500, "billno": "ER1", "amount": 100}]}""",
                bill(1, "A", "{\"isfreeze\": true}"),
                bill(2, "A", "{\"accountcash\": {\"id\": 80}}"),
                bill(3, "A", "{\"settletype\": {\"id\": 42, \"settlementtype\": \"10\"}}"),
                bill(4, "A", "{\"payeracctbank\": null, \"accountcash\": {\"id\": 81}}"),
                bill(5, "A", "{\"sourcebilltype\": \"er_publicreimbursebill\", \"sourcebillid\": 500}"),
                bill(6, "A", "{\"payeracctbank\": {\"id\": 31}, \"settletype\": {\"id\": 42, \"settlementtype\": \"10\"}}"));
        OperationResult result = run("save", null, 1L, 2L, 3L, 4L, 5L, 6L);
        assertEquals(List.of(6L), result.getSuccessPkIds());
        assertHas(result, "代发单AP1已冻结。", "银行账号和现金账号不能同时存在。",
                "结算方式为虚拟结算时，付款银行账户必须为虚拟账户。",
                "现金账户C81不属于单据的组织。", "现金账户C81已销户。",
                "单据AP5的金额150.5超过源单ER1的剩余可用金额100。");
        // Six messages for five refused bills: bill 4 draws the two about C81, so no bill adds an
        // unexpected message.
        assertEquals(6, messages(result).size());
        // A refused bill is stored without a row count, while bill 6 gets 2, one per fixture row.
        assertFalse(stored(1).containsProperty("count"));
        assertEquals(2, stored(6).getInt("count"));
    }

    @Test
    public void saveCountsAppendedRowsAndKeepsEncryptedAmountsEncoded() {
        JSONObject encrypted = bill(2, "A", "{\"isencryption\": true, \"payamount\": 0}");
        // With the header and both plain row amounts zeroed, only the encoded row fields are left
        // for save to take amounts from.
        row(encrypted, 0).putAll(JSONObject.parseObject("{\"e_amount\": 0, \"e_localamt\": 0, \"e_encryptamount\": \"MTAw\"}"));
        row(encrypted, 1).putAll(JSONObject.parseObject("{\"e_amount\": 0, \"e_localamt\": 0, \"e_encryptamount\": \"NTAuNQ==\"}"));
        load(null, bill(1, "A", null), encrypted);
        DynamicObject appended = edited("cas_agentpaybill", 1L, "{\"payamount\": 200, \"localamt\": 200, \"entry\": [{\"seq\": 3,"
                + " \"payeename\": \"Wang Wu\", \"e_amount\": 200, \"e_localamt\": 200, \"payeeacctbank\": \"6228003\", \"payeebank\": {\"id\": 60}}]}");
        // The append option makes save add the posted third row to the two stored ones instead of
        // replacing them.
        assertTrue(run("save", option("bos_save_appendentryrows", "true"), appended).isSuccess());
        assertEquals(3, stored(1).getInt("count"));
        assertEquals(3, stored(1).getDynamicObjectCollection("entry").size());
        // The total is recomputed from all three rows, 100 + 50.5 + 200 = 350.5, not taken from
        // the 200 posted with the edit; the unmatched amount follows the same sum.
        assertAmount("350.5", stored(1).getBigDecimal("payamount"));
        assertAmount("350.5", stored(1).getBigDecimal("unmatchamount"));
        assertTrue(run("save", null, 2L).isSuccess());
        // The encrypted bill's total comes back although every plain amount was zero, and the
        // row's local amount is stored in encoded form.
        assertAmount("150.5", stored(2).getBigDecimal("payamount"));
        assertEquals("NTAuNTA=", storedRow(2, 1).getString("e_encryptlocalamt"));
        OperationResult submit = run("submit", null, 2L);
        assertTrue(messages(submit).toString(), submit.isSuccess());
    }

    /**
     * Bill 1 is in status B, bill 4's second row is -5 with the header lowered to 95, and bill 3
     * uses currency 2, which account 30 does not list. Bill 5 is marked cross-currency without
     * payee currency or rate, and only bill 6 keeps the template as it is.
     */
    @Test
    public void submitChecksStatusAccountsCurrencyAmountsAndPaySide() {
        JSONObject negative = bill(4, "A", "{\"payamount\": 95}");
        row(negative, 1).putAll(JSONObject.parseObject("{\"e_amount\": -5, \"e_localamt\": -5}"));
        load(null, bill(1, "B", null), bill(2, "A", "{\"settletype\": {\"id\": 41, \"settlementtype\": \"4\"}}"),
                bill(3, "A", "{\"currency\": {\"id\": 2}}"), negative, bill(5, "A", "{\"isdiffcur\": true}"), bill(6, "A", null));
        OperationResult result = run("submit", null, 1L, 2L, 3L, 4L, 5L, 6L);
        assertEquals(List.of(6L), result.getSuccessPkIds());
        assertHas(result, "单据必须处于暂存状态才能提交。", "结算方式类型为现金，银行账户应为空。", "请重新选择付款账户，当前币别不支持。",
                "分录第2行，金额不能为负数。", "异币别代发须填写收款币别和约定汇率。");
        // Submit moves the passing bill from A to B, while a refused bill keeps A.
        assertEquals("B", stored(6).getString("billstatus"));
        assertEquals("A", stored(2).getString("billstatus"));
    }

    /**
     * Account 30 is limited to settle type 41 while the template uses 40; submitted from the form,
     * this only warns, so the bill passes with the warning as its only message.
     */
    @Test
    public void submitFromTheFormWarnsOfASettleTypeTheAccountIsNotLimitedTo() {
        load("""
            {"bd_accountbanks": [{"id": 30, "bankaccountnumber": "6222001", "company": {"id": 100}, "currency": [{"fbasedataid": {"id": 1}}],
                                  "settlementtype": [{"fbasedataid": {"id": 41}}]}]}""", bill(1, "A", null));
        OperationResult result = run("submit", option("fromview", "true"), 1L);
        assertEquals(List.of(1L), result.getSuccessPkIds());
        assertEquals(List.of("结算方式不在付款账户的限定范围内，请注意。"), messages(result));
    }

    /**
     * Bill 1 uses the bank channel, with letters in row 1's bank number and row 2 naming bank
     * number 102100000001. Bill 2 pays across borders with a non-ASCII first payee name and no
     * country on its rows. Bill 3 is a wallet transfer from an ordinary account, and none of the
     * three passes.
     */
    @Test
    public void submitChecksBankChannelCrossBorderAndWalletRows() {
        JSONObject bei = bill(1, "A", "{\"paymentchannel\": \"bei\"}");
        row(bei, 0).put("payeebanknumber", "12AB");
        row(bei, 1).putAll(JSONObject.parseObject("{\"payeebanknumber\": \"102100000001\", \"reccity\": \"Shenzhen\"}"));
        JSONObject cross = bill(2, "A", "{\"iscrosspay\": true, \"crosstrantype\": {\"id\": 90, \"number\": \"X1\"}}");
        row(cross, 0).put("payeename", "张三");
        load("{\"bd_accountbanks\": [{\"id\": 30, \"bankaccountnumber\": \"6222001\", \"company\": {\"id\": 100}, \"iselecpayment\": false}]}",
                bei, cross, bill(3, "A", "{\"settletype\": {\"id\": 43, \"settlementtype\": \"9\"}, \"businesstype\": \"wallettransfer\"}"));
        OperationResult result = run("submit", null, 1L, 2L, 3L);
        assertTrue(result.getSuccessPkIds().isEmpty());
        assertHas(result, "第1行的收款行行号需要为不大于12位的纯数字。",
                "操作失败，收款行行号102100000001的省份（银企）、城市（银企）信息不完善，请到行名行号及时维护。",
                "分录第1行：跨境支付须填写收款人英文名称，且只能包含ASCII字符。",
                "分录第2行：跨境支付须填写收款国家/地区。",
                "已选择结算方式为数币钱包的业务，收款方账户和付款方账户需均为数币钱包账户。");
    }

    /**
     * Bill 1 is paid with row 11 failed and row 12 succeeded, and bill 4 already repays row 11, so
     * repay bill 2 clashes on both rows. Bill 3 links its rows to bill 5's in swapped order,
     * setting 100 against 50.5 twice. Bill 6, pushed from agent pay, sets its 100 row against row
     * 12 of 50.5.
     */
    @Test
    public void linkedRowsMustMatchTheRowsTheyPayAgainOrCameFrom() {
        JSONObject original = bill(1, "D", null);
        row(original, 0).put("paystatus", "TF");
        row(original, 1).putAll(JSONObject.parseObject("{\"paystatus\": \"TS\", \"e_issuccess\": true}"));
        JSONObject earlier = bill(4, "B", "{\"isrepay\": true, \"sourcebilltype\": \"repay\"}");
        row(earlier, 0).put("e_originalagententryid", 11);
        JSONObject repay = bill(2, "A", "{\"isrepay\": true, \"sourcebilltype\": \"repay\"}");
        row(repay, 0).put("e_originalagententryid", 11);
        row(repay, 1).put("e_originalagententryid", 12);
        JSONObject swapped = bill(3, "A", "{\"isrepay\": true, \"sourcebilltype\": \"repay\"}");
        row(swapped, 0).put("e_originalagententryid", 52);
        row(swapped, 1).put("e_originalagententryid", 51);
        JSONObject failed = bill(5, "D", null);
        row(failed, 0).put("paystatus", "TF");
        row(failed, 1).put("paystatus", "TF");
        JSONObject pushed = bill(6, "A", "{\"sourcebilltype\": \"cas_agentpaybill\"}");
        row(pushed, 0).put("sourceentryid", 12);
        load(null, original, repay, swapped, earlier, failed, pushed);
        OperationResult result = run("submit", null, 2L, 3L, 6L);
        assertTrue(result.getSuccessPkIds().isEmpty());
        assertHas(result, "分录第1行：单据AP4已重新代发该分录。", "分录第2行：重新代发的单据AP1的分录并未失败。",
                "代发单分录第1行金额（100）不等于源单“AP5”第2行金额（50.5），请检查。",
                "代发单分录第2行金额（50.5）不等于源单“AP5”第1行金额（100），请检查。",
                "代发单分录第1行金额（100）不等于源单“AP1”第2行金额（50.5），请检查。");
        // Five messages for five faulty rows, two each in bills 2 and 3 and one in bill 6, so no
        // row draws a second complaint.
        assertEquals(5, messages(result).size());
    }

    /**
     * Org 100's init has no standard currency and org 200's names currency 3. Bill 1 keeps the
     * base currency it already has, and bill 2, whose base currency is null, is given 3 on save.
     */
    @Test
    public void saveFillsOnlyMissingBaseCurrencies() {
        load("""
            {"cas_cashmgtinit": [{"id": 1, "org": {"id": 100}, "isfinishinit": true},
                                 {"id": 2, "org": {"id": 200}, "isfinishinit": true, "standardcurrency": {"id": 3}}],
             "bd_accountbanks": [{"id": 30, "bankaccountnumber": "6222001", "company": {"id": 100}, "acctstatus": "normal"},
                                 {"id": 32, "bankaccountnumber": "6222002", "company": {"id": 200}, "acctstatus": "normal"}]}""",
                bill(1, "A", null), bill(2, "A", "{\"org\": {\"id\": 200}, \"basecurrency\": null, \"payeracctbank\": {\"id\": 32}}"));
        assertTrue(run("save", null, 1L, 2L).isSuccess());
        assertEquals(1L, stored(1).getLong("basecurrency"));
        assertEquals(3L, stored(2).getLong("basecurrency"));
    }

    /**
     * Both bills point their rows at bill 1: 150.5 + 150.5 = 301.0 exceeds its 150.5, so the
     * amount of bill 3, already in status B, counts toward the sum.
     */
    @Test
    public void saveRefusesEntrustPushedBillsOverTheirSource() {
        JSONObject pushed = bill(2, "A", "{\"sourcebilltype\": \"repay\"}");
        JSONObject earlier = bill(3, "B", "{\"sourcebilltype\": \"repay\"}");
        for (JSONObject bill : List.of(pushed, earlier)) {
            row(bill, 0).put("sourcebillid", 1);
            row(bill, 1).put("sourcebillid", 1);
        }
        load(null, bill(1, "C", null), pushed, earlier);
        OperationResult result = run("save", null, 2L);
        assertTrue(result.getSuccessPkIds().isEmpty());
        // Only the end of the message is fixed; its beginning is not checked.
        assertTrue(messages(result).toString(), messages(result).get(0).endsWith("付款金额之和（301.0）超过源单“AP1”付款金额（150.5），请检查。"));
    }

    /**
     * A delegating org equal to the bill's own org 100 counts as none, so a bill with payer
     * account and settle type still submits.
     */
    @Test
    public void submitTakesTheBillsOwnOrgAsNoDelegatingOrg() {
        load(null, bill(1, "A", "{\"delegorg\": {\"id\": 100}}"));
        OperationResult result = run("submit", null, 1L);
        assertTrue(messages(result).toString(), result.isSuccess());
        assertEquals("B", stored(1).getString("billstatus"));
    }

    /**
     * Bill 1 delegates to org 200 yet keeps the template's payer account and settle type, bill 2
     * is frozen and bill 3 is plain; messages come back in bill order.
     */
    @Test
    public void auditRefusesDelegatedBillsWithAccountsAndFrozenBills() {
        load(null, bill(1, "B", "{\"delegorg\": {\"id\": 200}}"), bill(2, "B", "{\"isfreeze\": true}"), bill(3, "B", null));
        OperationResult result = run("audit", null, 1L, 2L, 3L);
        assertEquals(List.of(3L), result.getSuccessPkIds());
        assertEquals(List.of("委托其他公司付款，无需填写付款账户和结算方式。", "代发单AP2已冻结。"), messages(result));
    }

    /**
     * Without the isbitback option bitback is refused. With it, bill 1 in E returns to C with its
     * commit flag cleared, while bill 2 in C is refused. Bill 3, matched by head, is refused when
     * only row 31 is chosen but passes with rows 31 and 32, which are reset to OP and
     * unsuccessful.
     */
    @Test
    public void bitBackNeedsTheBankCallBeingBillsAndNoHeadMatch() {
        load(null, bill(1, "E", "{\"actcount\": 0, \"iscommitbe\": true}"), bill(2, "C", null),
                bill(3, "E", "{\"ismatchbyhead\": true, \"matchflag\": \"1\", \"bankagentpaystatus\": \"TF\", \"actcount\": 2}"));
        assertEquals(List.of("打回操作仅允许银行单据后台调用。"), messages(run("bitback", null, 1L)));
        OperationResult result = run("bitback", option("isbitback", "1"), 1L, 2L);
        assertEquals(List.of(1L), result.getSuccessPkIds());
        assertEquals(List.of("只能对付款处理中状态的代发处理单操作打回。"), messages(result));
        assertEquals("C", stored(1).getString("billstatus"));
        assertFalse(stored(1).getBoolean("iscommitbe"));
        assertEquals(List.of("代发处理AP3已按单头匹配，请先取消匹配后再“打回”。"),
                messages(run("bitback", option("isbitback", "1", "bitbackentryids", "[31]"), 3L)));
        assertEquals("E", stored(3).getString("billstatus"));
        assertTrue(run("bitback", option("isbitback", "1", "bitbackentryids", "[31,32]"), 3L).isSuccess());
        assertEquals("C", stored(3).getString("billstatus"));
        assertEquals("OP", storedRow(3, 1).getString("paystatus"));
        assertFalse(storedRow(3, 1).getBoolean("e_issuccess"));
        // a bill paid in part without a bank status keeps its commit flag
        load(null, bill(4, "E", "{\"actcount\": 2, \"iscommitbe\": true}"));
        assertTrue(run("bitback", option("isbitback", "1"), 4L).isSuccess());
        assertTrue(stored(4).getBoolean("iscommitbe"));
    }
}
