/*
 * Checks receipt bills on submit against digital-wallet account rules, one bill at a time, adding
 * an error message per failed rule rather than throwing. The settlement type decides the
 * direction: when it is not the wallet type, wallet accounts are rejected on both sides. When it
 * is the wallet type and the business type is wallet transfer, the receiving account must be a
 * wallet account. The payer account must also be one when the payer is a company, or a supplier or
 * customer that resolves to an internal org. The payer account is always looked up by its account
 * number.
 */
package kd.fi.cas.validator.rec;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 收款单提交操作校验器
 **/
public class ReceivingDcepSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity data : this.dataEntities){
            DynamicObject info = data.getDataEntity();
            DynamicObject settleType = info.getDynamicObject("settletype");
            // Chooses between the two rule sets below; the non-wallet branch ends in continue so
            // wallet-only rules never run for it.
            boolean isDcep = BaseDataHelper.isSettleTypeDcep(settleType);

            if (!isDcep){
                DynamicObject recAccBank = info.getDynamicObject("accountbank");
                // The payer-account check sits inside this block too, so a bill without a
                // receiving account skips both non-wallet checks.
                if(EmptyUtil.isNoEmpty(recAccBank)){
                    boolean isElecPaymentRec = recAccBank.getBoolean("iselecpayment");
                    if (isElecPaymentRec) {
                        this.addErrorMessage(data, ResManager.loadKDString("结算方式为数币钱包，收款账户才能是钱包账户。",
                                "PaymentDcepSubmitValidator_7", "fi-cas-opplugin", new Object[0]));
                    }

                    String payerAcctbankNum = info.getString("payeracctbanknum"); //付款方银行账户
                    // An account number that resolves to no account raises no error.
                    DynamicObject payAccBank = AccountBankHelper.getAccountByNumber(payerAcctbankNum);
                    if (EmptyUtil.isNoEmpty(payAccBank) && payAccBank.getBoolean("iselecpayment")){
                        this.addErrorMessage(data, ResManager.loadKDString("结算方式非数币钱包，付款账户不允许是钱包账户。","PaymentDcepSubmitValidator_6", "fi-cas-opplugin", new Object[0]));
                    }
                }
                continue;
            }
            String businessType = info.getString("businesstype"); //业务类型
            DynamicObject recAccBank = info.getDynamicObject("accountbank");
            // With wallet settlement but no receiving account, none of the wallet checks run.
            if(EmptyUtil.isNoEmpty(recAccBank)){
                boolean isElecPaymentRec = recAccBank.getBoolean("iselecpayment");
                // Only the wallet-transfer business type is checked; other business types pass
                // this validator unchecked.
                if (PayBusinessTypeEnum.WALLETTRANSFER.getValue().equals(businessType)) {
                    if (!isElecPaymentRec) {
                        this.addErrorMessage(data, ResManager.loadKDString("已选择结算方式为数币钱包的业务，收款方账户和付款方账户需均为数币钱包账户。",
                                "PaymentDcepSubmitValidator_2", "fi-cas-opplugin", new Object[0]));
                    }
                    // Employee payers and other types fall through, so only the receiving account
                    // is checked for them.
                    String payerType = info.getString("payertype"); //企业/供应商/客户,员工
                    if (AsstActTypeEnum.COMPANY.getValue().equals(payerType)
                            || AsstActTypeEnum.SUPPLIER.getValue().equals(payerType)
                            || AsstActTypeEnum.CUSTOMER.getValue().equals(payerType)) {
                        String payerAcctbankNum = info.getString("payeracctbanknum"); // 银行账号
                        // Company payers count as internal without a lookup; supplier and customer
                        // payers count only if getInternalOrg finds an org for them relative to
                        // the bill's org.
                        boolean checkInternalOrg = true ;
                        if (!AsstActTypeEnum.COMPANY.getValue().equals(payerType)){
                            long payerId = info.getLong("payer");//付款人
                            // Uses the payer type string as the entity name to load the payer by
                            // id, reading only its name.
                            DynamicObject payeeObj = BusinessDataServiceHelper.loadSingleFromCache(payerId, payerType, "name");
                            DynamicObject internalOrg = BaseDataHelper.getInternalOrg(info.getDynamicObject("org"), payeeObj);
                            checkInternalOrg = EmptyUtil.isNoEmpty(internalOrg) ;
                        }
                        //校验：如果是内部交易，付款方账户为非钱包账户时，不可提交
                        DynamicObject payAccBank = AccountBankHelper.getAccountByNumber(payerAcctbankNum);
                        // Reuses the receiving-account message, so one bill can receive the same
                        // text twice when both accounts fail.
                        if (checkInternalOrg && EmptyUtil.isNoEmpty(payAccBank) && !payAccBank.getBoolean("iselecpayment")) {
                            this.addErrorMessage(data, ResManager.loadKDString("已选择结算方式为数币钱包的业务，收款方账户和付款方账户需均为数币钱包账户。",
                                            "PaymentDcepSubmitValidator_2", "fi-cas-opplugin", new Object[0]));
                        }
                            }
                        }
                    }

                }
            }

}
