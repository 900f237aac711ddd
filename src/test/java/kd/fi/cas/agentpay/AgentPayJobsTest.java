/*
 * Runs each agent pay operation once through run() and checks the stored bills and source data it
 * leaves behind. Every test first builds bills with bill() and row(), loads them with any extra
 * store entities through load(), and then reads the results with stored() and storedRow(). The
 * assertions imply two default rows worth 100 and 50.5, totalling 150.5, and the worked numbers
 * below rest on that.
 */
package kd.fi.cas.agentpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;

/** One run per agent pay job, through the registry as the runner performs it. */
public class AgentPayJobsTest extends AgentPayTestBase {

    /**
     * Save has to rebuild totals, counts and row defaults, and lock the whole amount on the source
     * bill named by the write-back config.
     */
    @Test
    public void saveFillsTotalsRowsAndWritesBackToTheSource() {
        // The header amounts and the second row's local amount are zeroed so that the 150.5 and
        // 50.5 asserted below can only come from save recomputing them (100 + 50.5).
        JSONObject bill = bill(1, "", "{\"payamount\": 0, \"localamt\": 0, \"sourcebilltype\": \"er_publicreimbursebill\", \"sourcebillid\": 500}");
        row(bill, 1).put("e_localamt", 0);
        load("""
            {"cas_writebackconfig": [{"id": 800, "sourceentity": {"id": 801, "number": "er_publicreimbursebill"},
              "targetentity": {"id": 802, "number": "cas_agentpaybill"}, "srcamtfield": "amount", "srclockfield": "lockedamt", "srcwritefield": "paidamt"}],
             "er_publicreimbursebill": [{"id": 500, "billno": "ER1", "amount": 1000}]}""", bill);
        OperationResult result = run("save", null, 1L);
        assertTrue(messages(result).toString(), result.isSuccess());
        DynamicObject saved = stored(1);
        assertEquals("A", saved.getString("billstatus"));
        assertAmount("150.5", saved.getBigDecimal("payamount"));
        assertEquals(2, saved.getInt("count"));
        DynamicObject second = storedRow(1, 1);
        assertAmount("50.5", second.getBigDecimal("e_localamt"));
        assertEquals("OP", second.getString("paystatus"));
        assertEquals(12L, second.getLong("e_originalagententryid"));
        assertEquals("Shenzhen", second.getString("reccity"));
        assertEquals("102100000001", second.getString("payeebanknumber"));
        // srclockfield names lockedamt, so the source bill's locked amount becomes the bill's full
        // 150.5.
        assertAmount("150.5", Store.get("er_publicreimbursebill", 500L).getBigDecimal("lockedamt"));
    }

    @Test
    public void saveWritesEachRowBackToItsSourceRow() {
        // The config has srcentry set, so the write-back goes to source entries rather than to the
        // source header.
        JSONObject bill = bill(1, "A", "{\"sourcebilltype\": \"er_publicreimbursebill\", \"sourcebillid\": 500}");
        // The rows point at the source entries crosswise, row 0 to 5002 and row 1 to 5001. The
        // assertions therefore prove that the match follows sourceentryid and not row order: 5001
        // gets row 1's 50.5 and 5002 gets row 0's 100.
        row(bill, 0).putAll(JSONObject.parseObject("{\"sourcebillid\": 500, \"sourceentryid\": 5002}"));
        row(bill, 1).putAll(JSONObject.parseObject("{\"sourcebillid\": 500, \"sourceentryid\": 5001}"));
        load("""
            {"cas_writebackconfig": [{"id": 800, "sourceentity": {"id": 801, "number": "er_publicreimbursebill"},
              "targetentity": {"id": 802, "number": "cas_agentpaybill"}, "srcentry": "expenseentry", "srclockfield": "e_lockedamt"}],
             "er_publicreimbursebill": [{"id": 500, "billno": "ER1", "expenseentry": [{"id": 5001}, {"id": 5002}]}]}""", bill);
        assertTrue(run("save", null, 1L).isSuccess());
        DynamicObject source = Store.get("er_publicreimbursebill", 500L);
        assertAmount("50.5", source.getDynamicObjectCollection("expenseentry").get(0).getBigDecimal("e_lockedamt"));
        assertAmount("100", source.getDynamicObjectCollection("expenseentry").get(1).getBigDecimal("e_lockedamt"));
    }

    /**
     * Submit moves the bill to status B and fills in its pay-side fields.
     */
    @Test
    public void submitDerivesPaySideAmountsAndFeeAccount() {
        load(null, bill(1, "A", "{\"matchamount\": 30}"));
        OperationResult result = run("submit", null, 1L);
        assertTrue(messages(result).toString(), result.isSuccess());
        DynamicObject bill = stored(1);
        assertEquals("B", bill.getString("billstatus"));
        assertEquals(1L, bill.getLong("dpcurrency"));
        assertAmount("150.5", bill.getBigDecimal("dpamt"));
        // The unmatched amount is the total less the matched amount: 150.5 - 30 = 120.5.
        assertAmount("120.5", bill.getBigDecimal("unmatchamount"));
        assertEquals(30L, bill.getLong("feeactbank"));
        assertAmount("100", storedRow(1, 0).getBigDecimal("entryunmatchamount"));
        assertEquals("2024-03-01", bill.getString("bookdate").substring(0, 10));
    }

    @Test
    public void auditAcceptsOnlySubmittedBills() {
        // Bill 1 is submitted (B) and bill 2 only saved (A). Only bill 1 passes audit and gets an
        // auditor, while bill 2's error names its bill number and its status stays unchanged.
        load(null, bill(1, "B", null), bill(2, "A", null));
        OperationResult result = run("audit", null, 1L, 2L);
        assertEquals(List.of(1L), result.getSuccessPkIds());
        assertEquals(List.of("AP2：只有已提交的代发单才能审核。"), messages(result));
        assertEquals("C", stored(1).getString("billstatus"));
        assertEquals(7L, stored(1).getLong("auditor"));
        assertEquals("A", stored(2).getString("billstatus"));
    }

    @Test
    public void beforeSubmitChecksAmountAndPayees() {
        // Bill 2 breaks two rules at once, a zero amount and a missing payee on its second row.
        // Both errors are reported, and the row is named one-based as row 2.
        JSONObject noPayee = bill(2, "A", "{\"payamount\": 0}");
        row(noPayee, 1).remove("payeename");
        load(null, bill(1, "A", null), noPayee);
        OperationResult result = run("beforesubmit", null, 1L, 2L);
        assertEquals(List.of(1L), result.getSuccessPkIds());
        assertEquals(List.of("付款金额必须大于0。", "分录第2行：收款人名称不能为空。"), messages(result));
        // Bill 1 passes, but beforesubmit only checks the bill and leaves its status at A.
        assertEquals("A", stored(1).getString("billstatus"));
    }

    @Test
    public void bitBackOfSomeRowsKeepsTheBillPaid() {
        // The bill is paid (E) with one row open and one already paid (TS), which sets up a
        // bit-back of just the open row.
        JSONObject bill = bill(1, "E", """
            {"iscommitbe": true, "actcount": 2, "bankagentpaystatus": "TF", "cashier": {"id": 7}, "settletnumber": "S1",
             "unmatchamount": 150.5, "matchflag": "2"}""");
        row(bill, 0).putAll(JSONObject.parseObject("{\"paystatus\": \"\", \"e_paytime\": \"2024-03-02 10:00:00\"}"));
        row(bill, 1).putAll(JSONObject.parseObject("{\"paystatus\": \"TS\", \"e_paytime\": \"2024-03-02 11:00:00\", \"e_issuccess\": true}"));
        load(null, bill);
        // bitbackentryids lists entry 11, and the assertions show that this is row 0. That row
        // turns TF and flag 3, while the still-paid row 1 keeps the bill paid at D. The unmatched
        // amount drops by row 0's 100 to 50.5, and paytime takes row 1's 11:00.
        assertTrue(run("bitback", option("isbitback", "1", "bitbackopinion", "closed", "bitbackentryids", "[11]"), 1L).isSuccess());
        DynamicObject saved = stored(1);
        assertEquals("D", saved.getString("billstatus"));
        assertTrue(saved.getBoolean("isrepulsed"));
        assertEquals("closed", saved.getString("repulsedreason"));
        assertNull(saved.get("bankagentpaystatus"));
        assertNull(saved.get("settletnumber"));
        assertAmount("50.5", saved.getBigDecimal("unmatchamount"));
        assertEquals("2024-03-02 11:00:00", saved.getString("paytime"));
        assertEquals("TF", storedRow(1, 0).getString("paystatus"));
        assertEquals("3", storedRow(1, 0).getString("entrymatchflag"));
        assertFalse(storedRow(1, 0).getBoolean("e_issuccess"));
        assertEquals("TS", storedRow(1, 1).getString("paystatus"));
    }

    @Test
    public void syncBankStatusPaysOrReturnsTheBills() {
        String committed = "{\"iscommitbe\": true, \"paymentchannel\": \"bei\", \"bankagentpaystatus\": \"OP\", \"cashier\": {\"id\": 7}}";
        // Bank record 901 reports bill 1's row as TS, so that bill becomes paid. Record 902
        // reports TF with bankmsg "refused", so bill 2 goes back to C, uncommitted and repulsed,
        // with the bank message as its reason and its cashier cleared. Bill 3 has no bank record
        // and is the one bill with a message.
        load("""
            {"bei_bankagentpay": [{"id": 901, "sourcebillid": 1, "billstatus": "C", "entrys": [{"id": 9011, "status": "TS"}]},
                                  {"id": 902, "sourcebillid": 2, "billstatus": "C", "bankmsg": "refused", "entrys": [{"id": 9021, "status": "TF"}]}]}""",
                bill(1, "E", committed), bill(2, "E", committed), bill(3, "C", committed));
        OperationResult result = run("syncbankbillstatus", null, 1L, 2L, 3L);
        assertEquals(List.of(1L, 2L), result.getSuccessPkIds());
        assertEquals(1, messages(result).size());
        DynamicObject paid = stored(1);
        assertEquals("D", paid.getString("billstatus"));
        assertEquals("TS", paid.getString("bankagentpaystatus"));
        assertEquals("TS", storedRow(1, 1).getString("paystatus"));
        assertTrue(storedRow(1, 1).getBoolean("e_issuccess"));
        DynamicObject back = stored(2);
        assertEquals("C", back.getString("billstatus"));
        assertFalse(back.getBoolean("iscommitbe"));
        assertTrue(back.getBoolean("isrepulsed"));
        assertEquals("refused", back.getString("repulsedreason"));
        assertNull(back.get("cashier"));
    }

    @Test
    public void syncTriggerPassesOnBillsWithPaidRows() {
        // Bill 1 is done (D) with a paid row and bill 2 is paid (E), and the assertions expect
        // both to pass synctrigger.
        JSONObject paid = bill(1, "D", null);
        row(paid, 0).put("paystatus", "TS");
        load(null, paid, bill(2, "E", null));
        OperationResult result = run("synctrigger", null, 1L, 2L);
        assertTrue(result.isSuccess());
        assertEquals(List.of(1L, 2L), result.getSuccessPkIds());
    }

    @Test
    public void cancelMarkNoNeedMatchResetsFlagsButKeepsFailedReturnedRows() {
        // Only bill 1 qualifies. Bill 2 (status G) and bill 3 (matchflag 1) each fail with one
        // message, and bill 2 keeps flag 3.
        JSONObject bill = bill(1, "D", "{\"matchflag\": \"3\", \"handmarknomatch\": true, \"isrepulsed\": true}");
        row(bill, 0).putAll(JSONObject.parseObject("{\"paystatus\": \"TF\", \"e_issuccess\": false, \"entrymatchflag\": \"3\"}"));
        row(bill, 1).putAll(JSONObject.parseObject("{\"paystatus\": \"TS\", \"e_issuccess\": true, \"entrymatchflag\": \"3\"}"));
        load(null, bill, bill(2, "G", "{\"matchflag\": \"3\"}"), bill(3, "C", "{\"matchflag\": \"1\"}"));
        OperationResult result = run("cancelmarknoneedmatch", null, 1L, 2L, 3L);
        assertEquals(List.of(1L), result.getSuccessPkIds());
        assertEquals(2, messages(result).size());
        assertEquals("0", stored(1).getString("matchflag"));
        assertFalse(stored(1).getBoolean("handmarknomatch"));
        // Row 0 failed and was returned, so it keeps flag 3, while the paid row 1 is reset to 0
        // like the header.
        assertEquals("3", storedRow(1, 0).getString("entrymatchflag"));
        assertEquals("0", storedRow(1, 1).getString("entrymatchflag"));
        assertEquals("3", stored(2).getString("matchflag"));
    }
}
