/*
 * Checks the save and submit validators of transfer applications, and that unsubmitting a pay bill
 * or an exchange bill clears its profit centers. On save, transfer type 1 requires the payee to
 * equal the paying org, and type 2 forbids that. On submit, each bill reports every failing check,
 * not just the first one.
 */
package kd.fi.cas.changes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.cas.JobTestSupport;

public class TransferApplyAndProfitCenterTest extends JobTestSupport {

    @Test
    public void transferApplySaveChecksPayeeAgainstTransferType() {
        // Bill 1 is type 1 with payee 100 equal to pay org 100, so it passes. Bill 2 is type 1
        // with payee 200 and fails. Bill 3 is type 2 with the same org on both sides and fails.
        loadData("""
            {"store": {"cas_transferapply": [
              {"id": 1, "transfertype": "1", "cas_transferapply_entry": [{"e_payorg": {"id": 100}, "e_payee": {"id": 100}}]},
              {"id": 2, "transfertype": "1", "cas_transferapply_entry": [{"e_payorg": {"id": 100}, "e_payee": {"id": 200}}]},
              {"id": 3, "transfertype": "2", "cas_transferapply_entry": [{"e_payorg": {"id": 100}, "e_payee": {"id": 100}}]}]}}""");
        OperationResult result = run("save", "cas_transferapply", null, 1L, 2L, 3L);
        assertEquals(Collections.singletonList(1L), result.getSuccessPkIds());
        assertEquals(Arrays.asList("2:当“调拨类型”为”同名转账“时，“收款人”应等于“付款组织”。",
                "3:调拨类型为“跨主体调拨”，收款人不可选择与付款组织同一组织。"), pkMessages(result));
    }

    @Test
    public void transferApplySubmitChecksRows() {
        // Bill 1 is a valid counter transfer from normal account 300, and bill 2 has no rows. Bill
        // 3 gathers many faults: no payee bank, payer account 310 frozen, payee account 311
        // closed, both sides using number 6222, org 101 not owning the account, the bei channel
        // without a transfer note, no bank interface, and a settlement type limited to counter.
        loadData("""
            {"store": {
              "bd_accountbanks": [{"id": 300, "company": {"id": 100}, "acctstatus": "normal"},
                {"id": 310, "number": "A1", "bankaccountnumber": "6222", "company": {"id": 100}, "acctstatus": "freeze"},
                {"id": 311, "number": "A1", "bankaccountnumber": "6222", "company": {"id": 100}, "acctstatus": "closed"}],
              "cas_transferapply": [
              {"id": 1, "billstatus": "A", "cas_transferapply_entry": [{"e_payorg": {"id": 100}, "e_paymentchannel": "counter",
                 "e_payeraccbank": {"id": 300, "number": "A1", "acctstatus": "normal"}, "e_payeeaccbank": {"id": 301, "number": "A2"}}]},
              {"id": 2, "billstatus": "A", "cas_transferapply_entry": []},
              {"id": 3, "billstatus": "A", "iscrosspay": true, "cas_transferapply_entry": [{"e_payorg": {"id": 101, "name": "Org 101"},
                 "e_paymentchannel": "bei", "e_settlementtype": {"id": 7, "paymentchannel": "counter,"},
                 "e_payeraccbank": {"id": 310}, "e_payeeaccbank": {"id": 311}}]}]}}""");
        OperationResult result = run("submit", "cas_transferapply", null, 1L, 2L, 3L);
        assertEquals(Collections.singletonList(1L), result.getSuccessPkIds());
        // All of bill 3's messages come back in the order its checks run.
        assertEquals(Arrays.asList("2:调拨明细分录不能为空。", "3:收款银行不能为空。", "3:付款账号（6222）账户状态为冻结，无法操作。",
                "3:收款账号（6222）账户状态为已销户，无法操作。", "3:同名转账不支持同一银行账号之间的转账。",
                "3:付款组织“Org 101”无对应付款账户使用权限。", "3:支付渠道为银企互联时，转账附言必录。", "3:付款账户未开通银企接口。",
                "3:支付渠道需在结算方式限定范围内。"), pkMessages(result));
        // Only the bill that passed moves from A to B.
        assertEquals("B", stored("cas_transferapply", 1).getString("billstatus"));
    }

    @Test
    public void unsubmitClearsProfitCenters() {
        // The pay bill holds its profit centers on entry rows; the exchange bill holds one on its
        // header.
        loadData("""
            {"store": {
              "cas_paybill": [{"id": 1, "billstatus": "B", "entry": [{"e_profitcenter": {"id": 5}, "e_cprofitcenter": {"id": 6}}]}],
              "cas_exchangebill": [{"id": 2, "billstatus": "B", "profitcenter": {"id": 5}}]}}""");
        OperationResult result = run("unsubmit", "cas_paybill", null, 1L);
        assertEquals(Collections.emptyList(), pkMessages(result));
        DynamicObject row = stored("cas_paybill", 1).getDynamicObjectCollection("entry").get(0);
        assertNull(row.get("e_profitcenter"));
        assertNull(row.get("e_cprofitcenter"));
        // Unsubmit also returns the pay bill from B to A.
        assertEquals("A", stored("cas_paybill", 1).getString("billstatus"));
        // Only the cleared header field of the exchange bill is checked, not the result of its
        // run.
        run("unsubmit", "cas_exchangebill", null, 2L);
        assertNull(stored("cas_exchangebill", 2).get("profitcenter"));
    }
}
