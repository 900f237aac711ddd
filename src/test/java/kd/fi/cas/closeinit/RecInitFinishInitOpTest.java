/*
 * Tests "finishinit" on three reconciliation inits. The test expects init 1, whose adjusted
 * journal and statement balances are equal, to be finished. Init 2 is refused for unequal
 * balances, and init 3 because it is already finished. Finishing org 100 validates its opening
 * journal and statement rows and books one journal balance row from its bank entry. It also logs
 * the add in cas_balancemodellog.
 */
package kd.fi.cas.closeinit;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;
import kd.fi.cas.JobTestSupport;

public class RecInitFinishInitOpTest extends JobTestSupport {

    @Test
    public void finishInitBooksOpeningBalancesAndMarksTheRecord() {
        // Init 1's bank row balances at 1000 = 1000. Init 2's row has 10 against 20 on account
        // 6333, and init 3 already has isfinishinit "1".
        loadStore("{" + FinalCheckOutTest.PERIODS + """
             "cas_rec_init": [
               {"id": 1, "org": {"id": 100, "name": "Org A"}, "initperiod": {"id": 1, "begindate": "2024-01-01"}, "creator": {"id": 9},
                "isfinishinit": false, "entrybank": [{"bank_accountbank": {"id": 900}, "bank_currency": {"id": 1},
                  "bank_statementbalance": 1000, "bank_statementdebit": 100, "bank_statementcredit": 50,
                  "bank_journalbalanceadj": 1000, "bank_statementbalanceadj": 1000}]},
               {"id": 2, "org": {"id": 200, "name": "Org B"}, "initperiod": {"id": 1},
                "entrybank": [{"bank_accountbank": {"id": 901, "bankaccountnumber": "6333"}, "bank_journalbalanceadj": 10, "bank_statementbalanceadj": 20}]},
               {"id": 3, "org": {"id": 300, "name": "Org C"}, "initperiod": {"id": 1}, "isfinishinit": "1"}],
             "bd_accountbanks": [{"id": 900, "bankaccountnumber": "6222", "openorg": {"id": 100}}],
             "cas_cashmgtinit": [{"id": 50, "org": {"id": 100}, "isfinishinit": true, "startperiod": {"id": 1}, "currentperiod": {"id": 1}}],
             "cas_rec_edc": [{"id": 5, "org": {"id": 100}, "recperiod": {"id": 1}}],
             "cas_bankstatement": [{"id": 11, "org": {"id": 100}, "period": 0, "recinitperiod": {"id": 1}, "isvalid": "0"}],
             "cas_bankjournal": [{"id": 12, "org": {"id": 100}, "period": 0, "recinitperiod": {"id": 1}, "isvalid": "0"}]}""");
        OperationResult result = run("finishinit", "cas_rec_init", null, 1L, 2L, 3L);
        assertEquals(Collections.singletonList(1L), result.getSuccessPkIds());
        // The row message names init 2's account number 6333, and Org C is refused by name.
        assertEquals(Arrays.asList("银行账户第1行“6333”调整后的日记账余额与对账单余额不相等，不能完成初始化。", "组织“Org C”已完成对账初始化。"),
                messages(result));
        assertEquals("1", Store.get("cas_rec_init", 1L).getString("isfinishinit"));
        // The refused init keeps an empty isfinishinit.
        assertEquals("", Store.get("cas_rec_init", 2L).getString("isfinishinit"));
        // Statement 11 and journal 12 change isvalid from "0" to "1".
        assertEquals("1", Store.get("cas_bankstatement", 11L).getString("isvalid"));
        assertEquals("1", Store.get("cas_bankjournal", 12L).getString("isvalid"));
        List<DynamicObject> balances = Store.find("cas_journalbalance");
        assertEquals(1, balances.size());
        DynamicObject balance = balances.get(0);
        // The balance row has type "3" and carries monthstart, monthbalance and yearbalance of
        // 1000. Its yearstart is 1000 − 100 + 50 = 950, from the statement balance less debit plus
        // credit. openorg comes from account 900.
        assertEquals(Arrays.asList("3", "100", "1000", "1000", "950", "100", "50", "1000", "100"), Arrays.asList(balance.getString("type"),
                balance.getString("org.id"), balance.getString("monthstart"), balance.getString("monthbalance"), balance.getString("yearstart"),
                balance.getString("yeardebit"), balance.getString("yearcredit"), balance.getString("yearbalance"), balance.getString("openorg.id")));
        // The log names cas_rec_init, bill 1 and operation ADD.
        DynamicObject log = Store.find("cas_balancemodellog").get(0);
        assertEquals(Arrays.asList("cas_rec_init", "1", "ADD"),
                Arrays.asList(log.getString("entitytype"), log.getString("billid"), log.getString("operatetype")));
    }
}
