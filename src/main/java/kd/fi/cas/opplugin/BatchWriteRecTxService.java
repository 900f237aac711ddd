/*
 * Runs the deferred batch write-back that ReceivRecOp registers once its receipt bills are
 * committed: the stored receipts of the RecParam ids are written back to the receivables (the
 * option names their entity, ar_finarbill) their rows settle (core bill of the row), as received
 * for operate "rec" and as no longer received otherwise (WriteBackServiceImpl with the receipt
 * write-back consumer). It answers the ids of the receipts written ("recIdList"), which
 * ReceivRecOp's callback takes for the automatic refund.
 */
package kd.fi.cas.opplugin;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.pojo.RecParam;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.RecWriteBackConsumer;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;

public class BatchWriteRecTxService extends EventualConsistencyService {

    @Override
    public DtxResponse execute(Object param, Object option) throws Exception {
        RecParam recParam = (RecParam) param;
        String arEntity = option == null ? "ar_finarbill" : String.valueOf(option);
        DynamicObject[] recBills = BusinessDataServiceHelper.load("cas_recbill", "id,billstatus,actrecamt,entry",
                new QFilter[]{new QFilter("id", "in", recParam.getIds())});
        WriteBackOperateEnum op = "rec".equals(recParam.getOperate()) ? WriteBackOperateEnum.RECEIVE : WriteBackOperateEnum.CANCELRECEIVE;
        WriteBackServiceImpl.getInstance().write(Arrays.asList(recBills), arEntity, op, new RecWriteBackConsumer(), true);
        Set<Long> recIds = new LinkedHashSet<>();
        for (DynamicObject recBill : recBills) {
            recIds.add(recBill.getLong("id"));
        }
        CommonDtxResponse response = new CommonDtxResponse();
        response.put("recIdList", recIds);
        return response;
    }
}
