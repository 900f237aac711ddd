/*
 * Queues creation of the payment records for the selected pay bills as an asynchronous
 * eventual-consistency task with business type "payment_genpur". Unlike the deletion plugin, it
 * registers the task in endOperationTransaction, at the end of the operation transaction. It also
 * adds openorg to the fields loaded for the bills.
 */
package kd.fi.cas.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.kdtx.sdk.context.DtxContext;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.fi.cas.util.EmptyUtil;

/**
 * 申请支付
 */
public class PayBillGenPurPayOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // openorg is added to the loaded fields, so it is present on the data entities this
        // operation receives.
        e.getFieldKeys().add("openorg");
    }



    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] datas = e.getDataEntities();
        List<Object> ids = Arrays.stream(datas)
                .map(o -> o.get("id"))
                .collect(Collectors.toList());

        ECSession dtxSession = (ECSession) DtxContext.getDtxSession();
        // A new global session on the cas route is begun only when none is active; otherwise the
        // task joins the current session.
        if (null == dtxSession) {
            ECGlobalSession.begin("payment_genpur", DBRoute.of("cas"), true);
        }
        PaymentPayParam param = new PaymentPayParam();
        param.setIds(ids);
        ECGlobalSession.setBusinessType("payment_genpur");

        // Business info holds the non-empty ids as strings, while the parameter keeps the full id
        // list.
        ECGlobalSession.setBusinessInfo(ids.stream().filter(EmptyUtil::isNoEmpty).map(Object::toString).collect(Collectors.toList()));

        ECGlobalSession.setAsync(true);
        // The task is registered under the service name payBillGenPurTxService, with the id list
        // as its parameter.
        ECGlobalSession.register("fi","cas",  "payBillGenPurTxService", param,null,"");
    }


}
