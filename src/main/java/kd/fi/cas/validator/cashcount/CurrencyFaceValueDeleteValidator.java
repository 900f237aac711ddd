/*
 * Rejects deleting currency face-value templates whose currency is used by any
 * cas_cash_verification bill. It gathers the distinct currency ids of all entities, runs one "in"
 * query to find which are referenced, then flags each entity whose currency is in that set;
 * entities without a currency are never flagged.
 */
package kd.fi.cas.validator.cashcount;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Description 删除时验证；币种模板是否引用
 */
public class CurrencyFaceValueDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {

        // A set drops duplicates, so two templates with the same currency put one id into the
        // query.
        Set<Long> currencyIds = new HashSet<>(this.dataEntities.length);
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject billObj = data.getDataEntity();
            DynamicObject currency = billObj.getDynamicObject("currency");
            if (EmptyUtil.isNoEmpty(currency)) {
                currencyIds.add(currency.getLong("id"));
            }
        }

        Set<Long> uesdCurrencyIds = new HashSet<>(currencyIds.size());
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cas_cash_verification",
                "id,currency",
                new QFilter[]{new QFilter("currency", "in", currencyIds)}, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // Any matching row marks its currency as referenced, however many bills share it.
                uesdCurrencyIds.add(row.getLong("currency"));
            }
        }
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject billObj = data.getDataEntity();
            DynamicObject currency = billObj.getDynamicObject("currency");
            // The check is by currency only, so every template of a referenced currency in the
            // batch is blocked.
            if (EmptyUtil.isNoEmpty(currency) && uesdCurrencyIds.contains(currency.getLong("id"))) {
                addErrorMessage(data, ResManager.loadKDString("币种模板已被引用，无法删除。", "CurrencyFaceValueListPlugin_0", "fi-cas-opplugin", new Object[0]));
            }
        }
    }

}
