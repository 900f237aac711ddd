/*
 * Runs autoconfirm, confirm and deliver on payment change bills over one store of payment bills, a
 * payment application and change bills, checking per-bill messages and what is written back.
 * Autoconfirm confirms a receiving change under the confirm lock of MutexServiceHelper. It writes
 * the new payee account onto the source payment bill and clears that bill's change status. A lock
 * already held, or a failing bill in the same call, leaves it without effect.
 */
package kd.fi.cas.changes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.cas.JobTestSupport;
import kd.fi.cas.helper.MutexServiceHelper;

public class PayInfoAutoConfirmOpTest extends JobTestSupport {

    /**
     * Only 2001 passes every confirm rule: it changes pay bill 10's row 101 from 6222-01 to
     * 6222-02, with new account 300 and bank 50; 2009 points at source 99, absent from the store.
     */
    private static final String DATA = """
        {"store": {
          "cas_paybill": [{"id": 10, "billno": "FK010", "billstatus": "C", "org": {"id": 100}, "changestatus": "1",
                           "payeeacctbank": {"id": 310}, "payeebanknum": "6222-01", "entry": [{"id": 101}]},
                          {"id": 11, "billno": "FK011", "billstatus": "D", "org": {"id": 100}, "changestatus": "1"},
                          {"id": 12, "billno": "FK012", "billstatus": "C", "org": {"id": 100}}],
          "cas_payapplybill": [{"id": 20, "billno": "SQ020", "billstatus": "B"}],
          "cas_paychgbill": [
            {"id": 2001, "billno": "ZF001", "billstatus": "C", "chgtype": "recchg", "sourcetype": "cas_paybill", "sourcebillid": 10,
             "entrys": [{"id": 3001, "sourceentryid": 101, "recacctbank": "6222-01", "changerecacctbank": "6222-02",
                         "chgpayeeaccbank": {"id": 300}, "afterrecerbank": {"id": 50}}]},
            {"id": 2002, "billno": "ZF002", "billstatus": "C", "chgtype": "recchg", "sourcetype": "cas_paybill", "sourcebillid": 11},
            {"id": 2003, "billno": "ZF003", "billstatus": "B", "chgtype": "recchg", "sourcetype": "cas_paybill", "sourcebillid": 10},
            {"id": 2004, "billno": "ZF004", "billstatus": "C", "chgtype": "recchg", "sourcetype": "cas_paybill", "sourcebillid": 10,
             "iscashconfirm": true},
            {"id": 2005, "billno": "ZF005", "billstatus": "C", "chgtype": "recchg", "sourcetype": "cas_paybill", "sourcebillid": 12},
            {"id": 2006, "billno": "ZF006", "billstatus": "C", "chgtype": "recchg", "sourcetype": "cas_payapplybill", "sourcebillid": 20},
            {"id": 2007, "billno": "ZF007", "billstatus": "C", "chgtype": "paychg", "sourcetype": "cas_paybill"},
            {"id": 2009, "billno": "ZF009", "billstatus": "C", "chgtype": "recchg", "sourcetype": "cas_paybill", "sourcebillid": 99}],
          "cas_sysparam": [{"id": 900, "org": {"id": 100}, "cs195": ",B,C,"}]}}""";

    @Test
    public void autoConfirmSignsSourceAndConfirms() {
        loadData(DATA);
        OperationResult result = run("autoconfirm", "cas_paychgbill", null, 2001L);
        assertEquals(Collections.emptyList(), pkMessages(result));
        assertTrue(stored("cas_paychgbill", 2001).getBoolean("iscashconfirm"));
        assertEquals("", stored("cas_paybill", 10).getString("changestatus"));
        // the change is written onto the payment bill
        assertEquals("300|6222-02|50", stored("cas_paybill", 10).getLong("payeeacctbank") + "|"
                + stored("cas_paybill", 10).getString("payeebanknum") + "|" + stored("cas_paybill", 10).getLong("payeebank"));
        // Pay bill 11 is not the source of 2001 and keeps change status 1.
        assertEquals("1", stored("cas_paybill", 11).getString("changestatus"));
        // the confirm locks are given back
        assertTrue(MutexServiceHelper.batchRequest(Collections.singletonList("2001"), "cas_paychgbill", "confirm").get("2001"));
        // The lock taken by this check is released so later tests can take it again.
        MutexServiceHelper.batchRelease(Collections.singletonList("2001"), "cas_paychgbill", "confirm");
    }

    @Test
    public void autoConfirmTellsOfABillLockedElsewhere() {
        loadData(DATA);
        // Holds the confirm lock on 2001 before the operation, so autoconfirm finds it taken.
        MutexServiceHelper.batchRequest(Collections.singletonList("2001"), "cas_paychgbill", "confirm");
        try {
            assertEquals(Arrays.asList("2001:单据已被其他操作锁定。"), pkMessages(run("autoconfirm", "cas_paychgbill", null, 2001L)));
        } finally {
            // Released in finally so a failing assertion does not leave 2001 locked for later
            // tests.
            MutexServiceHelper.batchRelease(Collections.singletonList("2001"), "cas_paychgbill", "confirm");
        }
    }

    /**
     * Each bill breaks one rule. 2002's source pay bill 11 is in status D, 2003 is unaudited and
     * 2004 is already confirmed. 2005's source pay bill 12 has no change status, 2006's
     * application is in status B, and 2009's source is missing.
     */
    @Test
    public void confirmChecksSourceAndChangeBill() {
        loadData(DATA);
        OperationResult result = run("confirm", "cas_paychgbill", null, 2002L, 2003L, 2004L, 2005L, 2006L, 2009L);
        assertEquals(Arrays.asList(
                "2002:变更单（ZF002）：关联的付款单（FK011）只有在系统参数允许发起变更的单据状态才能进行支付信息变更。",
                "2003:变更单“ZF003”：只有已审核的单据才能确认。",
                "2004:变更单“ZF004”：已确认，无需重复确认。",
                "2005:源单为付款单或代发单，变更状态需为变更中才可以进行确认。",
                "2006:变更单“ZF006”：关联的付款申请单“SQ020”只有已审核才能进行支付信息变更。",
                "2009:变更单“ZF009”：源单已不存在。"), pkMessages(result));
        // a failed nested confirm leaves the auto confirm without effect, its errors reported
        result = run("autoconfirm", "cas_paychgbill", null, 2001L, 2002L);
        // 2001, valid alone, adds no message of its own.
        assertEquals(1, pkMessages(result).size());
        assertFalse(stored("cas_paychgbill", 2001).getBoolean("iscashconfirm"));
    }

    /**
     * Deliver accepts only saved receiving changes: 2001 is audited and 2007 is a pay change, so
     * both are refused, while 2008, saved with type recchg, passes.
     */
    @Test
    public void deliverOnlySavedReceivingChanges() {
        loadData(DATA);
        OperationResult result = run("deliver", "cas_paychgbill", null, 2001L, 2007L);
        assertEquals(Arrays.asList("2001:只能转交暂存的收款信息变更数据。", "2007:只能转交暂存的收款信息变更数据。"), pkMessages(result));
        // A store holding only bill 2008 is loaded for the passing case.
        loadData("""
            {"store": {"cas_paychgbill": [{"id": 2008, "billstatus": "A", "chgtype": "recchg"}]}}""");
        assertTrue(run("deliver", "cas_paychgbill", null, 2008L).isSuccess());
    }
}
