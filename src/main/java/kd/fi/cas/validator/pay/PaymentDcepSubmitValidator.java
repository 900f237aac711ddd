/*
 * Checks, when a payment bill is submitted, that its settlement type, business type and the wallet
 * flag (iselecpayment) on the payer and payee accounts agree. For each bill, validate takes one of
 * two paths. With digital-wallet settlement, the business type must be recharge, cash deposit or
 * transfer, and each type has its own rule for which side must be a wallet account. With any other
 * settlement, neither account may be a wallet account. getRecAccountBank turns an account id into
 * a loaded account record, or null, for both the payer and the payee. Errors are added per bill
 * with no early return, so one bill can collect several messages.
 */
package kd.fi.cas.validator.pay;

import java.util.Set;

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

public class PaymentDcepSubmitValidator extends AbstractValidator {
    /**
     * The settletype, payee, payeetype, payeebanknum and org fields that validate also reads are
     * not added to this set.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> preparePropertys = super.preparePropertys();
        preparePropertys.add("billtype");
        preparePropertys.add("payeracctbank");
        preparePropertys.add("payeeacctbank");
        preparePropertys.add("businesstype");
        preparePropertys.add("institutioncode");
        preparePropertys.add("institutionname");
        return preparePropertys;
    }

    @Override
    public void validate() {
        for(ExtendedDataEntity data : this.dataEntities){
            DynamicObject info = data.getDataEntity();
            boolean isDcep = BaseDataHelper.isSettleTypeDcep(info.getDynamicObject("settletype"));
            if(isDcep) {//数字钱包--结算方式
                String businessType = info.getString("businesstype");
                // An empty business type takes the error branch only, so none of the account
                // checks run for that bill.
                if (EmptyUtil.isEmpty(businessType)) {
                    this.addErrorMessage(data, ResManager.loadKDString("结算方式为数币钱包，业务类型不允许为空。",
                            "PaymentDcepSubmitValidator_4",
                            "fi-cas-opplugin"
                    ));
                } else {
                    // An unrecognised type is reported, but the account checks below still run;
                    // none of the type-specific branches match it, so it gets no further messages.
                    if (!PayBusinessTypeEnum.WALLETUP.getValue().equals(businessType)
                        && !PayBusinessTypeEnum.WALLETESSAY.getValue().equals(businessType)
                        && !PayBusinessTypeEnum.WALLETTRANSFER.getValue().equals(businessType)) {
                        this.addErrorMessage(data, ResManager.loadKDString("结算方式为数币钱包，业务类型请选择“数币充值”或“数币存现”或“数币转账”。",
                            "PaymentDcepSubmitValidator_5", "fi-cas-opplugin"));
                    }
                    //收款方和付款方需满足的条件
                    DynamicObject payAccBank = info.getDynamicObject("payeracctbank");
                    // Without a payer account, the bill skips every account check.
                    if (EmptyUtil.isNoEmpty(payAccBank)) {
                        boolean isElecPaymentPay = payAccBank.getBoolean("iselecpayment");

                        // The payee account field is read as an id; getRecAccountBank returns null
                        // for an empty id, which leads to the else branch below.
                        long recAccBankId = info.getLong("payeeacctbank");
                        DynamicObject recAccBank = this.getRecAccountBank(recAccBankId);
                        if (recAccBank != null) {
                            boolean isElecPaymentRec = recAccBank.getBoolean("iselecpayment");
                            // Recharge needs a non-wallet payer and a wallet payee; for example, a
                            // wallet payer with a wallet payee fails on the first operand.
                            if (PayBusinessTypeEnum.WALLETUP.getValue().equals(businessType)) {//数币充值
                                if (isElecPaymentPay || !isElecPaymentRec) {
                                    this.addErrorMessage(data, ResManager.loadKDString("已选择业务类型为数币充值的业务，付款方需为银行账户，收款方需为钱包账户。",
                                            "PaymentDcepSubmitValidator_0", "fi-cas-opplugin"));
                                }
                            } else if (PayBusinessTypeEnum.WALLETESSAY.getValue().equals(businessType)) {//数币存现
                                if (!isElecPaymentPay || isElecPaymentRec) {
                                    this.addErrorMessage(data, ResManager.loadKDString("已选择业务类型为数币存现的业务，付款方需为钱包账户，收款方需为银行账户。",
                                            "PaymentDcepSubmitValidator_1", "fi-cas-opplugin"));
                                }
                            }
                        } else {
                            // When the payee account cannot be loaded, recharge and cash deposit
                            // fail outright because the payee side cannot be proved. Transfer is
                            // not failed here.
                            if (PayBusinessTypeEnum.WALLETUP.getValue().equals(businessType)) {//数币充值
                                this.addErrorMessage(data, ResManager.loadKDString("已选择业务类型为数币充值的业务，付款方需为银行账户，收款方需为钱包账户。",
                                        "PaymentDcepSubmitValidator_0", "fi-cas-opplugin"));
                            } else if (PayBusinessTypeEnum.WALLETESSAY.getValue().equals(businessType)) {//数币存现
                                this.addErrorMessage(data, ResManager.loadKDString("已选择业务类型为数币存现的业务，付款方需为钱包账户，收款方需为银行账户。",
                                        "PaymentDcepSubmitValidator_1", "fi-cas-opplugin"));
                            }
                        }
                        // The transfer rule runs whether or not the payee account loaded above.
                        if (PayBusinessTypeEnum.WALLETTRANSFER.getValue().equals(businessType)) {
                            if (!isElecPaymentPay) {
                                this.addErrorMessage(data, ResManager.loadKDString("已选择结算方式为数币钱包的业务，收款方账户和付款方账户需均为数币钱包账户。", "PaymentDcepSubmitValidator_2", "fi-cas-opplugin"));
                            }
                            String payeeType = info.getString("payeetype");
                            if (AsstActTypeEnum.COMPANY.getValue().equals(payeeType)
                                || AsstActTypeEnum.SUPPLIER.getValue().equals(payeeType)
                                || AsstActTypeEnum.CUSTOMER.getValue().equals(payeeType)) {//收款单位、供应商、客户的数币钱包收款账号，找到付款组织和收款组织的内部单位中间的银行账号，没有则提示校验失败
                                // Starts true, so a company payee is always checked. A supplier or
                                // customer payee with an id is checked only when an internal org
                                // is found between the bill's org and that payee. A supplier or
                                // customer payee without an id keeps the check on.
                                boolean checkInternalOrg = true;
                                if(!AsstActTypeEnum.COMPANY.getValue().equals(payeeType)){
                                    long payeeId = info.getLong("payee");
                                    if (EmptyUtil.isNoEmpty(payeeId)) {
                                        DynamicObject payeeObj = BusinessDataServiceHelper.loadSingleFromCache(payeeId, payeeType, "id");
                                        DynamicObject internalOrg = BaseDataHelper.getInternalOrg(info.getDynamicObject("org"), payeeObj);
                                        checkInternalOrg = EmptyUtil.isNoEmpty(internalOrg);
                                    }
                                }
                                String payeebanknum = info.getString("payeebanknum");
                                // The payee account is looked up again, this time by the bill's
                                // payee bank number rather than by the payee account id, and
                                // replaces the earlier value.
                                recAccBank = AccountBankHelper.getAccountByNumber(payeebanknum);
                                // Reduces to failing when no account matches the number or the
                                // matched account is not a wallet account.
                                if(checkInternalOrg && (EmptyUtil.isNoEmpty(recAccBank) && !recAccBank.getBoolean("iselecpayment") || EmptyUtil.isEmpty(recAccBank))){
                                    this.addErrorMessage(data, ResManager.loadKDString("已选择结算方式为数币钱包的业务，收款方账户和付款方账户需均为数币钱包账户。", "PaymentDcepSubmitValidator_2", "fi-cas-opplugin"));
                                }
                            }
                        }
                    }
                }

            }else{
                // Non-wallet settlement: neither side may be a wallet account.
                DynamicObject payAccBank = info.getDynamicObject("payeracctbank");//付款方--银行账号
                if (EmptyUtil.isNoEmpty(payAccBank)) {
                    //付款方账户不允许是数币钱包
                    payAccBank = this.getRecAccountBank(payAccBank.getLong("id"));
                    if(payAccBank != null) {
                        boolean isElecPaymentPay = payAccBank.getBoolean("iselecpayment");
                        if(isElecPaymentPay) {
                            this.addErrorMessage(data, ResManager.loadKDString("结算方式非数币钱包，付款账户不允许是钱包账户。",
                                    "PaymentDcepSubmitValidator_6", "fi-cas-opplugin"));
                        }
                    }

                    //收款方账户不允许是数币钱包
                    long recAccBankId = info.getLong("payeeacctbank");
                    DynamicObject recAccBank = this.getRecAccountBank(recAccBankId);
                    if (recAccBank != null) {
                        boolean isElecPaymentRec = recAccBank.getBoolean("iselecpayment");
                        if(isElecPaymentRec) {
                            this.addErrorMessage(data, ResManager.loadKDString("结算方式为数币钱包，收款账户才能是钱包账户。",
                                    "PaymentDcepSubmitValidator_7", "fi-cas-opplugin"));
                        }
                    }

                }
            }
        }
    }

    /**
     * Used for payer and payee accounts alike. It returns null without a lookup when EmptyUtil
     * treats the id as empty, and callers treat null as no account.
     */
    private DynamicObject getRecAccountBank(long recAccBankId) {
        if (EmptyUtil.isNoEmpty(recAccBankId)) {
            return AccountBankHelper.getAccountBankById(recAccBankId);
        }
        return null;
    }

}
