/*
 * Checks the audit of receipt-change bills. With an empty hotaccount, the audit writes the change
 * into the receipt itself: change rows are matched to receipt rows by e_sourcerecbillentryid, then
 * the bank journal is updated, the change bill is closed, receivables get a change record and the
 * lock is given back. With hotaccount "2", the audit reverses instead, making a red receipt that
 * negates the original and a new blue receipt that holds the changed data. A change bill whose org
 * has not finished cashier initialization is refused.
 */
package kd.fi.cas.changes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;
import kd.fi.cas.JobTestSupport;
import kd.fi.cas.helper.MutexServiceHelper;

public class RecbillchangeAuditOpTest extends JobTestSupport {

    /** A received receipt, its bank journal and an audited change record of it (hotaccount as given). */
    private static void loadReceiptAndChange(String hotAccount) {
        // Change 1001 moves the payer from 200 to 201 and maps row 21 to receipt row 11 (100
        // becomes 120). It adds row 22 with source 0, and receipt row 12 gets no counterpart.
        // Change 1002 belongs to org 101, which has no finished cashmgtinit row. The SQL gives
        // entry 11 sequence 5, so renumbering can be seen, and formatted fills the hotaccount
        // placeholder.
        loadData("""
            {"store": {
              "cas_cashmgtinit": [{"id": 800, "org": {"id": 100}, "isfinishinit": true}],
              "bd_accountbanks": [{"id": 300, "bankaccountnumber": "6222", "company": {"id": 100}, "acctstatus": "normal"}],
              "cas_recbill": [{"id": 1, "billno": "SK001", "billstatus": "D", "org": {"id": 100}, "currency": {"id": 1},
                 "payername": "Cust A", "payer": 200, "payertype": "bd_customer", "bizdate": "2024-03-01",
                 "accountbank": {"id": 300}, "settletype": {"id": 7}, "settletnumber": "N1", "txt_description": "rec",
                 "receivingtype": {"id": 5}, "hotaccount": "", "actrecamt": 150.00, "draftbill": [], "cas_draftinfo": [],
                 "entry": [{"id": 11, "e_actamt": 100.00, "e_localamt": 100.00}, {"id": 12, "e_actamt": 50.00, "e_localamt": 50.00}]}],
              "cas_recbill_change": [{"id": 1001, "billno": "BG001", "billstatus": "B", "sourcebillid": 1,
                 "sourcebilltype": "cas_recbill", "bbillstatus": "D", "hotaccount": "%s", "org": {"id": 100},
                 "currency": {"id": 1}, "payername": "Cust B", "payer": 201, "bizdate": "2024-03-05", "settletnumber": "N2",
                 "actrecamt": 150.00, "draftbill": [], "cas_draftinfo": [],
                 "entry": [{"id": 21, "e_sourcerecbillentryid": 11, "e_actamt": 120.00, "e_localamt": 120.00},
                           {"id": 22, "e_sourcerecbillentryid": 0, "e_actamt": 30.00, "e_localamt": 30.00}]},
                 {"id": 1002, "billno": "BG002", "billstatus": "B", "sourcebillid": 1, "sourcebilltype": "cas_recbill",
                  "org": {"id": 101, "name": "Org 101"}}],
              "cas_bankjournal": [{"id": 500, "sourcebilltype": "cas_recbill", "sourcebillid": 1, "oppunit": "Cust A",
                 "entry": [{"e_amount": 150.00}]}],
              "cas_sysparam": [{"id": 900, "org": {"id": 100}, "cs104": "1"}]},
             "sql": ["insert into T_CAS_ReceivingBillEntry (FENTRYID, FSEQ) values (11, 5)"]}""".formatted(hotAccount));
    }

    /**
     * Reads the field of every row of the entry in row order, with trailing zeros stripped, so
     * 120.00 reads "120".
     */
    private static List<String> amounts(DynamicObject bill, String entry, String field) {
        return bill.getDynamicObjectCollection(entry).stream().map(r -> r.getBigDecimal(field).stripTrailingZeros().toPlainString())
                .collect(Collectors.toList());
    }

    @Test
    public void auditChangesReceiptInPlace() {
        // An empty hotaccount selects the in-place path.
        loadReceiptAndChange("");
        OperationResult result = run("audit", "cas_recbill_change", null, 1001L, 1002L);
        assertEquals(Collections.singletonList(1001L), result.getSuccessPkIds());
        // Org 101 has no finished initialization record, so only 1001 is audited.
        assertEquals(Collections.singletonList("1002:组织“Org 101”未结束出纳初始化。"), pkMessages(result));
        DynamicObject receipt = stored("cas_recbill", 1);
        assertEquals("Cust B", receipt.getString("payername"));
        assertEquals("N2", receipt.getString("settletnumber"));
        // The receipt keeps status D; only its data changes.
        assertEquals("D", receipt.getString("billstatus"));
        // itempayer takes the new payer id 201.
        assertEquals("201", receipt.getString("itempayer"));
        // entry 11 takes the changed amount, 12 is gone, a new one is added
        assertEquals(Arrays.asList("120", "30"), amounts(receipt, "entry", "e_actamt"));
        // The changed row keeps the receipt's own id 11 rather than the change row's id 21.
        assertEquals(11L, receipt.getDynamicObjectCollection("entry").get(0).getLong("id"));
        // Entry 11's sequence is renumbered from 5 to 1.
        assertEquals("1", one("select count(*) from T_CAS_ReceivingBillEntry where FENTRYID = 11 and FSEQ = 1"));
        DynamicObject journal = stored("cas_bankjournal", 500);
        assertEquals("Cust B", journal.getString("oppunit"));
        // The journal's counterpart and amounts follow the receipt's new data.
        assertEquals(Arrays.asList("120", "30"), amounts(journal, "entry", "e_amount"));
        // The change bill moves from B to C.
        assertEquals("C", stored("cas_recbill_change", 1001).getString("billstatus"));
        // The in-place path adds no receipt.
        assertEquals(1, Store.find("cas_recbill").size());
        // the receivables side is told of the changed receipt and its change record
        DynamicObject arRecord = Store.find("ar_recchangerecord").get(0);
        // Both ids are joined into one string, so a failure shows them together.
        assertEquals("1|1001", arRecord.getLong("recbillid") + "|" + arRecord.getLong("recchangebillid"));
        // the change record's lock is given back
        assertTrue(MutexServiceHelper.batchRequest(Collections.singletonList("1001"), "cas_recbill_change", "recbill_change").get("1001"));
        // Gives the lock back so later tests can take it.
        MutexServiceHelper.batchRelease(Collections.singletonList("1001"), "cas_recbill_change", "recbill_change");
    }

    @Test
    public void auditOfTwoReversalsGivesEachRedReceiptAVoucher() {
        // hotaccount "2" sends both change bills down the reversal path.
        loadReceiptAndChange("2");
        // A second receipt, SK002, carrying isvoucher, and its change BG003 are saved directly, so
        // that two reversals run in one audit.
        Store.save(Store.fromJson(Store.type("cas_recbill"), JSON.parseObject("""
            {"id": 2, "billno": "SK002", "billstatus": "D", "org": {"id": 100}, "currency": {"id": 1}, "payername": "Cust A",
             "payer": 200, "payertype": "bd_customer", "bizdate": "2024-03-01", "accountbank": {"id": 300}, "settletype": {"id": 7},
             "receivingtype": {"id": 5}, "hotaccount": "", "actrecamt": 80.00, "isvoucher": true,
             "entry": [{"id": 13, "e_actamt": 80.00, "e_localamt": 80.00}]}""")));
        Store.save(Store.fromJson(Store.type("cas_recbill_change"), JSON.parseObject("""
            {"id": 1003, "billno": "BG003", "billstatus": "B", "sourcebillid": 2, "sourcebilltype": "cas_recbill", "bbillstatus": "D",
             "hotaccount": "2", "org": {"id": 100}, "currency": {"id": 1}, "bizdate": "2024-03-05", "actrecamt": 80.00,
             "entry": [{"id": 23, "e_sourcerecbillentryid": 13, "e_actamt": 80.00, "e_localamt": 80.00}]}""")));
        // The first receipt is given isvoucher as well, matching SK002.
        DynamicObject first = stored("cas_recbill", 1L);
        first.set("isvoucher", true);
        Store.save(first);
        OperationResult result = run("audit", "cas_recbill_change", null, 1001L, 1003L);
        // The joined messages become the failure text if the audit fails.
        assertTrue(String.join("|", pkMessages(result)), result.isSuccess());
        // Each red receipt is numbered as its original plus "-R" and must own exactly one voucher.
        for (String redNo : Arrays.asList("SK001-R", "SK002-R")) {
            Object red = find("cas_recbill", "billno", redNo).get(0).getPkValue();
            assertEquals(redNo, 1, find("gl_voucher", "sourcebillid", red).size());
        }
    }

    @Test
    public void auditReversalMakesRedAndBlueReceipts() {
        loadReceiptAndChange("2");
        OperationResult result = run("audit", "cas_recbill_change", null, 1001L);
        assertTrue(String.join("|", pkMessages(result)), result.isSuccess());
        DynamicObject red = find("cas_recbill", "billno", "SK001-R").get(0);
        // The red receipt repeats the original rows of 100 and 50 with negated amounts.
        assertEquals(Arrays.asList("-100", "-50"), amounts(red, "entry", "e_actamt"));
        // The blue receipt is found through hotedrecvid, which points at original receipt 1; it
        // starts in status A.
        DynamicObject blue = find("cas_recbill", "hotedrecvid", 1L).get(0);
        assertEquals("A", blue.getString("billstatus"));
        assertEquals("Cust B", blue.getString("payername"));
        // The blue receipt's source is the red receipt.
        assertEquals(String.valueOf(red.getPkValue()), blue.getString("sourcebillid"));
        // The blue receipt carries the changed rows, 120 and 30.
        assertEquals(Arrays.asList("120", "30"), amounts(blue, "entry", "e_actamt"));
        // The blue receipt gets a number of its own, neither empty nor SK001.
        assertFalse(blue.getString("billno").isEmpty() || "SK001".equals(blue.getString("billno")));
        // the original receipt keeps its data, marked as reversed by the red receipt
        assertEquals("Cust A", stored("cas_recbill", 1).getString("payername"));
        // The original's hotaccount becomes 1 and the red receipt's becomes 2.
        assertEquals("1|2", stored("cas_recbill", 1).getString("hotaccount") + "|" + red.getString("hotaccount"));
    }
}
