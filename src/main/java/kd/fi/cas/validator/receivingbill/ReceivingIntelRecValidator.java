/*
 * Makes sure a receipt bill generated from a bank transaction detail (bei_intelrec) keeps an
 * actual received amount equal to that detail's credit amount. A first pass picks out bills whose
 * source type is bei_intelrec and whose source id is not empty, skipping bills that
 * XnyosCommonUtil reports as pushed transaction bills. One query then loads all the referenced
 * details, and a second pass compares each bill with its detail.
 */
package kd.fi.cas.validator.receivingbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.xnyos.XnyosCommonUtil;

/**
 *
 * @Description: 校验由银行交易明细生成的收款单实收金额是否正确
 *
 */
public class ReceivingIntelRecValidator extends AbstractValidator {
    @Override
    public void validate() {
        this.validateWithIntelrec();
    }

    /**
     *  <b>方法名:</b> validateWithIntelrec<br>
     *  <b>描述:</b>校验实收金额是否等于银行交易明细的收款金额。 <br>
     */
    protected void validateWithIntelrec() {
        //用于保存银行交易明细的原单ID
        List<Long> srcIds = new ArrayList<>(dataEntities.length);
        //用于保存待校验单据
        List<ExtendedDataEntity> dataEntities2Check = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            //跳过银企联推送过来的单据
            if(XnyosCommonUtil.isXnyosTransBill(info)){
                continue;
            }
            //是否由银行交易明细生成
            String sourceBillType = info.getString("sourcebilltype");
            long sourceBillId = info.getLong("sourcebillid");
            // The source type and the id must both be present and the type must be bei_intelrec;
            // other bills are never queried or checked.
            if (!CasHelper.isEmpty(sourceBillType) &&
                    !CasHelper.isEmpty(sourceBillId) &&
                    "bei_intelrec".equals(sourceBillType)){
                srcIds.add(sourceBillId);                                   //交易明细的原单待校验
                dataEntities2Check.add(dataEntity);                         //交易明细生成的单据待校验
            }
        }
        //如果需要校验的单据集合不为空，则对单据进行校验金额是否正确
        if (!CasHelper.isEmpty(srcIds)) {
            // A single in-query covers every collected source id, rather than one query per bill,
            // and loads only id and creditamount.
            DynamicObjectCollection details = QueryServiceHelper.query("bei_intelrec", "id,creditamount",
                new QFilter("id", "in", srcIds).toArray());
            //按ID索引交易明细
            Map<Long, DynamicObject> detailId2ObjMap = details.stream()
                .collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
            for (ExtendedDataEntity dataEntity : dataEntities2Check) {
                DynamicObject info = dataEntity.getDataEntity();

                String sourceBillNumbers = info.getString("sourcebillnumber");
                // The source number list is comma-separated, and the amount rule below only
                // applies when it holds one number; for example, "A,B" splits into two parts and
                // that bill is not compared.
                String[] split = sourceBillNumbers.split(",");

                long sourceBillId = info.getLong("sourcebillid");
                DynamicObject intelrecObj = detailId2ObjMap.get(sourceBillId);
                // The detail may have been deleted since the bill was made; this case gets its own
                // error and skips the amount comparison.
                if (intelrecObj == null) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("当前单据为银行交易明细生成的收款单，但对应的交易明细数据已不存在。", "RecBillSaveImpl_3",
                        "fi-cas-business"));
                    continue;
                }
                BigDecimal creditamount = intelrecObj.getBigDecimal("creditamount");
                BigDecimal actrecamt = info.getBigDecimal("actrecamt");

                DynamicObject currency = info.getDynamicObject("currency");
                // The yuan sign is the default when the bill has no currency, and it only feeds
                // the message text.
                String sign = "￥";
                if (currency != null) {
                    sign = currency.getString("sign");
                }
                // compareTo ignores scale, so 100.00 against 100.0 passes, while 100.00 against
                // 99.99 fails and reports the detail's amount with the sign.
                if (split.length <= 1) {
                    //实收金额和交易明细收款金额不一致时不允许保存
                    if (creditamount.compareTo(actrecamt) != 0) {
                        this.addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("当前单据为银行交易明细生成的收款单，实收金额需等于交易明细的收款金额（%1$s %2$s）。", "RecBillSaveImpl_4",
                                    "fi-cas-business"),
                                sign, creditamount));
                    }
                }
            }
        }
    }

}
