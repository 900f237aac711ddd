/*
 * Check of payments made by endorsing drafts (a draft settlement type with drafts chosen in
 * draftbill): the drafts' total amount (cdm_draftbillf7) must cover the payment amount.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.BaseDataHelper;

public class PaymentBillEndorseSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            // Collects the ids of the chosen drafts, skipping rows whose base data is empty.
            List<Long> draftIds = info.getDynamicObjectCollection("draftbill").stream()
                    .filter(v -> v.getDynamicObject("fbasedataid") != null)
                    .map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            // A bill is not checked when it has no drafts or when its settlement type is not a
            // draft type.
            if (draftIds.isEmpty() || !BaseDataHelper.isSettleTypeDraft(info.getDynamicObject("settletype"))) {
                continue;
            }
            // Sums the amounts of the drafts found. With none found the total is zero, so any
            // positive payment fails.
            BigDecimal draftAmt = QueryServiceHelper.query("cdm_draftbillf7", "id,amount",
                            new QFilter[]{new QFilter("id", "in", draftIds)}).stream()
                    .map(d -> d.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal payAmt = info.getBigDecimal("actpayamt");
            // Only a shortfall is an error: drafts of 500 against a payment of 500 pass, while
            // 499.50 against 500 fails.
            if (draftAmt.compareTo(payAmt) < 0) {
                // Trailing zeros are stripped for the message, so 500.00 shows as 500, and plain
                // notation keeps it from printing as 5E+2.
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("背书票据金额（%1$s）小于付款金额（%2$s）。",
                        "PaymentBillEndorseSaveValidator_0", "fi-cas-opplugin"), draftAmt.stripTrailingZeros().toPlainString(),
                        payAmt.stripTrailingZeros().toPlainString()));
            }
        }
    }
}
