/*
 * Runs after a receipt bill's refund transaction and follows a cross-tenant link to refund the
 * matching payment bill. It takes e_transbillid from the first entry of each bill in the
 * batch. It queries the main tenant's paybill_queryrefundbill API with that id as refundbillid. It
 * then finds the local cas_paybill whose entry e_transbillid equals the first returned row's id,
 * and runs transrefund on it with flags naming this receipt bill.
 */
package kd.fi.cas.opplugin.recbill;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.xnyos.BillTransXnyosCommon;

/**
 * description: 收款单退款后触发对应付款单的退款操作
 *
 */

public class ReceivingTransRefundOp extends AbstractOperationServicePlugIn {
    private static Log log = LogFactory.getLog(ReceivingTransRefundOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("entry");
        fieldKeys.add("entry.e_transbillid");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] recBill = e.getDataEntities();
        for (DynamicObject bill : recBill) {
        // Each bill's first entry is read. The stored e_transbillid must be a
        // numeric string for parseLong.
        long sourceRecBillId = Long.parseLong(bill.getDynamicObjectCollection("entry").get(0).getString("e_transbillid"));
        CtsyTenant mainTenant = BillTransXnyosCommon.getMainTenant();
        Map<String, Object> queryMap = new HashMap<>(5);
        queryMap.put("refundbillid", sourceRecBillId);
        Map<String, Object> param = new HashMap<>(5);
        // The request body nests the filter under data and asks for at most 100 rows.
        param.put("data", queryMap); //组装查询条件
        param.put("pageSize", 100); //组装pageSize
        log.info("ReceivingTransRefundOp.afterExecuteOperationTransaction的租户ID:{},accountID:{},参数：{}", mainTenant.getTenantId(), mainTenant.getAccountId(), SerializationUtils.toJsonString(param));

        //调用查询接口
        Map<String, Object> customApiResult = BillTransXnyosCommon.invokeApiXnyos(mainTenant, "/v2/cas/cas_paybill/paybill_queryrefundbill", param);
        // The response is expected to hold data.rows as a list of maps. Only the first row's id is
        // used.
        HashMap data = (HashMap) customApiResult.get("data");
        List<Map<String, Object>> rows = (List<Map<String, Object>>) data.get("rows");
        if (rows == null || rows.isEmpty()) {
            continue;
        }
        HashMap res = (HashMap) rows.get(0);
        String srcPayBillId = String.valueOf(res.get("id"));

        // Looks up the local payment bill whose entry e_transbillid matches the remote id, taking
        // the first match's id.
        DynamicObjectCollection targetCasPayBill = QueryServiceHelper.query("cas_paybill", "id,billno", new QFilter[]{
                new QFilter("entry.e_transbillid", "=", srcPayBillId),
        });
        if (targetCasPayBill.isEmpty()) {
            continue;
        }
        String targetCasPayBillId = targetCasPayBill.get(0).getString("id");

        //构造option
        OperateOption option = OperateOption.create();
        //添加option参数
        option.setVariableValue("recbill_xnyosflag", "true");
        option.setVariableValue("rebillid", bill.getString("id"));
        //执行付款单的退款操作
        OperateServiceHelper.execOperate("transrefund", "cas_paybill", new Object[]{targetCasPayBillId}, option);
        }
    }
}
