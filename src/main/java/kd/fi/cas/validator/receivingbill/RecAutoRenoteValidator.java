/*
 * A receipt made from a bank transaction detail (refunddetailid) whose money has already been
 * bounced back automatically to the payment bill or agent payment bill it came from (that bill
 * carries the same detail as its refund detail) is settled by the refund: it may not be saved or
 * submitted any more.
 */
package kd.fi.cas.validator.receivingbill;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RecAutoRenoteValidator extends AbstractValidator {

    @Override
    public void validate() {
        Set<Long> detailIds = Arrays.stream(dataEntities).map(d -> d.getDataEntity().getLong("refunddetailid"))
                .filter(id -> id != 0L).collect(Collectors.toSet());
        if (detailIds.isEmpty()) {
            return;
        }
        Set<Long> renoted = new HashSet<>();
        QueryServiceHelper.query("cas_paybill", "refunddetailid", new QFilter("refunddetailid", "in", detailIds).toArray())
                .forEach(row -> renoted.add(row.getLong("refunddetailid")));
        QueryServiceHelper.query("cas_agentpaybill", "entry.e_refunddetailid",
                new QFilter("entry.e_refunddetailid", "in", detailIds).toArray())
                .forEach(row -> renoted.add(row.getLong("entry.e_refunddetailid")));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (renoted.contains(dataEntity.getDataEntity().getLong("refunddetailid"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "%s：该收款单的交易明细已自动退票，不能变更收款单。",
                        "RecAutoRenoteValidator_0", "fi-cas-opplugin"), dataEntity.getDataEntity().getString("billno")));
            }
        }
    }
}
