/*
 * Runs the deferred payment_delpur task, handing the ids from its PaymentPayParam to
 * PaymentServiceHelper.delPurPay.
 */
package kd.fi.cas.opplugin;

import java.util.List;

import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.fi.cas.business.opservice.helper.PaymentServiceHelper;

public class PayBillDelPurTxService extends EventualConsistencyService {

    public DtxResponse execute(Object param, Object option) throws Exception {
        // The parameter must be the PaymentPayParam built at registration; any other type makes
        // this cast throw.
        PaymentPayParam p = (PaymentPayParam) param;
        List<Object> ids = p.getIds();
        PaymentServiceHelper.delPurPay(ids.toArray());
        return null;
    }
}
