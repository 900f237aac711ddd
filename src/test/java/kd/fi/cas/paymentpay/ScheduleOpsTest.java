/*
 * Tests the payment-schedule path for payment bills. The org's psd001 parameter is on, and an
 * enabled conversion rule splits a payment bill by entry into psd_schedulebill. Under those
 * conditions, saving or submitting a bill leaves it waiting for scheduling and creates schedule
 * bills linked through each row's e_scheid. scheback and schepassivecanclepay send bills back to
 * status A, waiting for scheduling, and are refused for paid or otherwise ineligible bills.
 */
package kd.fi.cas.paymentpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;

public class ScheduleOpsTest extends PayTestBase {

    /**
     * The JSON is left unclosed so that each test appends its own keys or the closing brace. The
     * rule maps the row id to e_payentryid and the bill id to e_payid.
     */
    private static final String SCHEDULING = "{'cas_sysparam':[{'id':502,'org':{'id':100},'appid':'psd','psd001':true}],"
            + "'botp_crlist':[{'id':602,'sourceentitynumber':'cas_paybill','targetentitynumber':'psd_schedulebill','enabled':true,"
            + "'splitentry':'entry','fieldmap':[{'target':'entrys.e_payentryid','source':'entry.id'},{'target':'entrys.e_payid','source':'id'}]}]";

    @Test
    public void saveOfBillWaitingForScheduleMakesOneScheduleBillPerRow() {
        load(SCHEDULING + "}");
        // Id 0 makes this a new bill. Its two rows, 500 and 300, add up to the 800 header.
        DynamicObject bill = bill("cas_paybill", bill(0, "A",
                "'entry':[{'e_actamt':500,'e_localamt':500},{'e_actamt':300,'e_localamt':300}]"));
        OperationResult result = run("save", "cas_paybill", null, bill);
        assertTrue(text(result), result.isSuccess());
        DynamicObject saved = stored("cas_paybill", (Long) result.getSuccessPkIds().get(0));
        assertTrue(saved.getBoolean("iswaitsche"));
        // Each row points through e_scheid to its own schedule bill, and that schedule bill's
        // first row carries the row's id back.
        for (DynamicObject row : saved.getDynamicObjectCollection("entry")) {
            DynamicObject schedule = stored("psd_schedulebill", row.getLong("e_scheid"));
            assertEquals(row.getLong("id"), schedule.getDynamicObjectCollection("entrys").get(0).getLong("e_payentryid"));
        }
    }

    @Test
    public void submitOfBillWaitingForScheduleKeepsItSaved() {
        // This bill uses settlement type 0 and full payee bank details for submit.
        load(SCHEDULING + ",'cas_paybill':[" + bill(1, "A", "'settletype':{'id':14,'settlementtype':'0'},"
                + "'payeebanknum':'6200','payeebankname':'ICBC','recbanknumber':'102100','recaccbankname':'ICBC'") + "]}");
        OperationResult result = run("submit", "cas_paybill", null, 1L);
        assertTrue(text(result), result.isSuccess());
        DynamicObject bill = stored("cas_paybill", 1);
        assertEquals("A", bill.getString("billstatus"));
        // Submit keeps the bill at A, and its row's schedule bill carries e_payid 1.
        assertEquals(1L, stored("psd_schedulebill", bill.getDynamicObjectCollection("entry").get(0).getLong("e_scheid")).getLong("entrys.e_payid"));
    }

    @Test
    public void scheduleBackReturnsScheduledBillToItsSchedules() {
        // Bill 1 has a schedule and status C. Bill 2 has iswaitsche set. Bill 3 is status D. The
        // valid check passes only bill 1 and refuses the other two with their bill numbers.
        load("{'cas_paybill':[" + bill(1, "C", "'entry':[{'e_actamt':800,'e_scheid':91}]") + ","
                + bill(2, "C", "'iswaitsche':true,'entry':[{'e_actamt':800,'e_scheid':92}]") + ","
                + bill(3, "D", "'entry':[{'e_actamt':800,'e_scheid':93}]") + "],"
                + "'psd_schedulebill':[{'id':91,'billno':'PS-91'},{'id':92,'billno':'PS-92'},{'id':93,'billno':'PS-93'}]}");
        OperationResult check = run("schebackvalid", "cas_paybill", null, 1L, 2L, 3L);
        assertEquals(Collections.singletonList(1L), check.getSuccessPkIds());
        assertTrue(text(check).contains("FK-2：只有由付款排程生成的付款单才能退回付款排程。"));
        assertTrue(text(check).contains("FK-3：已付款或付款中的付款单不能退回。"));
        // Bill 2 fails again in the real run, so only bill 1 goes back with the given reason.
        OperationResult result = run("scheback", "cas_paybill", option("reason", "wrong payee"), 1L, 2L);
        assertEquals(Collections.singletonList(1L), result.getSuccessPkIds());
        DynamicObject back = stored("cas_paybill", 1);
        assertEquals("A", back.getString("billstatus"));
        assertTrue(back.getBoolean("iswaitsche"));
        assertEquals("wrong payee", back.getString("reason"));
        DynamicObject schedule = stored("psd_schedulebill", 91);
        // Schedule 91 receives the row's 800 as backamount and records bill 1 as the bill that
        // sent it back.
        assertAmount(800, schedule.getBigDecimal("backamount"));
        assertEquals(1L, schedule.getLong("backpaybillid"));
    }

    @Test
    public void scheduleBackRewritesTheOtherBillsEntriesBySchedule() {
        // Bills 1 and 2 share schedules 91 and 92 but list them in opposite row orders. After bill
        // 1 is sent back, bill 2's rows keep the order 92, 91.
        load("{'cas_paybill':[" + bill(1, "C", "'settletype':{'id':13,'settlementtype':'3'},'entry':[{'e_actamt':500,'e_scheid':91},{'e_actamt':300,'e_scheid':92}]") + ","
                + bill(2, "C", "'iswaitsche':false,'entry':[{'e_actamt':300,'e_scheid':92},{'e_actamt':500,'e_scheid':91}]") + "],"
                + "'psd_schedulebill':[{'id':91,'billno':'PS-91'},{'id':92,'billno':'PS-92'}]}");
        OperationResult result = run("scheback", "cas_paybill", option("reason", "r"), 1L);
        assertTrue(text(result), result.isSuccess());
        DynamicObjectCollection entries = stored("cas_paybill", 2).getDynamicObjectCollection("entry");
        assertEquals(List.of(92L, 91L), List.of(entries.get(0).getLong("e_scheid"), entries.get(1).getLong("e_scheid")));
    }

    @Test
    public void passiveCancelPayPutsBillBackAndFreesItsLetterOfCredit() {
        // Bill 1 settles by letter of credit LC-1, which bill 1 opened for 800. Bill 2 is paid and
        // bill 3 has an entrust org, so both are refused.
        load("{'cas_paybill':[" + bill(1, "C", "'settletype':{'id':13,'settlementtype':'8'},'settletnumber':'LC-1'") + ","
                + bill(2, "D", "") + "," + bill(3, "C", "'entrustorg':{'id':100}") + "],"
                + "'lc_lettercredit':[{'id':61,'billno':'LC-1','amount':5000,'openpaybillid':1,'openpayamount':800}]}");
        OperationResult result = run("schepassivecanclepay", "cas_paybill", null, 1L, 2L, 3L);
        assertEquals(Collections.singletonList(1L), result.getSuccessPkIds());
        assertTrue(text(result).contains("FK-2：付款单已付款或付款中"));
        assertTrue(text(result).contains("FK-3：委托付款不能在此取消付款。"));
        DynamicObject bill = stored("cas_paybill", 1);
        assertEquals("A", bill.getString("billstatus"));
        assertTrue(bill.getBoolean("iswaitsche"));
        // The bill's settlement number is cleared and the letter's openpaybillid returns to 0,
        // freeing the letter. Paid bill 2 stays D.
        assertEquals("", bill.getString("settletnumber"));
        assertEquals(0L, stored("lc_lettercredit", 61).getLong("openpaybillid"));
        assertEquals("D", stored("cas_paybill", 2).getString("billstatus"));
    }
}
