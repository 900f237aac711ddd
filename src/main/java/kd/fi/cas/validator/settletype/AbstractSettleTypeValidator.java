/*
 * Header-level form of the settlement-type check: each bill carries one account and one settlement
 * type, read through field names that subclasses supply. All account ids are collected first, so
 * the allowed-type rules come from a single AccountBankHelper call. Each bill whose type is not
 * allowed for its account gets a warning.
 */
package kd.fi.cas.validator.settletype;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.opplugin.helper.BillOperateHelper;
import kd.fi.cas.util.EmptyUtil;

public abstract class AbstractSettleTypeValidator extends AbstractValidator {

    /**
     * 校验结算方式
     */
    @Override
    public void validate() {
        // Skipped entirely unless the operation comes from the view.
        if (!BillOperateHelper.isFromView(getOption())) {
            return;
        }
        // 获取 单据上收付款方账户
        Set<Long> acctBankIds = getAccountBankIdSet();
        // 获取 收付款账户和结算方式的限定规则
        Map<Long, Set<Long>> acctBankSettTypesMap = AccountBankHelper.queryAcctBankSettTypesMap(acctBankIds);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            try {
                DynamicObject info = dataEntity.getDataEntity();
                Long settTypeId = info.getLong(settleTypeIdProp());
                Long acctBankId = info.getLong(recPayAccountIdProp());
                // A bill missing either the account or the settlement type is passed over without
                // a warning.
                if (EmptyUtil.isNoEmpty(settTypeId) && EmptyUtil.isNoEmpty(acctBankId)) {
                    Set<Long> acctSettTypeIds = acctBankSettTypesMap.get(acctBankId);
                    // Same rule as the entry variant: no rule, an empty set, or a first iterated
                    // element of 0 means the account accepts any settlement type.
                    if (acctSettTypeIds != null && !acctSettTypeIds.isEmpty() && acctSettTypeIds.iterator().next() != 0 && !acctSettTypeIds.contains(settTypeId)) {
                        addMessage(dataEntity, getKDWarningMsg(), ErrorLevel.Warning);
                    }
                }
            } catch (Exception e) {
                // A failure is reported on that bill alone and turns the overall result
                // unsuccessful; later bills are still checked.
                addErrorMessage(dataEntity, e.getMessage());
                this.getValidateResult().setSuccess(false);
            }
        }
    }

    /**
     * 获取 付款（收款）账户标识，如付款银行账号
     */
    protected abstract String recPayAccountIdProp();

    /**
     * 获取 结算方式标识，如：结算方式
     */
    protected abstract String settleTypeIdProp();

    /**
     * Default text speaks of the payment account; subclasses can override it.
     */
    protected String getKDWarningMsg() {
        return ResManager.loadKDString("结算方式不在付款账户的限定范围内，请注意。",
                "AbstractSettleTypeValidator_0", "fi-cas-opplugin", new Object[0]);

    }

    protected Set<Long> getAccountBankIdSet() {
        Set<Long> acctBankIds = new HashSet<>(16);
        for (ExtendedDataEntity extDataEntity : dataEntities) {
            DynamicObject dataEntity = extDataEntity.getDataEntity();
            long acctBankId = dataEntity.getLong(recPayAccountIdProp());
            // Zero ids are left out and repeated accounts collapse in the set.
            if (acctBankId != 0L) {
                acctBankIds.add(acctBankId);
            }
        }
        return acctBankIds;
    }
}
