/*
 * Runs "submit" on seven exchange bills that the ex template builds. Each bill changes one field
 * so that it breaks exactly one check. The test expects bill 1 to be submitted and normalised and
 * every other bill to be refused with its own message. The first message comes from the
 * org-initialisation check, and the remaining five come in pk order.
 */
package kd.fi.cas.closeinit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;
import kd.fi.cas.JobTestSupport;

public class ExchangeBillSubmitOpTest extends JobTestSupport {

    /** A saved bill of org 100 dated in the current period, changing currency 1 into 2 between two bank accounts. */
    static String ex(int id, String changes) {
        // Both %d take the id, so the billno is EX-id. The changes go after the base keys, so
        // ex(2)'s second sellingcurrency gives the same-currency case. The base amounts hold
        // selling = buying + gain: 700 + (-5) = 695.
        return ("{'id': %d, 'billno': 'EX-%d', 'billstatus': 'A', 'org': {'id': 100, 'name': 'Org A'}, 'bizdate': '2024-02-10',"
                + " 'buyingcurrency': {'id': 1}, 'sellingcurrency': {'id': 2}, 'buyinglocalamount': 700, 'exchangegainorloss': -5,"
                + " 'sellinglocalamount': 695, 'buyingaccount': {'id': 900}, 'sellingaccount': {'id': 901}, %s}").formatted(id, id, changes);
    }

    @Test
    public void submitChecksCurrenciesPeriodAmountsAndAccounts() {
        // Accounts 900 and 901 are at banks whose finorgtype has type '0', and 902's has type '1'.
        // Org 100's current period begins 2024-02-01, and org 200 has no init record.
        loadStore("{'bd_accountbanks': [{'id': 900, 'bank': {'id': 2, 'finorgtype': {'id': 2, 'type': '0'}}},"
                + " {'id': 901, 'bank': {'id': 2, 'finorgtype': {'id': 2, 'type': '0'}}},"
                + " {'id': 902, 'bank': {'id': 1, 'finorgtype': {'id': 1, 'type': '1'}}}],"
                + " 'cas_cashmgtinit': [{'id': 50, 'org': {'id': 100}, 'isfinishinit': true, 'currentperiod': {'id': 2, 'begindate': '2024-02-01'}}],"
                + " 'cas_exchangebill': [" + String.join(",", ex(1, "'remark': ' fx '"), ex(2, "'sellingcurrency': {'id': 1}"),
                ex(3, "'bizdate': '2024-01-15'"), ex(4, "'sellinglocalamount': 690"), ex(5, "'commissionlocalamount': 10"),
                ex(6, "'sellingaccount': {'id': 902}"), ex(7, "'org': {'id': 200, 'name': 'Org B'}")) + "]}");
        // Bill 3 dates from 2024-01-15, before the period. Bill 4's 690 breaks 700 − 5. Bill 5 has
        // a commission but no commission account. Bill 6 pairs 900 with 902.
        OperationResult result = run("submit", "cas_exchangebill", null, 1L, 2L, 3L, 4L, 5L, 6L, 7L);
        assertEquals(Collections.singletonList(1L), result.getSuccessPkIds());
        // the first message is the org-not-initialised one of OrgFinishinitValidator
        assertTrue(messages(result).get(0).contains("Org B"));
        assertEquals(Arrays.asList("EX-2：买入和卖出币种不可以为同一币种。", "EX-3：不允许录入当前期间之前的外币兑换单。",
                "EX-4：请检查输入的金额。现有的输入金额不满足【卖出本币金额=买入本币金额+汇兑损益】", "EX-5：请选择手续费付款账户。",
                "EX-6：外币兑换不支持银行账户和内部账户之间的兑换。"), messages(result).subList(1, 6));
        // Bill 1 moves to status B, gets bookdate from its bizdate, and has its remark ' fx '
        // trimmed to "fx".
        assertEquals(Arrays.asList("B", "2024-02-10 00:00:00", "fx"), Arrays.asList(Store.get("cas_exchangebill", 1L).getString("billstatus"),
                Store.get("cas_exchangebill", 1L).getString("bookdate"), Store.get("cas_exchangebill", 1L).getString("remark")));
        // A refused bill keeps status A.
        assertEquals("A", Store.get("cas_exchangebill", 2L).getString("billstatus"));
    }
}
