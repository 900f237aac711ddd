/*
 * Validates each entry row of a transfer application. It checks the payee bank, payer and payee
 * account status, transfers within one account, the pay organization's right to use the payer
 * account, and the payment channel against the payer account's abilities and the settlement type's
 * allowed channels. preparePropertys lists the entry fields so they are loaded before validate
 * reads them. Each problem is added as an error on the owning bill and checking continues, so one
 * bill can collect several messages. Nearly every check runs only when a row has a payer account.
 */
package kd.fi.cas.validator.transferapply;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.BankAcctStatusEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 调拨申请单明细校验器
 *
 */
public class TransferApplyEntryValidator extends AbstractValidator {

    private static final String SYSTEM_TYPE = "fi-cas-opplugin";

    @Override
    public Set<String> preparePropertys() {
        // Extends the field set returned by the base class with the entry fields the checks below
        // read.
        Set<String> selectors = super.preparePropertys();
        selectors.add("cas_transferapply_entry.e_payeraccbank");
        selectors.add("cas_transferapply_entry.e_paymentchannel");//支付渠道
        selectors.add("cas_transferapply_entry.e_payeeaccbankid");
        selectors.add("cas_transferapply_entry.e_payeeaccbank");
        selectors.add("cas_transferapply_entry.e_payorg");
        selectors.add("cas_transferapply_entry.e_payee");
        selectors.add("cas_transferapply_entry.e_usage");
        selectors.add("cas_transferapply_entry.e_paymentchannel");
        selectors.add("cas_transferapply_entry.e_settlementtype");
        return selectors;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DynamicObjectCollection payEntries = dynamicObject.getDynamicObjectCollection("cas_transferapply_entry");
            // A bill with no entries gets one error and nothing else is checked for it.
            if (payEntries.isEmpty()) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("调拨明细分录不能为空。", "TransferApplyEntryValidator_5", "fi-cas-opplugin", new Object[0]));
                continue;
            }
            boolean isCrossPay = dynamicObject.getBoolean("iscrosspay");
            for (DynamicObject payEntry : payEntries) {
                DynamicObject payerAcc = payEntry.getDynamicObject("e_payeraccbank");
                DynamicObject payeeAcc = (DynamicObject)payEntry.get("e_payeeaccbank");
                // For cross-pay bills, a row that has a payee account but a blank payee bank name
                // is rejected; rows without a payee account are not flagged here.
                if (isCrossPay && StringUtils.isBlank(payEntry.getString("e_payeebankname"))
                        && EmptyUtil.isNoEmpty(payeeAcc)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("收款银行不能为空。", "TransferApplyEntryValidator_8", SYSTEM_TYPE, new Object[0]));
                }

                // Rows without a payer account skip every remaining check, including the required
                // payment channel.
                if (payerAcc != null) {
                    this.validateAccountStatus(dataEntity, payerAcc, payeeAcc);
                    Long payAccId = payerAcc.getLong("id");
                    // Compares account numbers rather than ids, so two account records with the
                    // same number also count as one account.
                    if (payeeAcc != null && Objects.equals(payeeAcc.getString("number"), payerAcc.getString("number"))) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("同名转账不支持同一银行账号之间的转账。", "TransferApplyEntryValidator_2", SYSTEM_TYPE, new Object[0]));
                    }

                    Long payOrg = null;
                    String payOrgName = "";
                    // payOrg stays null when the row has no organization, which skips the
                    // usage-right check below.
                    if (payEntry.get("e_payorg")!=null) {
                        payOrg = (Long)((DynamicObject)payEntry.get("e_payorg")).getLong("id");
                        payOrgName = ((DynamicObject)payEntry.get("e_payorg")).getString("name");
                    }

                    if (payOrg != null && payAccId != null) {
                        // Statuses passed to canUseAccount as acceptable when it checks the
                        // organization's right to the payer account.
                        Set<String> acctStatusSet = new HashSet<>(Arrays.asList("normal", "freeze", "closing", "changing"));
                        if (!AccountBankHelper.canUseAccount(payOrg, payAccId, acctStatusSet)) {
                            // The organization name fills the %s slot of the message.
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("付款组织“%s”无对应付款账户使用权限。", "TransferApplyEntryValidator_4", SYSTEM_TYPE, new Object[0]), payOrgName));
                        }
                    }

                    String paymentChannel = (String)payEntry.get("e_paymentchannel");
                    if (StringUtils.isBlank(paymentChannel)) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("支付渠道不能为空。", "AccountBankValidator_7", SYSTEM_TYPE, new Object[0]));
                    } else {
                        // With the "bei" channel, the transfer note in e_usage must be filled in.
                        if ("bei".equals(paymentChannel) && EmptyUtil.isEmpty(payEntry.get("e_usage"))) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("支付渠道为银企互联时，转账附言必录。", "TransferApplyEntryValidator_3", SYSTEM_TYPE, new Object[0]));
                        }

                        // The online-bank channel needs the payer account's isopenbank flag; the
                        // channel check below likewise needs issetbankinterface.
                        if (PaymentChannelEnum.ONLINEBANK.getValue().equals(paymentChannel) && !payerAcc.getBoolean("isopenbank")) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("付款账户未开通网上银行。", "TransferApplyEntryValidator_0", SYSTEM_TYPE, new Object[0]));
                        }

                        if (PaymentChannelEnum.BEI.getValue().equals(paymentChannel) && !payerAcc.getBoolean("issetbankinterface")) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("付款账户未开通银企接口。", "TransferApplyEntryValidator_1", SYSTEM_TYPE, new Object[0]));
                        }

                        DynamicObject settlementType = payEntry.getDynamicObject("e_settlementtype");
                        if (settlementType != null) {
                            // paymentchannel holds a comma-separated list of allowed channels; an
                            // empty value allows any channel.
                            String paymentChannelRange = settlementType.getString("paymentchannel");
                            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(paymentChannelRange)) {
                                // Empty pieces are dropped, so "a,b," gives {a, b}; a row whose
                                // channel is "c" would then be rejected.
                                Set<String> paymentChannels = Arrays.stream(paymentChannelRange.split(",")).filter(kd.bos.dataentity.utils.StringUtils::isNotEmpty).collect(Collectors.toSet());
                                if (!paymentChannels.contains(paymentChannel)) {
                                    this.addErrorMessage(dataEntity, ResManager.loadKDString("支付渠道需在结算方式限定范围内。", "TransferApplyEntryValidator_7", "fi-cas-opplugin", new Object[0]));
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * For the payer, a closed or frozen status is an error; for the payee only closed is checked,
     * so a frozen payee account passes. The account number fills the message slot.
     */
    private void validateAccountStatus(ExtendedDataEntity dataEntity, DynamicObject payerAcc, DynamicObject payeeAcc) {
        if (!EmptyUtil.isEmpty(payerAcc)) {
            String payerAcctStatus = payerAcc.getString("acctstatus");
            String payerAccountNumber = payerAcc.getString("bankaccountnumber");
            if (BankAcctStatusEnum.CLOSED.getValue().equals(payerAcctStatus)) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("付款账号（%1s）账户状态为已销户，无法操作。", "AccountBankValidator_0", "fi-cas-opplugin", new Object[0]), payerAccountNumber));
            } else if (BankAcctStatusEnum.FREEZE.getValue().equals(payerAcctStatus)) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("付款账号（%1s）账户状态为冻结，无法操作。", "AccountBankValidator_1", "fi-cas-opplugin", new Object[0]), payerAccountNumber));
            }
        }

        if (!EmptyUtil.isEmpty(payeeAcc)) {
            String payeeAcctStatus = payeeAcc.getString("acctstatus");
            String payeeAccountNumber = payeeAcc.getString("bankaccountnumber");
            if (BankAcctStatusEnum.CLOSED.getValue().equals(payeeAcctStatus)) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("收款账号（%1s）账户状态为已销户，无法操作。", "AccountBankValidator_2", "fi-cas-opplugin", new Object[0]), payeeAccountNumber));
            }
        }

    }
}
