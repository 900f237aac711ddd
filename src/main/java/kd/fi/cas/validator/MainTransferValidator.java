/*
 * Check of payment bills made from transfer applications (cas_transferapply): the payee must agree
 * with the application's transfer type. A same-name transfer pays the paying org itself; a
 * transfer between legal entities pays another org. The applications of the batch are read in one
 * query.
 */
package kd.fi.cas.validator;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.TransferTypeEnum;

public class MainTransferValidator extends AbstractValidator {

    /**
     * The same key both recognises the source bill type and names the entity that is queried.
     */
    private static final String TRANSFER_APPLY = "cas_transferapply";

    @Override
    public void validate() {
        // Collects the distinct application ids of the batch. Rows from other sources, or with a
        // source id of 0, are left out, and duplicate ids collapse in the set.
        Set<Long> applyIds = Arrays.stream(this.dataEntities).map(ExtendedDataEntity::getDataEntity)
                .filter(d -> TRANSFER_APPLY.equals(d.getString("sourcebilltype")) && d.getLong("sourcebillid") != 0L)
                .map(d -> d.getLong("sourcebillid")).collect(Collectors.toSet());
        // With no application source in the batch, nothing is checked and no query runs.
        if (applyIds.isEmpty()) {
            return;
        }
        // Maps each application id to its transfer type, and the merge keeps the first value if an
        // id comes back twice. An application that is not found leaves no key, so the lookup below
        // yields null and neither rule fires.
        Map<Long, String> transferTypes = QueryServiceHelper.query(TRANSFER_APPLY, "id,transfertype",
                        new QFilter[]{new QFilter("id", "in", applyIds)}).stream()
                .collect(Collectors.toMap(d -> d.getLong("id"), d -> d.getString("transfertype"), (a, b) -> a));
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            if (!TRANSFER_APPLY.equals(info.getString("sourcebilltype"))) {
                continue;
            }
            String transferType = transferTypes.get(info.getLong("sourcebillid"));
            // The payee counts as the paying org only when the payee type is the company type and
            // the payee id equals the org id. For example, payee 100 with org 100 and company type
            // is true, while the same ids with another payee type give false.
            boolean payeeIsOrg = AsstActTypeEnum.COMPANY.getValue().equals(info.getString("payeetype"))
                    && info.getLong("payee") == info.getLong("org");
            // A same-name transfer must pay the org itself, and a cross-entity transfer must not;
            // any other transfer type is not checked.
            if (TransferTypeEnum.SAME_TRANSFER.getValue().equals(transferType) && !payeeIsOrg) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("当“调拨类型”为”同名转账“时，“收款人”应等于“付款组织”。",
                        "TransferApplySaveValidator_0", "fi-cas-opplugin"));
            } else if (TransferTypeEnum.MAIN_TRANSFER.getValue().equals(transferType) && payeeIsOrg) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("调拨类型为“跨主体调拨”，收款人不可选择与付款组织同一组织。",
                        "TransferApplySaveValidator_1", "fi-cas-opplugin"));
            }
        }
    }
}
