/*
 * Save check of cashier bills: a bill number may be used by one bill of the entity only. A bill
 * is refused when another stored bill of its entity, or another bill of the same batch, carries
 * its number; a bill without a number is left to the numbering.
 */
package kd.fi.cas.validator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.EmptyUtil;

public class BillNoSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        Map<String, Integer> batchCount = new HashMap<>();
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            String billNo = dataEntity.getDataEntity().getString("billno");
            billNo = billNo == null ? "" : billNo.trim();
            if (EmptyUtil.isNoEmpty(billNo)) {
                batchCount.merge(billNo, 1, Integer::sum);
            }
        }
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            String billNo = info.getString("billno");
            billNo = billNo == null ? "" : billNo.trim();
            if (EmptyUtil.isEmpty(billNo)) {
                continue;
            }
            boolean usedElsewhere = batchCount.get(billNo) > 1 || QueryServiceHelper.exists(info.getDataEntityType().getName(),
                    new QFilter[]{new QFilter("billno", "=", billNo), new QFilter("id", "!=", info.getPkValue())});
            if (usedElsewhere) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号%s已被使用。",
                        "BillNoSaveValidator_0", "fi-cas-opplugin"), billNo));
            }
        }
    }
}
