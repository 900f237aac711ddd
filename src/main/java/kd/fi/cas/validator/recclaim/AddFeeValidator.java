/*
 * Blocks the add-fee operation on claim notices, adding an error per failed rule, so one notice
 * can collect several messages. Every notice is checked for partial confirmation, which applies
 * only to the REC business type, and for claim status. Notices whose isaddfee flag is false also
 * face a fee-sum check and a check on the "pay" business type.
 */
package kd.fi.cas.validator.recclaim;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.BusinessTypeEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Description 「补充手续费」操作校验器
 *
 */
public class AddFeeValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            String billNo = info.getString("billno");
            String businessType = info.getString("businesstype");
            String claimstatus = info.getString("claimstatus");
            // Partial confirmation blocks only notices of the REC business type, while the status
            // check below applies to every business type.
            if(StringUtils.equals(businessType, BusinessTypeEnum.REC.getValue())

                    && info.getBoolean("partconfirmflag")){

                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "认领通知单（%1$s）已经部分确认认领结果，不允许补充手续费。",
                        "AddFeeValidator_0",
                        "fi-cas-opplugin",
                        new Object[]{}) , billNo));
            }

            // A notice whose claim status is SURE or CHANGE is rejected here, even if it passes
            // every other rule.
            if(StringUtils.equals(claimstatus, ClaimStatusEnum.SURE.getValue()) ||
                    StringUtils.equals(claimstatus, ClaimStatusEnum.CHANGE.getValue())){
                this.addErrorMessage(dataEntity, ResManager.loadKDString(
                        "已确认和变更中状态不能补充手续费",
                        "AddFeeValidator_1",
                        "fi-cas-opplugin",
                        new Object[]{}));
            }

            // When isaddfee is true, only the two checks above apply, and the fee and "pay" checks
            // are skipped.
            if(!info.getBoolean("isaddfee")) {
                DynamicObjectCollection entryList = info.getDynamicObjectCollection("entryentity");
                // A null or empty entry collection skips the fee check. Otherwise e_fee is summed
                // over entries whose e_billstatus is false: fees 0 and 5 (e_billstatus false) plus
                // 3 (true) sum to 5, which raises the error.
                if (EmptyUtil.isNoEmpty(entryList)) {
                    // 只能补充手续费为0的认领单
                    BigDecimal fee = entryList.stream()
                            .filter(dy -> !dy.getBoolean("e_billstatus"))
                            .map(dy -> 0 == dy.getBigDecimal("e_fee").compareTo(BigDecimal.ZERO) ? BigDecimal.ZERO : dy.getBigDecimal("e_fee"))
                            .reduce(BigDecimal::add)
                            .orElse(BigDecimal.ZERO);
                    // compareTo rather than equals, so a sum such as 0.00 with a different scale
                    // still counts as zero.
                    if (BigDecimal.ZERO.compareTo(fee) != 0) {

                        this.addErrorMessage(dataEntity, ResManager.loadKDString(
                                "该通知单已有认领单填写手续费，不可补充手续费。",
                                "AddFeeValidator_2",
                                "fi-cas-opplugin",
                                new Object[]{}));

                    }
                }


                // Compared with the literal "pay" instead of an enum value.
                if("pay".equals(businessType)){
                    this.addErrorMessage(dataEntity, ResManager.loadKDString(
                            "付款认领不允许补充手续费。",
                            "AddFeeValidator_3",
                            "fi-cas-opplugin",
                            new Object[]{}));
                }
            }
        }
    }
}
