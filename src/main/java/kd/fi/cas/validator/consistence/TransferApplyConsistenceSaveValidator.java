/*
 * Checks on save that each entry's paying organization and payee agree with the bill's transfer
 * type. preparePropertys adds the type, the entry collection and both entry references to the
 * loaded fields, and validate then checks every bill in turn. A bill with no transfer type or no
 * entries is skipped, and so is any entry that lacks either reference.
 */
package kd.fi.cas.validator.consistence;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.TransferTypeEnum;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Description 调拨申请单-保存-校验（付款组织、收款人）
 */
public class TransferApplyConsistenceSaveValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        // Starts from the parent's selector set, so the fields the parent requests stay loaded
        // alongside the four added here.
        Set<String> selectors = super.preparePropertys();
        // 调拨类型、分录
        selectors.add("transfertype");
        selectors.add("cas_transferapply_entry");
        // 付款组织、收款人
        selectors.add("e_payorg");
        selectors.add("e_payee");
        return selectors;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : this.dataEntities) {
            validateTransferType(entity);
        }
    }

    /**
     * 校验调拨类型
     */
    private void validateTransferType(ExtendedDataEntity entity) {
        DynamicObject transferApply = entity.getDataEntity();
        // 调拨类型
        String transferType = transferApply.getString("transfertype");
        if (EmptyUtil.isEmpty(transferType)) {
            return;
        }
        DynamicObjectCollection transferApplyEntry = transferApply.getDynamicObjectCollection("cas_transferapply_entry");
        if (EmptyUtil.isEmpty(transferApplyEntry)) {
            return;
        }
        for (DynamicObject entry : transferApplyEntry) {
            DynamicObject payOrg = entry.getDynamicObject("e_payorg");
            if (EmptyUtil.isEmpty(payOrg)) {
                continue;
            }
            DynamicObject payee = entry.getDynamicObject("e_payee");
            if (EmptyUtil.isEmpty(payee)) {
                continue;
            }
            // The payee and the paying organization are compared only by their primary id.
            long payeeId = payee.getLong("id");
            long payOrgId = payOrg.getLong("id");

            // Only these two transfer types are checked, and any other type value passes. Each
            // failing entry adds its own message, so a bill with three failing entries gets three
            // errors. For example, under MAIN_TRANSFER a paying organization with id 100 and a
            // payee with id 100 fail the check, while payee 200 passes.
            if (transferType.equals(TransferTypeEnum.SAME_TRANSFER.getValue())) {
                // 同名转账
                if (payOrgId != payeeId) {
                    addErrorMessage(entity, ResManager.loadKDString("当“调拨类型”为”同名转账“时，“收款人”应等于“付款组织”。", "TransferApplySaveValidator_0", "fi-cas-opplugin"));
                }
            } else if (transferType.equals(TransferTypeEnum.MAIN_TRANSFER.getValue())) {
                // 跨主体调拨
                // 付款组织和收款人不能同一个组织
                if (payOrgId == payeeId) {
                    addErrorMessage(entity, ResManager.loadKDString("调拨类型为“跨主体调拨”，收款人不可选择与付款组织同一组织。", "TransferApplySaveValidator_1", "fi-cas-opplugin"));
                }
            }
        }
    }
}
