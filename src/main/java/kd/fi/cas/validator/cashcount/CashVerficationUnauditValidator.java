/*
 * Blocks unaudit of cash verification bills that already have a voucher: validate reads each
 * bill's id and calls getVoucherStatus, which finds the bill's rows in ai_daptracker for billType
 * cas_cash_verification and loads each linked gl_voucher until one loads. Any non-null status
 * counts as an existing voucher.
 */
package kd.fi.cas.validator.cashcount;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 反审核时校验：已生成凭证的单据不允许反审核
 */
public class CashVerficationUnauditValidator extends AbstractValidator {

    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = this.dataEntities;
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject dataObj = data.getDataEntity();
            long pk = dataObj.getLong("id");
            // Only null versus non-null matters here; the status text is never compared, so a
            // voucher in any status blocks the unaudit.
            String s = getVoucherStatus(pk);
            if (s != null) {
                this.addErrorMessage(data, ResManager.loadKDString("已生成凭证，无法反审核，请先删除凭证。", "CashVerficationUnauditValidator_2", "fi-cas-opplugin", new Object[0]));
            }

        }

    }

    public String getVoucherStatus(long pk) {
        // 查询单据关联的第一张存在的凭证的状态
        String status = null;
        List<QFilter> filterList = new ArrayList<>();
        filterList.add(new QFilter("sourcebillid", "=", pk));
        filterList.add(new QFilter("billType", "=", "cas_cash_verification"));
        // Try-with-resources closes the DataSet even when the loop breaks early or a load throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ai_daptracker", "voucherid", filterList.toArray(new QFilter[]{}), null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                long voucherid = row.getLong("voucherid");
                DynamicObject voucher = BusinessDataServiceHelper.loadSingle(voucherid, "gl_voucher", "billstatus");
                // A null result moves on to the next tracker row, so only the first voucher that
                // loads sets the status.
                if (voucher != null) {
                    status = voucher.getString("billstatus");
                    break;
                }
            }
        }
        // Stays null when there is no tracker row or none of its vouchers loads.
        return status;
    }
}
