/*
 * Validates payment-information change bills on save, and runs only when the operation option
 * carries the variable needValid. It loads the ids of visible virtual banks and virtual bank
 * accounts once per run. It then rejects any bill whose payment information did not change, and
 * checks every entry row of bills with change type "paychg". In each row the after-change field is
 * preferred, and the original field is used when it is empty. The effective channel, settlement
 * type, payer bank and payer account are then cross-checked, and each broken rule adds its own
 * error without stopping the other checks.
 */
package kd.fi.cas.validator.changebill;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.PayInfoChgHelper;
import kd.fi.cas.util.EmptyUtil;

public class PayInfoChgSaveOpValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 是否需要校验，未设置该变量时不校验
        boolean needValid = getOption().containsVariable("needValid");
        // Only the presence of the variable matters, not its value; without it the save passes
        // this validator unchecked.
        if (!needValid) {
            return;
        }
        // 可视化虚拟账户和虚拟银行
        Set<Long> virtualBankIdSet = QueryServiceHelper.query("bd_finorginfo", "id",
            new QFilter[]{VisibleVirtualAcctHelper.virtualBankQf()}).stream()
            .map(o -> o.getLong("id"))
            .collect(Collectors.toSet());
        Set<Long> virtualAcctIdSet = QueryServiceHelper.query("bd_accountbanks", "id",
            new QFilter[]{VisibleVirtualAcctHelper.virtualAcctQf()}).stream()
            .map(o -> o.getLong("id"))
            .collect(Collectors.toSet());
        // 校验数据
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject chgBill = dataEntity.getDataEntity();
            if (!PayInfoChgHelper.payInfoChanged(chgBill)) {
                addErrorMessage(dataEntity,
                    ResManager.loadKDString("支付信息无变更，请重新填写。",
                        "PayInfoChgSaveOpValidator_0", "fi-cas-opplugin"));
                // A bill with no change gets only this error, and its entry rows are not checked.
                continue;
            }
            String chgType = chgBill.getString("chgtype");
            // Only "paychg" bills go through the row checks; other change types pass once a change
            // is detected.
            if ("paychg".equals(chgType)) {
                validatePayChgEntries(dataEntity, chgBill, virtualBankIdSet, virtualAcctIdSet);
            }
        }
    }

    /**
     * Errors are attached to the owning bill, so several rows or rules can add several messages to
     * the same bill.
     */
    private void validatePayChgEntries(ExtendedDataEntity dataEntity, DynamicObject chgBill,
        Set<Long> virtualBankIdSet, Set<Long> virtualAcctIdSet) {
        DynamicObjectCollection entryList = chgBill.getDynamicObjectCollection("entrys");
        for (DynamicObject entryRow : entryList) {
            // 支付渠道银企互联 -> 付款银行账号必须开通银企接口
            String afterPayChannel = entryRow.getString("afterpaychannel");
            DynamicObject effectiveAcctBank = entryRow.getDynamicObject("afterpayeracctbank");
            if (EmptyUtil.isEmpty(effectiveAcctBank)) {
                effectiveAcctBank = entryRow.getDynamicObject("payeracctbank");
            }
            // Example: afterpaychannel equals the BEI value and afterpayeracctbank is empty, so
            // the original payeracctbank is checked; if its issetbankinterface flag is false, the
            // bill gets error _1. An empty afterpaychannel skips both channel checks, whatever the
            // original channel is.
            if (EmptyUtil.isNoEmpty(afterPayChannel) && EmptyUtil.isNoEmpty(effectiveAcctBank)
                && PaymentChannelEnum.BEI.getValue().equals(afterPayChannel)
                && !effectiveAcctBank.getBoolean("issetbankinterface")) {
                addErrorMessage(dataEntity,
                    ResManager.loadKDString("支付渠道已变更为银企互联，付款银行账号必须开通银企接口。",
                        "PayInfoChgSaveOpValidator_1", "fi-cas-opplugin"));
            }
            // 支付渠道网上银行 -> 付款银行账号必须开通网上银行
            if (EmptyUtil.isNoEmpty(afterPayChannel) && EmptyUtil.isNoEmpty(effectiveAcctBank)
                && PaymentChannelEnum.ONLINEBANK.getValue().equals(afterPayChannel)
                && !effectiveAcctBank.getBoolean("isopenbank")) {
                addErrorMessage(dataEntity,
                    ResManager.loadKDString("支付渠道已变更为网上银行，付款银行账号必须开通网上银行。",
                        "PayInfoChgSaveOpValidator_2", "fi-cas-opplugin"));
            }
            // 根据变更后的结算方式，判断是虚拟结算方式 or 非虚拟结算方式，作后续不同分支校验
            DynamicObject effectiveSettleType = entryRow.getDynamicObject("aftersettletype");
            if (EmptyUtil.isEmpty(effectiveSettleType)) {
                effectiveSettleType = entryRow.getDynamicObject("settletype");
            }
            boolean isVirtualSettleType = BaseDataHelper.isSettleTypeVirtual(effectiveSettleType);
            // 虚拟结算方式只能选择柜台支付渠道
            if (isVirtualSettleType) {
                // Unlike the channel checks above, an empty after-change channel here falls back
                // to the original paychannel, so an unchanged non-counter channel still fails
                // under a virtual settlement type.
                String effectivePayChannel = entryRow.getString("afterpaychannel");
                if (EmptyUtil.isEmpty(effectivePayChannel)) {
                    effectivePayChannel = entryRow.getString("paychannel");
                }
                // An empty effective channel counts as not counter and also fails.
                if (EmptyUtil.isEmpty(effectivePayChannel)
                    || !PaymentChannelEnum.COUNTER.getValue().equals(effectivePayChannel)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("虚拟结算方式只能选择柜台支付渠道",
                        "PayInfoChgSaveOpValidator_3", "fi-cas-opplugin"));
                }
            }
            // 变更行变更后的付款银行应为虚拟银行 or 非虚拟银行
            DynamicObject effectivePayerBank = entryRow.getDynamicObject("afterpayerbank");
            if (EmptyUtil.isEmpty(effectivePayerBank)) {
                effectivePayerBank = entryRow.getDynamicObject("payerbank");
            }
            // When no virtual bank exists, the set is empty and both bank checks are skipped, so a
            // virtual settlement type with any bank passes this step.
            if (EmptyUtil.isNoEmpty(effectivePayerBank) && !virtualBankIdSet.isEmpty()) {
                boolean isVirtualBank = virtualBankIdSet.contains(effectivePayerBank.getLong("id"));
                if (isVirtualSettleType && !isVirtualBank) {
                    addErrorMessage(dataEntity,
                        ResManager.loadKDString("虚拟结算方式只能选择虚拟银行",
                            "PayInfoChgSaveOpValidator_4", "fi-cas-opplugin"));
                }
                // Together the two checks make the bank type match the settlement type: virtual
                // requires a virtual bank, and non-virtual forbids one.
                if (!isVirtualSettleType && isVirtualBank) {
                    addErrorMessage(dataEntity,
                        ResManager.loadKDString("非虚拟结算方式不能选择虚拟银行",
                            "PayInfoChgSaveOpValidator_5", "fi-cas-opplugin"));
                }
            }
            // 取变更后的付款银行账号，未变更时取原付款银行账号
            DynamicObject effectiveAcctBank2 = entryRow.getDynamicObject("afterpayeracctbank");
            // Same fallback as effectiveAcctBank above, read again from the row.
            if (EmptyUtil.isEmpty(effectiveAcctBank2)) {
                effectiveAcctBank2 = entryRow.getDynamicObject("payeracctbank");
            }
            // 虚拟结算方式下，变更行变更后的付款银行账号应为虚拟银行账户
            if (EmptyUtil.isNoEmpty(effectiveAcctBank2) && !virtualAcctIdSet.isEmpty()
                && isVirtualSettleType && !virtualAcctIdSet.contains(effectiveAcctBank2.getLong("id"))) {
                addErrorMessage(dataEntity,
                    ResManager.loadKDString("虚拟结算方式只能选择虚拟银行账户",
                        "PayInfoChgSaveOpValidator_6", "fi-cas-opplugin"));
            }
        }
    }
}
