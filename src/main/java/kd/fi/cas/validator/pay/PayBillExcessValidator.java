/*
 * Payment-bill variant of ExcessValidator that adds the fields it reads and overrides the
 * target-bill condition and message methods. A bill whose sourcebilltype is cas_recbill always
 * passes checkOtherCondition and uses the parent's messages. Any other bill counts only when
 * applyorg is set and billstatus is not the CHARGEBANK value, and it gets messages specific to
 * payment bills.
 */
package kd.fi.cas.validator.pay;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.common.ExcessValidator;

/**
 * <p>
 * 付款单超额勾稽校验
 *
 * 收款单转付款单，校验规则不同不在这里，在父类做判断
 *
 */
public class PayBillExcessValidator extends ExcessValidator {

    @Override
    public Set<String> preparePropertys() {
        // Keeps the parent's fields and adds the four read by the overrides below.
        Set<String> propertys = super.preparePropertys();
        propertys.add("applyorg");
        propertys.add("billstatus");
        propertys.add("currency.id");
        propertys.add("sourcebilltype");
        return propertys;
    }

    @Override
    public boolean checkOtherCondition(DynamicObject targetBill) {
        // A bill converted from a receipt bill skips both the applyorg condition and the status
        // condition.
        if (isRecToPay(targetBill)) {
            return true;
        }
        return EmptyUtil.isNoEmpty(targetBill.get("applyorg")) &&
                targetCondition(targetBill);
    }

    @Override
    public boolean targetCondition(DynamicObject targetBill) {
        // Excludes only the CHARGEBANK status; every other status, including an empty one,
        // satisfies this.
        return !BillStatusEnum.CHARGEBANK.getValue().equals(targetBill.getString("billstatus"));
    }

    @Override
    public String getAmtValidMsg(Set<DynamicObject> sourceBills, Set<DynamicObject> allTargetBills, BigDecimal sourceAmtSum, BigDecimal targetAmtSum) {
        // Decides from the first target bill only, so the set is expected to be non-empty and of
        // one source type; an empty set makes next() throw NoSuchElementException.
        if (isRecToPay(allTargetBills.iterator().next())) {
            return super.getAmtValidMsg(sourceBills, allTargetBills, sourceAmtSum, targetAmtSum);
        }
        String msg = ResManager.loadKDString("委托付款单“%1$s”付款金额之和（%2$s）超过源单“%3$s”付款金额（%4$s），请检查。", "CAS-E-202872", "fi-cas-opplugin");
        return formatMsg(sourceBills, allTargetBills, sourceAmtSum, targetAmtSum, msg);
    }

    @Override
    public String getCurrencyValidMsg(Set<DynamicObject> sourceBills, DynamicObject targetBill) {
        if (isRecToPay(targetBill)) {
            return super.getCurrencyValidMsg(sourceBills, targetBill);
        }
        return ResManager.loadKDString("委托付款单的付款币种（currency）不等于源单的付款币种（currency），请检查。", "CAS-E-345124", "fi-cas-opplugin");
    }

    /**
     * 付款单的来源单据是否为收款单
     */
    private boolean isRecToPay(DynamicObject targetBill) {
        return "cas_recbill".equals(targetBill.getString("sourcebilltype"));
    }

}
