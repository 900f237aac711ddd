/*
 * Checks that unaudit of a cash verification bill is refused only when a tracker row of the bill's
 * own type points to a voucher that exists, while the other bill in the same run is unaudited from
 * status C back to A.
 */
package kd.fi.cas.validator.cashcount;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;
import kd.fi.cas.JobTestSupport;

public class CashVerficationUnauditValidatorTest extends JobTestSupport {

    @Test
    public void unauditBlockedOnlyWhenATrackedVoucherExists() {
        // Bill 1's tracker row points to voucher 900, which exists. Bill 2's own row points to
        // voucher 901, which isn't stored, and its row to 900 belongs to the cas_recbill type, so
        // neither may block it.
        loadStore("""
            {"cas_cash_verification": [{"id": 1, "billstatus": "C"}, {"id": 2, "billstatus": "C"}],
             "ai_daptracker": [{"id": 10, "billType": "cas_cash_verification", "sourcebillid": 1, "voucherid": 900},
                               {"id": 11, "billType": "cas_cash_verification", "sourcebillid": 2, "voucherid": 901},
                               {"id": 12, "billType": "cas_recbill", "sourcebillid": 2, "voucherid": 900}],
             "gl_voucher": [{"id": 900, "billstatus": "A"}]}""");
        OperationResult result = run("unaudit", "cas_cash_verification", null, 1L, 2L);
        assertEquals(Collections.singletonList(2L), result.getSuccessPkIds());
        // The single error belongs to bill 1 and tells the user to delete the voucher before
        // unauditing.
        assertEquals(1L, result.getAllErrorOrValidateInfo().get(0).getPkValue());
        assertEquals("已生成凭证，无法反审核，请先删除凭证。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        // Unaudit moves the successful bill from status C back to A.
        assertEquals("A", Store.get("cas_cash_verification", 2L).getString("billstatus"));
    }
}
