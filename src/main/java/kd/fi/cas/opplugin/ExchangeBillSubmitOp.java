/*
 * Handles submission of foreign-currency exchange bills. It loads the submit field set and
 * registers three validators: org initialization finished, write-back at submit, and bill-content
 * checks. It then resets book dates before the transaction and builds a BillPropertyValueHandle
 * for each bill when the transaction begins.
 */
package kd.fi.cas.opplugin;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.business.check.CheckPayOrRecPeriodByDate;
import kd.fi.cas.business.opservice.impl.BillPropertyValueHandle;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.helper.BookDateHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.PayBillCrossHelper;
import kd.fi.cas.opplugin.helper.ExchangeOpFiledRegister;
import kd.fi.cas.validator.ExchangeBillWriteBackValidator;
import kd.fi.cas.validator.OrgFinishinitValidator;

/**
 * @Description 外币兑换单提交
 */
public class ExchangeBillSubmitOp extends AbstractOperationServicePlugIn {
    private List<String> getSelector() {
        return ExchangeOpFiledRegister.getSubmit();
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().addAll(getSelector());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Validators are added in this order, and the inline validator below performs the per-bill
        // content checks.
        e.getValidators().add(new OrgFinishinitValidator());
        e.getValidators().add(new ExchangeBillWriteBackValidator(WriteBackOperateEnum.SUBMITVALIDATE));
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                // The period check runs once for all entities, keyed by bill id, before the
                // per-bill loop.
                Map<Long, Boolean> map = CheckPayOrRecPeriodByDate.checkByBusiness("exchange", "B", dataEntities);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject exchangeBill = dataEntity.getDataEntity();
                    DynamicObject buyingcurrency = exchangeBill.getDynamicObject("buyingcurrency");
                    DynamicObject sellingcurrency = exchangeBill.getDynamicObject("sellingcurrency");
                    // The same-currency check runs only when both currencies are set. An error
                    // here skips the later checks for that bill, as each "continue" below does.
                    boolean isNotValue = CasHelper.isNotEmpty(buyingcurrency) && CasHelper.isNotEmpty(sellingcurrency);
                    if (isNotValue && buyingcurrency.getPkValue().equals(sellingcurrency.getPkValue())) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s：买入和卖出币种不可以为同一币种。", "ExchangeBillSubmitOp_4", "fi-cas-opplugin", new Object[0]), exchangeBill.getString("billno")));
                        continue;
                    }
                    boolean periodFlag = true;
                    // A bill fails only when its id is present in the map with false. An id that
                    // is absent passes.
                    if (!map.isEmpty() && map.containsKey(dataEntity.getDataEntity().getLong("id"))) {
                        Boolean check = map.get(dataEntity.getDataEntity().getLong("id"));
                        if (!check) {
                            periodFlag = false;
                        }
                    }
                    if (!periodFlag) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s：不允许录入当前期间之前的外币兑换单。", "ExchangeBillSubmitOp_1", "fi-cas-opplugin", new Object[0]), exchangeBill.getString("billno")));
                        continue;
                    }
                    // 卖出本币金额 = 买入本币金额+汇兑损益
                    BigDecimal actualSellingLocalAmt = exchangeBill.getBigDecimal("sellinglocalamount");
                    BigDecimal buyingLocalAmount = exchangeBill.getBigDecimal("buyinglocalamount");
                    BigDecimal exchangeGainorLoss = exchangeBill.getBigDecimal("exchangegainorloss");
                    BigDecimal commissionLocalAmount = exchangeBill.getBigDecimal("commissionlocalamount");
                    // Example: buying local amount 700 and gain/loss -5 require a selling local
                    // amount of exactly 695.
                    BigDecimal theoreticalSellingLocalAmt = buyingLocalAmount.add(exchangeGainorLoss);

                    // compareTo ignores scale, so 695.00 and 695 count as equal.
                    if (actualSellingLocalAmt.compareTo(theoreticalSellingLocalAmt) != 0) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s：请检查输入的金额。现有的输入金额不满足【卖出本币金额=买入本币金额+汇兑损益】", "ExchangeBillSubmitOp_2", "fi-cas-opplugin", new Object[0]), exchangeBill.getString("billno")));
                        continue;
                    }
                    // A paying account for the commission is required only when the local
                    // commission is above zero. Zero or negative amounts skip this check.
                    if (commissionLocalAmount.compareTo(BigDecimal.ZERO) > 0) {
                        DynamicObject paycommissionAccount = exchangeBill.getDynamicObject("paycommissionaccount");
                        if (paycommissionAccount == null) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s：请选择手续费付款账户。", "ExchangeBillSubmitOp_3", "fi-cas-opplugin", new Object[0]), exchangeBill.getString("billno")));
                            continue;
                        }
                    }

                    DynamicObject buyAccount = exchangeBill.getDynamicObject("buyingaccount");
                    DynamicObject sellingAccount = exchangeBill.getDynamicObject("sellingaccount");
                    // 卖出账户和买入账户须同为内部账户或同为银行账户

                    boolean isSellInnerAcc = PayBillCrossHelper.isIfmBankAcc(sellingAccount);
                    boolean isPayInnerAcc = PayBillCrossHelper.isIfmBankAcc(buyAccount);
                    // Both accounts must be internal or both must be bank accounts. A matching
                    // pair falls into the empty branch and passes, and a mixed pair adds the
                    // error.
                    if((isSellInnerAcc&&isPayInnerAcc)||(!isSellInnerAcc&&!isPayInnerAcc)){

                    }else{
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s：外币兑换不支持银行账户和内部账户之间的兑换。", "ExchangeBillSubmitOp_5", "fi-cas-opplugin", new Object[0]), exchangeBill.getString("billno")));
                    }
                }
            }
        });
    }



    /**
     * Recomputes the book dates on all bills through BookDateHelper before the transaction starts.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        //重置记账日期
        BookDateHelper.resetBookDate(e.getDataEntities());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Constructs a BillPropertyValueHandle for each bill at the start of the transaction. The
        // constructor receives the bill itself.
        for(DynamicObject info:e.getDataEntities()) {
            new BillPropertyValueHandle(info);
        }
    }
}
