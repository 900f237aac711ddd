/*
 * Warns, row by row, when an entry row's settlement type falls outside the types allowed for that
 * row's bank account. Subclasses supply the entry collection name, the account and settlement-type
 * field names, and the message. validate first gathers every account id across all bills, so the
 * allowed-type map is fetched once, then walks each row against that map. A row with an empty
 * settlement type can fall back to a second field when a subclass overrides
 * originalSettleTypeIdProp.
 */
package kd.fi.cas.validator.settletype;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.opplugin.helper.BillOperateHelper;
import kd.fi.cas.util.EmptyUtil;

public abstract class AbstractEntrySettleTypeValidator extends AbstractValidator {

    /**
     * 校验结算方式
     */
    @Override
    public void validate() {
        // Runs only when BillOperateHelper.isFromView accepts the option; other callers get no
        // check at all.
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
                DynamicObjectCollection entrys = info.getDynamicObjectCollection(entryProp());
                if (entrys == null || entrys.isEmpty()) continue;

                int size = entrys.size();
                for (int i = 0; i < size; i++) {
                    DynamicObject row = entrys.get(i);
                    Long settTypeId = row.getLong(settleTypeIdProp());
                    //结算方式为空时，取原结算方式
                    if (EmptyUtil.isEmpty(settTypeId) && !settleTypeIdProp().equals(originalSettleTypeIdProp())) {
                        settTypeId = row.getLong(originalSettleTypeIdProp());
                    }
                    Long acctBankId = row.getLong(recPayAccountIdProp());
                    if (EmptyUtil.isNoEmpty(settTypeId) && EmptyUtil.isNoEmpty(acctBankId)) {
                        Set<Long> acctSettTypeIds = acctBankSettTypesMap.get(acctBankId);
                        // No rule for the account, an empty set, or a set whose first iterated
                        // element is 0 all mean no restriction; e.g. allowed {5, 7} with type 9
                        // warns, with type 5 it does not.
                        if (acctSettTypeIds != null && !acctSettTypeIds.isEmpty() && acctSettTypeIds.iterator().next() != 0 && !acctSettTypeIds.contains(settTypeId)) {
                            // The subclass message must hold one format slot for the 1-based row
                            // number, so i = 0 is reported as row 1.
                            addMessage(dataEntity, String.format(getKDWarningMsg(), i + 1), ErrorLevel.Warning);
                        }
                    }
                }
            } catch (Exception e) {
                // An exception on one bill becomes an error on that bill and marks the whole
                // result unsuccessful, but the loop goes on with the next bill.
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
     * Defaults to the main settlement-type field, which turns the fallback in validate off.
     */
    protected String originalSettleTypeIdProp() {
        return settleTypeIdProp();
    }

    /**
     * 获取 结算方式标识，如：结算方式
     */
    protected abstract String settleTypeIdProp();

    protected abstract String getKDWarningMsg();

    protected abstract String entryProp();

    /**
     * Collects the distinct non-zero account ids of every row in every bill, which feed the single
     * rule lookup in validate.
     */
    protected Set<Long> getAccountBankIdSet() {
        Set<Long> acctBankIds = new HashSet<>(16);
        // A null entry name yields an empty set, so the rule query receives no ids.
        if (entryProp() == null) return acctBankIds;

        for (ExtendedDataEntity extDataEntity : dataEntities) {
            DynamicObject dataEntity = extDataEntity.getDataEntity();
            DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection(entryProp());
            if (entrys == null || entrys.isEmpty()) continue;

            for (final DynamicObject row : entrys) {
                long acctBankId = row.getLong(recPayAccountIdProp());
                // 0 means no account, so such rows are left out of the lookup.
                if (acctBankId != 0L) {
                    acctBankIds.add(acctBankId);
                }
            }
        }
        return acctBankIds;
    }
}
