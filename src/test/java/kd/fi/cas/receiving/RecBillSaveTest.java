/*
 * Exercises the receipt save operation through the shared helpers. Each test loads the base data
 * plus its own entities, runs save on bills built from JSON or on stored ids, and then checks the
 * result's messages, its successful ids and what the store holds afterwards. The cases cover row
 * totals against the header amount, per-field checks, trading tax, draft settlement, locking and
 * writing back a source bill's amount, splitting by settle org, and receipts made from bank
 * details.
 */
package kd.fi.cas.receiving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;

public class RecBillSaveTest extends ReceivingTestBase {

    @Test
    public void saveStoresNewReceiptAndRejectsRowsNotAddingUp() {
        // Only the base data is loaded, so the store starts with no receipts and anything
        // Store.find returns below was written by this save.
        load(null);
        // An id of 0 makes recBill drop the keys, so this is a new bill. The override replaces the
        // default row with two rows, and 500 + 300 = 800 matches the header amount.
        DynamicObject good = bill("cas_recbill", recBill(0, "", 800, "{\"billno\": \"N1\", \"entry\": [{\"e_actamt\": 500}, {\"e_actamt\": 300}]}"));
        // Only the header is raised to 900. The default row keeps e_actamt 800, so the rows no
        // longer add up to the header.
        DynamicObject bad = bill("cas_recbill", recBill(0, "", 800, "{\"billno\": \"N2\", \"actrecamt\": 900}"));
        OperationResult result = run("save", good, bad);
        // The whole result reports failure because one bill failed, yet the good bill is still
        // saved, as the store check below shows.
        assertFalse(result.isSuccess());
        assertEquals(List.of("分录中实收金额总和与单据头收款金额不一致。"), messages(result));
        List<DynamicObject> saved = Store.find("cas_recbill");
        assertEquals(1, saved.size());
        // recBill was given an empty status here, and the save sets it to "A".
        assertEquals("A", saved.get(0).getString("billstatus"));
        // With recBill's exchange rate of 1, the local amount comes out equal to the 800 paid
        // amount.
        assertAmount(800, saved.get(0).getBigDecimal("localamt"));
    }

    @Test
    public void saveChecksAmountsAccountsTypesAndRefundedDetails() {
        // This pay bill carries refund detail 77, the same id that bill 4 below uses, which
        // triggers the refund check.
        load("""
            {"cas_paybill": [{"id": 900, "billno": "PAY-1", "refunddetailid": 77}]}""");
        // Each bill except bill 5 breaks one rule. Bill 1 adds a cash account next to the default
        // bank account 301. Bill 2 has no receiving type. Bill 3 uses currency 2, which account
        // 301 does not list. Bill 4 reuses refund detail 77. Bill 6 has no currency.
        OperationResult result = run("save",
                bill("cas_recbill", recBill(1, "A", 100, "{\"accountcash\": {\"id\": 5}}")),
                bill("cas_recbill", recBill(2, "A", 100, "{\"receivingtype\": null}")),
                bill("cas_recbill", recBill(3, "A", 100, "{\"currency\": {\"id\": 2}}")),
                bill("cas_recbill", recBill(4, "A", 100, "{\"refunddetailid\": 77}")),
                bill("cas_recbill", recBill(5, "A", 100, null)),
                bill("cas_recbill", recBill(6, "A", 100, "{\"currency\": null}")));
        List<String> messages = messages(result);
        // There is exactly one message per failing bill. Some messages carry the bill number and
        // some do not, so the messages are checked by membership rather than by position.
        assertEquals(messages.toString(), 5, messages.size());
        assertTrue(messages.contains("REC-6：收款单须填写组织和币别。"));
        assertTrue(messages.contains("银行账号和现金账号不能同时存在。"));
        assertTrue(messages.contains("REC-2：收款类型不能为空。"));
        assertTrue(messages.contains("收款账户不支持单据的币别，请重新选择收款账户。"));
        // The refund message is expected last. Only its start is pinned.
        assertTrue(messages.get(4).startsWith("REC-4：该收款单的交易明细已自动退票"));
        // Bill 5, with no override, is the only one that passes.
        assertEquals(List.of(5L), result.getSuccessPkIds());
    }

    @Test
    public void saveComputesTradingTaxWhenTheOrgCountsReceivableAmounts() {
        // A parameter row for org 100 and a trading-tax flag on receiving type 101, the type that
        // recBill uses by default, turn on the tax computation.
        load("""
            {"cas_sysparam": [{"id": 1, "org": {"id": 100}, "cs117": "1"}],
             "cas_receivingbilltype": [{"id": 101, "name": "Sales", "ispartreceivable": true, "istradingtax": true}]}""");
        // The option is kept so the test can read back the variable that the save writes into it.
        OperateOption option = OperateOption.create();
        OperationResult result = run("save", option,
                bill("cas_recbill", recBill(1, "A", 500, "{\"entry\": [{\"id\": 11, \"e_actamt\": 500, \"e_receivableamt\": 500, \"e_taxrate\": 6}]}")));
        assertTrue(messages(result).toString(), result.isSuccess());
        // The row's receivable amount 500 at tax rate 6 gives 500 × 6 / 100 = 30.
        assertAmount(30, stored("cas_recbill", 1).getBigDecimal("holdpaytax"));
        // The variable holds JSON nested inside a string, so its quotes are escaped and the search
        // text includes the backslash.
        assertTrue(option.getVariableValue("page_tracingtax_info").contains("holdpaytax\\\":30,"));
    }

    @Test
    public void draftSaveCheckWantsFreeDraftsCoveringTheAmount() {
        // Draft 70 has 400 available and draft 71 has 500. Draft 71 is already linked to OLD, a
        // receipt in status C, that uses the same settle type 14.
        load("""
            {"bd_settlementtype": [{"id": 14, "settlementtype": "1"}],
             "cdm_payandrecdraft_f7": [{"id": 70, "billno": "DR-70", "availableamount": 400}, {"id": 71, "billno": "DR-71", "availableamount": 500}],
             "cas_recbill": [{"id": 9, "billno": "OLD", "billstatus": "C", "actrecamt": 500, "settletype": {"id": 14, "settlementtype": "1"},
                              "sourcebilltype": "", "draftbill": [{"fbasedataid": {"id": 71, "billno": "DR-71"}}]}]}""");
        String draft = "{\"settletype\": {\"id\": 14, \"settlementtype\": \"1\"}, \"draftbill\": [{\"fbasedataid\": {\"id\": %d}}]}";
        // Bill 1's draft covers only 400 of its 500, so it fails the sum check. Bill 2's draft 71
        // is already held by OLD, so it fails the link check. The messages come back in that
        // order.
        OperationResult result = run("save",
                bill("cas_recbill", recBill(1, "A", 500, String.format(draft, 70))),
                bill("cas_recbill", recBill(2, "A", 500, String.format(draft, 71))));
        assertEquals(List.of("票据可用金额合计需与收款单金额相同。", "票据“DR-71”已经被其他非作废且非已退单的收款单关联。"), messages(result));
        // A bill that fails the draft check is not stored.
        assertNull(stored("cas_recbill", 1));
    }

    @Test
    public void receiptHoldsThenTakesItsSourceAmountAndMayNotExceedIt() {
        String fromAr = "{\"sourcebilltype\": \"ar_finarbill\", \"sourcebillid\": 50}";
        // The write-back config maps ar_finarbill's amount, locked and received fields to
        // receipts. Source 50 offers 1000.
        load("""
            {"cas_writebackconfig": [{"id": 1, "sourceentity": {"id": 1, "number": "ar_finarbill"}, "targetentity": {"id": 2, "number": "cas_recbill"},
                                      "srcentry": "", "srcamtfield": "amount", "srclockfield": "lockedamt", "srcwritefield": "receivedamt", "tgtamtfield": ""}],
             "ar_finarbill": [{"id": 50, "billno": "AR-50", "amount": 1000}]}""");
        assertTrue(run("save", bill("cas_recbill", recBill(1, "A", 600, fromAr))).isSuccess());
        // Saving the 600 receipt locks 600 on the source.
        assertAmount(600, stored("ar_finarbill", 50).getBigDecimal("lockedamt"));
        OperationResult over = run("save", bill("cas_recbill", recBill(2, "A", 500, fromAr)));
        // The second receipt asks for 500, but only 1000 - 600 = 400 remains.
        assertEquals(List.of("单据REC-2的金额500超过源单AR-50的剩余可用金额400。"), messages(over));
        DynamicObject audited = stored("cas_recbill", 1);
        // Audit is skipped by writing status C straight into the store, because receive accepts
        // only bills in that status (see ReceivRecOpTest).
        audited.set("billstatus", "C");
        Store.save(audited);
        assertTrue(run("rec", 1L).isSuccess());
        // Receiving moves the 600 from the locked field to the received field.
        assertAmount(0, stored("ar_finarbill", 50).getBigDecimal("lockedamt"));
        assertAmount(600, stored("ar_finarbill", 50).getBigDecimal("receivedamt"));
    }

    @Test
    public void orgDivideMakesVirtualReceiptForOtherSettleOrgAndCancelDeletesIt() {
        // The receipt is stored first and saved by id. Its rows split 300 to settle org 100 and
        // 200 to org 200, so only the second row belongs to another org.
        load("{\"cas_recbill\": [%s]}".formatted(recBill(1, "A", 500, """
                {"isorgsdivide": true, "entry": [{"id": 11, "e_actamt": 300, "e_settleorg": {"id": 100}},
                                                 {"id": 12, "e_actamt": 200, "e_settleorg": {"id": 200}}]}""")));
        assertTrue(run("save", option("thisRecOptype", "orgsDivideOp"), 1L).isSuccess());
        List<DynamicObject> virtual = find("cas_recbill", "isvirtual", true);
        assertEquals(1, virtual.size());
        // The virtual receipt takes org 200 from row 12, and its row points back to that source
        // row below.
        assertEquals(200L, virtual.get(0).getLong("org"));
        assertEquals(12L, virtual.get(0).getDynamicObjectCollection("entry").get(0).getLong("e_sourcebillentryid"));
        // Cancelling with row 12 selected removes the virtual receipt made for that row.
        assertTrue(run("save", option("thisRecOptype", "cancelOrgsDivide", "beforeOpselectEntryId", "12"), 1L).isSuccess());
        assertTrue(find("cas_recbill", "isvirtual", true).isEmpty());
    }

    @Test
    public void receiptFromBankDetailMustKeepTheDetailAmount() {
        String intel = "{\"sourcebilltype\": \"bei_intelrec\", \"sourcebillid\": %d, \"sourcebillnumber\": \"D\"}";
        // Detail 61 credits 500. Bill 1 records only 400 against it, and bill 2 points at detail
        // 62, which is not in the store.
        load("{\"bei_intelrec\": [{\"id\": 61, \"creditamount\": 500, \"currency\": {\"id\": 1}}], \"cas_recbill\": [%s, %s]}".formatted(
                recBill(1, "A", 400, intel.formatted(61)), recBill(2, "A", 500, intel.formatted(62))));
        OperationResult result = run("save", 1L, 2L);
        // The first message quotes the detail's 500. The second message reports that the detail is
        // gone.
        assertEquals(List.of("当前单据为银行交易明细生成的收款单，实收金额需等于交易明细的收款金额（ 500）。",
                "当前单据为银行交易明细生成的收款单，但对应的交易明细数据已不存在。"), messages(result));
    }
}
