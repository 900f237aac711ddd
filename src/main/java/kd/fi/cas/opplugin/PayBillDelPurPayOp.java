/*
 * Queues deletion of the payment records linked to the selected pay bills as an asynchronous
 * eventual-consistency task with business type "payment_delpur". A global session on the cas route
 * is begun only when none is active. The bill ids are then registered for the service named
 * payBillDelPurTxService.
 */
package kd.fi.cas.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.kdtx.sdk.context.DtxContext;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.fi.cas.util.EmptyUtil;

/**
 * 申请删除
 */
public class PayBillDelPurPayOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] datas = e.getDataEntities();
        ECSession dtxSession = (ECSession) DtxContext.getDtxSession();
        // When a session already exists, no new one is begun and the registration below goes into
        // the current one.
        if (null == dtxSession) {
            ECGlobalSession.begin("payment_delpur", DBRoute.of("cas"), true);
        }

        PaymentPayParam param = new PaymentPayParam();
        List<Object> ids = Arrays.stream(datas)
                .map(o -> o.get("id"))
                .collect(Collectors.toList());
        param.setIds(ids);
        ECGlobalSession.setBusinessType("payment_delpur");
        // Business info lists only the non-empty ids, as strings, while the task parameter keeps
        // every id.
        ECGlobalSession.setBusinessInfo(ids.stream().filter(EmptyUtil::isNoEmpty).map(Object::toString).collect(Collectors.toList()));
        ECGlobalSession.setAsync(true);
        // Registration happens at the start of the operation transaction, before the bills are
        // deleted.
        ECGlobalSession.register("fi","cas", "payBillDelPurTxService", param,null,"");
    }
}
