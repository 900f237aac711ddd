/*
 * Checks on submit that a wallet settlement type and wallet accounts are used together. When the
 * bill's settlement type is the digital-currency wallet and the business type is WALLETTRANSFER,
 * the payer account must be a wallet account. For company, supplier or customer payees, each
 * entry's payee account must be one too. When the settlement type is anything else, neither the
 * payer account nor any payee account may be a wallet account. Errors are added per bill, and
 * every bill in the batch is processed.
 */
package kd.fi.cas.validator.agent;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * @description: 代发单数币钱包账户提交校验
 */

public class AgentDcepSubmitValidator extends AbstractValidator {


    private static final Log logger = LogFactory.getLog(AgentDcepSubmitValidator.class);

    @Override
    public void validate() {
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject info = data.getDataEntity();
            DynamicObject settleType = info.getDynamicObject("settletype");
            // Decides which of the two branches applies; the settlement type object is handed to
            // BaseDataHelper as it is.
            boolean isDcep = BaseDataHelper.isSettleTypeDcep(settleType);
            if(isDcep){
                String businessType = info.getString("businesstype");
                DynamicObject payAccBank = info.getDynamicObject("payeracctbank");
                // In this branch the checks only run when a payer account is set; without one, no
                // payee account is checked either.
                if(EmptyUtil.isNoEmpty(payAccBank)){
                    boolean isElecPaymentPay = payAccBank.getBoolean("iselecpayment");
                    // Within the wallet branch only the WALLETTRANSFER business type is checked;
                    // other business types pass.
                    if(PayBusinessTypeEnum.WALLETTRANSFER.getValue().equals(businessType)){
                        if(!isElecPaymentPay){
                            addErrorMessage(data, ResManager.loadKDString("已选择结算方式为数币钱包的业务，收款方账户和付款方账户需均为数币钱包账户。", "PaymentDcepSubmitValidator_2", "fi-cas-opplugin"));
                        }
                        String payeeType = info.getString("payeetype");
                        // Payees of any other type skip the per-entry account check.
                        if (AsstActTypeEnum.COMPANY.getValue().equals(payeeType)
                                || AsstActTypeEnum.SUPPLIER.getValue().equals(payeeType)
                                || AsstActTypeEnum.CUSTOMER.getValue().equals(payeeType)) {
                            DynamicObjectCollection entryDoc = info.getDynamicObjectCollection("entry");
                            for (DynamicObject entry : entryDoc) {
                                // 非公司类收款方仅在关联到内部组织时校验
                                boolean checkInternalOrg = true;
                                // Supplier and customer payees are checked only when
                                // getInternalOrg finds an internal org for them under the bill's
                                // org; company payees are always checked.
                                if (!AsstActTypeEnum.COMPANY.getValue().equals(payeeType)) {
                                    DynamicObject payeeObj = entry.getDynamicObject("payee");
                                    DynamicObject internalOrg = BaseDataHelper.getInternalOrg(info.getDynamicObject("org"), payeeObj);
                                    checkInternalOrg = EmptyUtil.isNoEmpty(internalOrg);
                                }
                                String payeeacctbank = entry.getString("payeeacctbank");
                                // Looks up each entry's account by number; an account number that
                                // finds no account is not reported.
                                DynamicObject recAccBank = AccountBankHelper.getAccountByNumber(payeeacctbank);
                                // Each failing entry adds its own error that names the account
                                // number.
                                if(checkInternalOrg && EmptyUtil.isNoEmpty(recAccBank) && !recAccBank.getBoolean("iselecpayment")){
                                    addErrorMessage(data, ResManager.loadKDString("已选择结算方式为数币钱包的业务，收款方账户和付款方账户需均为数币钱包账户。请检查银行账户：%s是否为数币钱包账户。", "AgentDcepSubmitValidator_0", "fi-cas-opplugin", payeeacctbank));
                                }
                            }
                        }
                    }
                }
            }else{
                DynamicObject payAccBank = info.getDynamicObject("payeracctbank");
                // As in the wallet branch, a bill without a payer account skips all checks,
                // including the payee accounts.
                if(EmptyUtil.isNoEmpty(payAccBank)){
                    boolean isElecPaymentPay = payAccBank.getBoolean("iselecpayment");
                    if(isElecPaymentPay){
                        addErrorMessage(data, ResManager.loadKDString("结算方式非数币钱包，付款账户不允许是钱包账户。", "PaymentDcepSubmitValidator_6", "fi-cas-opplugin"));
                    }
                    DynamicObjectCollection entryDoc = info.getDynamicObjectCollection("entry");
                    // Distinct payee account numbers across the entries, so one batch lookup
                    // covers all of them.
                    Set<String> payeeAcctBanks = entryDoc.stream().map(s -> s.getString("payeeacctbank")).collect(Collectors.toSet());
                    DynamicObject[] recAccBankData = AccountBankHelper.getAccountByNumbers(payeeAcctBanks);
                    if(EmptyUtil.isNoEmpty(recAccBankData)){
                        // A single wallet account among the payee accounts is enough for one error
                        // on the bill.
                        boolean iselecpayment = Arrays.stream(recAccBankData).anyMatch(s -> s.getBoolean("iselecpayment"));
                        if(iselecpayment){
                            addErrorMessage(data, ResManager.loadKDString("结算方式为数币钱包，收款账户才能是钱包账户。", "PaymentDcepSubmitValidator_7", "fi-cas-opplugin"));
                        }
                    }
                }
            }
        }
        logger.info("AgentDcepSubmitValidator validate end");
    }
}
