/*
 * Tests the payment-bill save operation: derived amounts and statuses, locking of source payable
 * rows, intelligent-payment rule data, the current-period date check and a set of per-rule
 * refusals. BASE seeds the reference data. payBill builds an unsaved bill that passes save and
 * submit by default, with chosen keys overridden, and loadWith seeds BASE plus extra collections.
 * PaymentSubmitOpTest imports both helpers.
 */
package kd.fi.cas.paymentsave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;
import kd.fi.cas.JobTestSupport;

public class PaymentSaveOpTest extends JobTestSupport {

    /**
     * Org 100 has finished cashier init in currency 1, while org 101 has no init record. Account
     * 30 is normal and 32 frozen, supplier 601 is disabled, and payment type 8 has no biztype.
     * Settlement types are named Wire, Cash and Draft. Draft 70 is worth 60, and transfer apply 80
     * has transfertype "2".
     */
    static final String BASE = """
        {"bos_org": [{"id": 100, "number": "O1", "name": "Org One"}, {"id": 101, "number": "O2", "name": "Org Two"}],
         "cas_cashmgtinit": [{"id": 900, "org": {"id": 100}, "isfinishinit": true, "standardcurrency": {"id": 1}}],
         "bd_accountbanks": [{"id": 30, "bankaccountnumber": "6222", "acctstatus": "normal", "company": {"id": 100},
                              "currency": [{"fbasedataid": {"id": 1}}]},
                             {"id": 32, "bankaccountnumber": "6333", "acctstatus": "freeze", "company": {"id": 100},
                              "currency": [{"fbasedataid": {"id": 1}}]}],
         "cas_accountcash": [{"id": 31, "number": "C1", "org": {"id": 100}, "currency": [{"fbasedataid": {"id": 1}}]}],
         "bd_supplier": [{"id": 600, "number": "S1", "name": "Supplier One", "enable": true},
                         {"id": 601, "number": "S2", "name": "Old Supplier", "enable": false}],
         "cas_paymentbilltype": [{"id": 7, "number": "PT", "biztype": "201"}, {"id": 8, "number": "PT2"}],
         "bd_settlementtype": [{"id": 40, "name": "Wire", "settlementtype": "0", "paymentchannel": "bei,counter"},
                               {"id": 41, "name": "Cash", "settlementtype": "4"},
                               {"id": 42, "name": "Draft", "settlementtype": "1"}],
         "bos_billtype": [{"id": 101, "number": "PUR"}, {"id": 102, "number": "OTR"}],
         "cdm_draftbillf7": [{"id": 70, "amount": 60}],
         "cas_transferapply": [{"id": 80, "billno": "TA1", "transfertype": "2"}]}""";

    /** A payment bill that passes the save and submit checks, with the given fields changed. */
    static DynamicObject payBill(String overrides) {
        // By default the bill is draft A for org 100, with currency 1 equal to basecurrency at
        // rate 1, account 30, the counter channel, supplier 600 as payee, actpayamt 100 and one
        // row of 100.
        JSONObject json = JSON.parseObject("""
            {"billno": "P", "billstatus": "A", "org": {"id": 100}, "currency": {"id": 1}, "basecurrency": {"id": 1, "amtprecision": 2},
             "exchangerate": 1, "bizdate": "2024-05-10", "paymenttype": {"id": 7}, "settletype": {"id": 40},
             "payeracctbank": {"id": 30}, "paymentchannel": "counter", "payeetype": "bd_supplier", "payee": 600,
             "payeename": "Supplier One", "payeebanknum": "9001", "actpayamt": 100, "dpamt": 100,
             "entry": [{"e_payableamt": 100, "e_actamt": 100}]}""");
        // putAll replaces whole top-level keys. Overriding "entry" therefore replaces the full row
        // list, and a JSON null overrides the default value with null.
        json.putAll(JSON.parseObject(overrides));
        return Store.fromJson(Store.type("cas_paybill"), json);
    }

    static void loadWith(String extra) {
        // Collections in extra replace BASE's by key, not merge. Passing bd_accountbanks, for
        // example, drops accounts 30 and 32 unless they are listed again.
        JSONObject data = JSON.parseObject(BASE);
        data.putAll(JSON.parseObject(extra));
        loadStore(data.toJSONString());
    }

    @Test
    public void saveDerivesAmountsAndLocksSourceRows() {
        // Here account 30 also accepts currency 2, and the exchange rate from currency 2 to base
        // currency 1 is 7.
        loadWith("""
            {"cas_writebackconfig": [{"id": 800, "sourceentity": {"id": 801, "number": "ap_finapbill"},
                "targetentity": {"id": 802, "number": "cas_paybill"}, "srcentry": "detailentry", "srcamtfield": "e_amount",
                "srclockfield": "e_lockedamt", "srcwritefield": "e_paidamt", "tgtamtfield": "e_actamt"}],
             "ap_finapbill": [{"id": 500, "billno": "AP-1", "detailentry": [{"id": 501, "e_amount": 300}]}],
             "bd_accountbanks": [{"id": 30, "bankaccountnumber": "6222", "acctstatus": "normal", "company": {"id": 100},
                                  "currency": [{"fbasedataid": {"id": 1}}, {"fbasedataid": {"id": 2}}]}],
             "bd_exrate": [{"id": 1101, "currency": {"id": 2}, "basecurrency": {"id": 1}, "rate": 7, "effectdate": "2024-05-01"}]}""");
        // The fee of 5 should show in the pay-side unmatched amount. The entrust org equals the
        // bill's own org 100.
        DynamicObject manual = payBill("{\"billno\": \"P1\", \"fee\": 5, \"entrustorg\": {\"id\": 100}}");
        // pushed from the header of a payable in a foreign currency without rate: rows get their source row,
        // the amounts follow the rows, the save looks the rate up
        DynamicObject pushed = payBill("""
            {"billno": "P2", "sourcebilltype": "ap_finapbill", "sourcebillid": 500, "sourceentry": "501", "isheadpush": true,
             "currency": {"id": 2}, "exchangerate": null, "actpayamt": 0, "dpamt": 80, "entry": [{"e_payableamt": 90, "e_discountamt": 10, "e_actamt": 80}]}""");
        // Bill P3 has both a bank and a cash account, which save forbids.
        DynamicObject broken = payBill("{\"billno\": \"P3\", \"payeracctcash\": {\"id\": 31}}");
        OperationResult result = run("save", "cas_paybill", null, manual, pushed, broken);
        // Only P3 fails, with the message that bank and cash accounts cannot both be set.
        assertEquals(List.of("银行账号和现金账号不能同时存在。"), messages(result));
        assertEquals(2, Store.find("cas_paybill").size());

        DynamicObject p1 = find("cas_paybill", "billno", "P1").get(0);
        assertEquals("unsettle", p1.getString("settlestatus"));
        assertAmount(100, p1.getBigDecimal("unsettleamount"));
        // unmatchamountpay is actpayamt 100 plus fee 5 = 105, while the receiving side stays at
        // 100.
        assertAmount(105, p1.getBigDecimal("unmatchamountpay"));
        assertAmount(100, p1.getBigDecimal("unmatchamountrec"));
        assertEquals("0", p1.getString("matchflag"));
        // An entrust org equal to the bill's own org is cleared on save.
        assertNull(p1.get("entrustorg"));
        // The English payee name is filled from supplier 600's name.
        assertEquals("Supplier One", p1.getString("payeeenname"));

        DynamicObject p2 = find("cas_paybill", "billno", "P2").get(0);
        DynamicObject row = p2.getDynamicObjectCollection("entry").get(0);
        // For a header push, the sourceentry "501" becomes the row's e_sourcebillentryid.
        assertEquals(501L, row.getLong("e_sourcebillentryid"));
        // The actpayamt of 0 is replaced by the sum of the rows' e_actamt, 80.
        assertAmount(80, p2.getBigDecimal("actpayamt"));
        assertAmount(7, p2.getBigDecimal("exchangerate"));
        // localamt = 80 × 7 = 560, using the looked-up rate.
        assertAmount(560, p2.getBigDecimal("localamt"));
        // unsettleamount follows the row's payable amount of 90 (80 paid plus 10 discount), not
        // the 80 actually paid.
        assertAmount(90, p2.getBigDecimal("unsettleamount"));
        DynamicObject apRow = Store.get("ap_finapbill", 500L).getDynamicObjectCollection("detailentry").get(0);
        // Through the write-back config, source row 501 now has the pushed row's 80 locked.
        assertAmount(80, apRow.getBigDecimal("e_lockedamt"));
    }

    @Test
    public void saveAppliesIntelligentPaymentRuleData() {
        // Intelligent-payment detail 700 is the bill's source.
        loadWith("{\"bei_intelpay\": [{\"id\": 700, \"billno\": \"IP-1\"}]}");
        DynamicObject fromBank = payBill("""
            {"billno": "P4", "payeetype": "other", "payee": 0, "payeename": "?", "paymenttype": null,
             "sourcebilltype": "bei_intelpay", "sourcebillid": 700, "totalpayamt": 100}""");
        // The returnDataByOpHand option supplies payee type, receiver 600, payment type 7 and a
        // remark, which replace the bill's placeholder payee and empty payment type.
        OperationResult result = run("save", "cas_paybill", option("returnDataByOpHand",
                "{\"e_payeetype\": \"bd_supplier\", \"e_recer\": 600, \"e_paymenttype\": 7, \"e_remark\": \"by rule\"}"), fromBank);
        assertTrue(messages(result).toString(), result.isSuccess());
        DynamicObject saved = Store.find("cas_paybill").get(0);
        assertEquals(600L, saved.getLong("payee"));
        assertEquals("Supplier One", saved.getString("payeename"));
        assertEquals(7L, saved.getLong("paymenttype"));
        assertEquals(102L, saved.getLong("billtype"));
        assertEquals("by rule", saved.getString("description"));
        // A bill saved from the detail is already matched, with matchamountpay equal to its full
        // 100.
        assertEquals("1", saved.getString("matchflag"));
        assertAmount(100, saved.getBigDecimal("matchamountpay"));
        // Save writes one confirm log entry for detail 700.
        assertEquals(1, find("cas_flowconfirmlog", "detailid", 700L).size());
        // after the commit the detail is received and lists the bill
        DynamicObject detail = stored("bei_intelpay", 700);
        // Once the save has committed, the detail is marked as received, and received by hand.
        assertEquals("1|hand", detail.getString("receredtype") + "|" + detail.getString("receredway"));
        assertEquals(saved.getLong("id"), detail.getDynamicObjectCollection("recedbillentry").get(0).getLong("e_recedbillid"));
    }

    @Test
    public void saveRefusesOnlyTheNewBillDatedBeforeTheCurrentPeriod() {
        // The current period starts on the first of the month of the default bizdate, and P1 is
        // dated one day before that start.
        loadWith("{\"cas_cashmgtinit\": [{\"id\": 900, \"org\": {\"id\": 100}, \"isfinishinit\": true, \"standardcurrency\": {\"id\": 1},"
                + " \"currentperiod\": {\"id\": 202405, \"begindate\": \"2024-05-01\", \"enddate\": \"2024-05-31\"}}]}");
        OperationResult result = run("save", "cas_paybill", null, payBill("{\"billno\": \"P1\", \"bizdate\": \"2024-04-30\"}"),
                payBill("{\"billno\": \"P2\"}"));
        // The message says payment bills before the current period cannot be entered.
        assertEquals(Arrays.asList("不允许录入当前期间之前的付款单。"), messages(result));
        // Only P2 is stored, so the refusal hits just the early bill and not the whole batch.
        assertEquals(Arrays.asList("P2"), Store.find("cas_paybill").stream().map(b -> b.getString("billno")).collect(Collectors.toList()));
    }

    @Test
    public void saveRejectsBillsBreakingItsRules() {
        // Each key is an override and each value is the expected message. Draft 70 (60) falls
        // short of the 100 payment. Currency 2 is not on account 30. Org 101 has no init record,
        // so its name shows as empty.
        Map<String, String> cases = Map.of(
                "{\"sourcebilltype\": \"cas_payapplybill\", \"sourcebillid\": 1, \"basecurrency\": null}", "“公司本位币”不能为空。",
                "{\"entry\": []}", "付款单至少需要一行分录。",
                "{\"billtype\": {\"id\": 104}}", "同名转账是向付款组织自身付款，收款人必须为付款组织。",
                "{\"isdiffcur\": true}", "异币别付款须填写对方的币别（dpcurrency）和金额（dpamt）。",
                "{\"paymenttype\": {\"id\": 8}}", "付款类型的业务类型为空，请先维护付款类型的业务类型。",
                "{\"settletype\": {\"id\": 42}, \"draftbill\": [{\"fbasedataid\": {\"id\": 70}}]}", "背书票据金额（60）小于付款金额（100）。",
                "{\"sourcebilltype\": \"cas_transferapply\", \"sourcebillid\": 80, \"payeetype\": \"bos_org\", \"payee\": 100}",
                "调拨类型为“跨主体调拨”，收款人不可选择与付款组织同一组织。",
                "{\"currency\": {\"id\": 2}, \"basecurrency\": {\"id\": 2}}", "请重新选择付款账户，当前币别不支持。",
                "{\"org\": {\"id\": 101}, \"payeracctbank\": null}", "组织“”未结束出纳初始化。");
        for (Map.Entry<String, String> c : cases.entrySet()) {
            // Reseed before each case so that nothing a previous case saved remains.
            loadWith("{}");
            OperationResult result = run("save", "cas_paybill", null, payBill(c.getKey()));
            assertTrue(c.getKey() + " -> " + messages(result), messages(result).contains(c.getValue()));
            // A refused bill is never stored.
            assertTrue(Store.find("cas_paybill").isEmpty());
        }
    }
}
